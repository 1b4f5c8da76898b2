/*
 * Fetches the weather URL on each run and keeps the text in memory for sk_get. It also overwrites
 * the current hour's file, so sk_read can return a past reading by time.
 */
package jk.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;

import jk.JkMainer;

import org.apache.log4j.Logger;

/**
 * 定时获取天气实况, 按小时存入 data/sk/yyyyMMddHH.txt
 */
public class WeatherSkTask implements Runnable {
  private static final Logger log = Logger.getLogger(WeatherSkTask.class);

  /**
   * volatile, so request threads see the timer thread's latest value; it is empty until the first
   * successful fetch.
   */
  private static volatile String sk = "";

  static File skFile(Object t) {
    return new File(JkMainer.data, String.format("sk/%1$tY%1$tm%1$td%1$tH.txt", t));
  }

  @Override
  public void run() {
    try {
      sk = HttpUtil.py(JkMainer.weather, "utf-8");
      File f = skFile(System.currentTimeMillis());
      f.getParentFile().mkdirs();
      Files.write(f.toPath(), sk.getBytes(StandardCharsets.UTF_8));
    } catch (Exception e) {
      log.error("获取天气实况异常：" + JkMainer.weather, e);
    }
  }

  public static String sk_get() {
    return sk;
  }

  public static String sk_read(Date t) {
    try {
      return new String(Files.readAllBytes(skFile(t).toPath()), StandardCharsets.UTF_8);
    } catch (IOException e) {
      // A missing hour file yields an empty string.
      return "";
    }
  }
}
