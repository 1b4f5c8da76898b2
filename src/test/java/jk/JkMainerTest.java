/*
 * Starts the whole master once through JkMainer.main, using a temporary config and data directory.
 * A local HttpServer serves as both the weather source and a proxied page, and the tests drive the
 * master over HTTP. All tests share the same static maps and files, so each one uploads the runs
 * it relies on rather than assuming an order. S03 never uploads, so it stays offline.
 */
package jk;

import static org.junit.Assert.*;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import jk.utils.WeatherSkTask;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * 通过JkMainer.main启动主机, 用本地服务器充当天气站和被代理页面
 */
public class JkMainerTest {
  static final String SK = "{\"weatherinfo\":{\"temp\":\"-5\"}}";
  static final String WEATHER = "/m/py/?url=http://www.weather.com.cn/data/sk/101050101.html";
  static final HttpClient http = HttpClient.newHttpClient();
  static final SimpleDateFormat SDF = new SimpleDateFormat("yyyyMMddHHmmss");
  static String base, local;

  @BeforeClass
  public static void start() throws Exception {
    HttpServer ws = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    ws.createContext("/", ex -> {
      // The bytes are GBK-encoded so the proxy test can check decoding with cs=gbk; /sk returns
      // the JSON reading and any other path returns the page text.
      byte[] b = (ex.getRequestURI().getPath().equals("/sk") ? SK : "页面").getBytes(Charset.forName("GBK"));
      ex.sendResponseHeaders(200, b.length);
      ex.getResponseBody().write(b);
      ex.close();
    });
    ws.start();
    local = "http://127.0.0.1:" + ws.getAddress().getPort();
    int port;
    // Binding port 0 picks a free port, which is closed again so JkMainer can bind it.
    try( ServerSocket s = new ServerSocket(0) ) {
      port = s.getLocalPort();
    }
    base = "http://127.0.0.1:" + port;
    Path conf = Files.createTempFile("jk", ".properties");
    Files.writeString(conf, String.join("\n", "port=" + port, "web=web",
        "data=" + Files.createTempDirectory("jk"), "weather=" + local + "/sk", "py.hosts=" + local.substring(7),
        "slave.S01=一号站", "slave.S02=二号站", "slave.S03=三号站"));
    JkMainer.main(new String[]{ conf.toString() });
    // Waits up to 100 × 100 ms = 10 s for the first weather fetch. Because that fetch follows the
    // first offline check on the single timer thread, that check has also finished.
    for( int i = 0; i < 100 && WeatherSkTask.sk_get().isEmpty(); i++ ) Thread.sleep(100);
  }

  static HttpResponse<String> get(String path) throws Exception {
    return http.send(HttpRequest.newBuilder(URI.create(base + path)).build(), HttpResponse.BodyHandlers.ofString());
  }

  static String upload(String code, double gw1) throws Exception {
    // The body is "U#" plus the run JSON. ErrCodeS1 3 has bits 0 and 1 set, and no time_local is
    // sent.
    String run = String.format("U#{\"code\":\"%s\",\"time\":%d,\"ErrCodeS1\":3,\"gw1\":%s}", code, System.currentTimeMillis(), gw1);
    return http.send(HttpRequest.newBuilder(URI.create(base + "/r/up?id=t")).POST(HttpRequest.BodyPublishers.ofString(run)).build(),
        HttpResponse.BodyHandlers.ofString()).body();
  }

  @Test
  public void uploadIsAnsweredAndShownWithStopBitCleared() throws Exception {
    // The expected answer is R#, the sender's IP, the gw1 average and a number, separated by |.
    assertTrue(upload("S01", 20).matches("R#127\\.0\\.0\\.1\\|[0-9.]+\\|\\d+"));
    for( String path : new String[]{ "/m/r/S01", "/m/r/", "/jk/m/r/" } ) {
      String body = get(path).body();
      // Expects 2, which is 3 with bit0 cleared, as ErrMask.MxS.clear(3) = 3 & ~1 = 2.
      assertTrue(path, body.contains("\"code\":\"S01\",\"time\":") && body.contains("\"ErrCodeS1\":2"));
    }
  }

  @Test
  public void answerCarriesAverageGw1() throws Exception {
    upload("S01", 20);
    // With S01 at 20 and S02 at 30 the average is (20+30)/2 = 25.0, since S03 never uploads.
    assertTrue(upload("S02", 30).contains("|25.0|"));
  }

  @Test
  public void sitesShowRemoteHost() throws Exception {
    upload("S01", 20);
    assertTrue(get("/m/s/").body().contains("\"S01\":{\"code\":\"S01\",\"name\":\"一号站\",\"myHost\":\"127.0.0.1\""));
    assertTrue(get("/m/i/S01").body().startsWith("{\"code\":\"S01\",\"name\":\"一号站\",\"myHost\":\"127.0.0.1\""));
  }

  @Test
  public void historyGivesRunUpToTime() throws Exception {
    upload("S01", 21.5);
    long t = JkMainer.slaveRuns.get("S01").time_local;
    // One second after the upload, so the run counts as not later than the queried time; the
    // format is yyyyMMddHHmmss.
    String dv = SDF.format(t + 1000);
    assertTrue(get("/m/hg/" + dv).body().contains("\"time_local\":" + t + ",\"ErrCodeS1\":2,\"gw1\":21.5}"));
    assertEquals(500, get("/m/hg/bad").statusCode());
    // 并发请求: 各工作线程解析时间互不干扰
    List<CompletableFuture<HttpResponse<String>>> rs = IntStream.range(0, 1000).mapToObj(i -> http.sendAsync(HttpRequest.newBuilder(
        URI.create(base + "/m/hg/" + (i % 2 == 0 ? dv : "19991231235959"))).build(), HttpResponse.BodyHandlers.ofString())).collect(Collectors.toList());
    // Only the even requests, those using dv, are checked; the odd ones interleave a different
    // time string.
    for( int i = 0; i < rs.size(); i += 2 ) assertTrue(rs.get(i).join().body().contains("\"time_local\":" + t));
  }

  @Test
  public void offlineListsSiteThatNeverReported() throws Exception {
    // Checked before any S01 upload in this test; S03's timeLastJk stays 0, so the startup check
    // lists it.
    assertTrue(get("/m/offline/").body().contains("S03=三号站"));
    upload("S01", 20);
    // Called directly instead of waiting for the next minute tick.
    JkMainer.check_offline();
    String body = get("/m/offline/").body();
    assertTrue(body.contains("S03=") && !body.contains("S01="));
  }

  @Test
  public void clockAnswersNow() throws Exception {
    // Allows up to 5 s between the server clock and the test clock.
    assertTrue(Math.abs(Long.parseLong(get("/m/clk/").body()) - System.currentTimeMillis()) < 5000);
  }

  @Test
  public void unknownPathRedirectsToPage() throws Exception {
    HttpResponse<String> r = get("/nope");
    assertEquals(302, r.statusCode());
    assertTrue(r.headers().firstValue("Location").get().endsWith("/m.htm"));
    assertTrue(get("/m.htm").body().contains("/m/offline/"));
  }

  @Test
  public void proxyDecodesInCharset() throws Exception {
    HttpResponse<String> r = get("/m/py/?url=" + local + "/page&cs=gbk");
    assertEquals("text/plain;charset=gbk", r.headers().firstValue("Content-Type").get());
    assertEquals("页面", r.body());
    // The same server reached as "localhost" is not in py.hosts, so 403 is expected.
    assertEquals(403, get("/m/py/?url=" + local.replace("127.0.0.1", "localhost") + "/page").statusCode());
  }

  @Test
  public void weatherGivesLatestAndStoredReading() throws Exception {
    assertEquals(SK, get(WEATHER).body());
    assertEquals(SK, get(WEATHER + "&time=" + SDF.format(System.currentTimeMillis())).body());
    // An unparseable time is expected to give an empty body, not an error status.
    assertEquals("", get(WEATHER + "&time=bad").body());
  }

  @Test
  public void failedFetchKeepsLastReading() {
    String url = JkMainer.weather;
    // Port 1 is expected to refuse the connection, so run() ends in its catch; the URL is restored
    // before asserting.
    JkMainer.weather = "http://127.0.0.1:1/sk";
    new WeatherSkTask().run();
    JkMainer.weather = url;
    assertEquals(SK, WeatherSkTask.sk_get());
  }
}
