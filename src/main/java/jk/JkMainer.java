/*
 * Runs the monitoring master. main reads a UTF-8 properties file, sets the data directory, the
 * weather URL and the proxy host set, and registers one SlaveSite per slave.* key. It then
 * schedules the offline check every minute and the weather fetch every ten minutes on one timer
 * thread, and finally runs the WebServer. The static maps are state shared with other threads:
 * slaveSites and slaveRuns are keyed by station code, and check_offline rebuilds offlineSlaves
 * from slaveSites. saverun appends each run to a per-day file, and historyJson later scans that
 * file.
 */
package jk;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import jk.dat.RunDat;
import jk.dat.SiteDat;
import jk.main.WebServer;
import jk.slave.SlaveSite;
import jk.utils.JkUtil;
import jk.utils.WeatherSkTask;

import org.apache.log4j.Logger;

/**
 * 监控主机: 读取设置, 启动定时任务和WebServer
 */
public class JkMainer {
  private static final Logger log = Logger.getLogger(JkMainer.class);

  public static final Map<String, SlaveSite> slaveSites = new ConcurrentHashMap<String, SlaveSite>();
  public static final Map<String, RunDat> slaveRuns = new ConcurrentHashMap<String, RunDat>();
  /**
   * Maps code to name; check_offline adds and removes entries on each pass.
   */
  public static final Map<String, String> offlineSlaves = new ConcurrentHashMap<String, String>();
  public static final SiteDat site = new SiteDat();

  public static String data = "data";  // 数据目录
  public static String weather;        // 天气实况URL
  /**
   * Stays empty until main builds it from the comma-separated py.hosts value, trimming each entry
   * and dropping blanks, so "a, ,b" gives {a, b}.
   */
  public static Set<String> pyHosts = Collections.emptySet();  // /m/py/可代理的主机[:端口]

  public static void main(String[] args) throws Exception {
    // Used when no argument is given.
    String conf = args.length > 0 ? args[0] : "conf/jk.properties";
    Properties p = new Properties();
    try( Reader r = new InputStreamReader(new FileInputStream(conf), StandardCharsets.UTF_8) ) {
      p.load(r);
    }
    data = p.getProperty("data", data);
    weather = p.getProperty("weather");
    pyHosts = Arrays.stream(p.getProperty("py.hosts", "").split(",")).map(String::trim).filter(h -> !h.isEmpty()).collect(Collectors.toSet());
    for( String k : p.stringPropertyNames() ) {
      if( k.startsWith("slave.") ) {
        SlaveSite s = new SlaveSite();
        // A key such as slave.S01 with value 一号站 yields code S01 and name 一号站.
        s.code = k.substring("slave.".length());
        s.name = p.getProperty(k);
        slaveSites.put(s.code, s);
      }
    }
    log.info(conf + ", 从机站点：" + slaveSites.keySet());

    // One thread runs both tasks in turn, so a slow weather fetch delays the offline check.
    ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    timer.scheduleAtFixedRate(JkMainer::check_offline, 0, 1, TimeUnit.MINUTES);
    timer.scheduleAtFixedRate(new WeatherSkTask(), 0, 10, TimeUnit.MINUTES);

    // Started last so that configuration, sites and timers are in place first; the port defaults
    // to 80 and the web directory to "web".
    new WebServer(null, Integer.parseInt(p.getProperty("port", "80")), p.getProperty("web", "web")).run();
  }

  /**
   * 超过5分钟未通信的站点记为离线
   */
  static void check_offline() {
    long now = System.currentTimeMillis();
    for( SlaveSite s : slaveSites.values() ) {
      // Offline only after strictly more than 300000 ms. A site that never communicated keeps
      // timeLastJk at 0, so the first check marks it offline.
      if( now - s.timeLastJk > 5 * 60 * 1000 ) {
        offlineSlaves.put(s.code, s.name);
      } else {
        offlineSlaves.remove(s.code);
      }
    }
  }

  static File runFile(Object t) {
    // t may be a Date or a millisecond Long, since %t accepts both; the file is run/ followed by
    // the year, month and day digits in yyyyMMdd form.
    return new File(data, String.format("run/%1$tY%1$tm%1$td.txt", t));
  }

  /**
   * 运行数据按天追加保存, 并更新gw1平均值
   */
  public static synchronized void saverun(RunDat run) throws IOException {
    File f = runFile(run.time_local);
    f.getParentFile().mkdirs();
    String line = JkUtil.jsonMapperMini.writeValueAsString(run) + "\n";
    // CREATE with APPEND makes the first run of a day create the file; each later run adds one
    // JSON line.
    Files.write(f.toPath(), line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    // Averages gw1 over every entry in slaveRuns, not just this run, so 20 and 30 give 25.0; an
    // empty map gives 0.
    site.gw1avg = slaveRuns.values().stream().mapToDouble(r -> r.gw1).average().orElse(0);
  }

  public static String sitesJson() throws IOException {
    return JkUtil.jsonMapperMini.writeValueAsString(slaveSites);
  }

  public static String siteJson(String sa) throws IOException {
    // An unknown code makes get return null, which is written as JSON null.
    return JkUtil.jsonMapperMini.writeValueAsString(slaveSites.get(sa));
  }

  public static String runsJson(String sa) throws IOException {
    // A null or empty code returns the whole map instead of one run.
    return JkUtil.jsonMapperMini.writeValueAsString(sa == null || sa.isEmpty() ? slaveRuns : slaveRuns.get(sa));
  }

  /**
   * 历史数据: 时间t当天, 各站不晚于t的最后一条运行数据
   */
  public static String historyJson(Date t) throws IOException {
    // TreeMap keeps the output sorted by station code.
    Map<String, RunDat> runs = new TreeMap<String, RunDat>();
    File f = runFile(t);
    // A day with no file yields "{}".
    if( f.exists() ) {
      for( String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8) ) {
        RunDat run = JkUtil.jsonMapperMini.readValue(line, RunDat.class);
        // Lines are read in append order, so a later qualifying run for the same code replaces an
        // earlier one; runs after t are skipped.
        if( run.time_local <= t.getTime() ) runs.put(run.code, run);
      }
    }
    return JkUtil.jsonMapperMini.writeValueAsString(runs);
  }
}
