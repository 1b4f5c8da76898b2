/*
 * Runs an HTTP endpoint for the monitoring master. onRequest picks a branch by URI prefix and
 * answers with JSON or text built from JkMainer's static state, or stores run data that slave
 * sites upload. Any URI it does not handle is forwarded down the chain. open() builds that chain
 * as this handler, then a file handler rooted at webDir, then a final handler that redirects to
 * /m.htm, and starts the server on port. run() lets open() execute on its own thread, and close()
 * stops the server. All request threads share the per-thread date formats and the result cache.
 */
package jk.main;

import java.io.IOException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.concurrent.ConcurrentHashMap;

import jk.JkMainer;
import jk.dat.ErrMask;
import jk.dat.RunDat;
import jk.slave.SlaveSite;
import jk.utils.HttpUtil;
import jk.utils.JkUtil;
import jk.utils.WeatherSkTask;

import org.apache.log4j.Logger;
import org.xlightweb.BadMessageException;
import org.xlightweb.FileServiceRequestHandler;
import org.xlightweb.HttpResponse;
import org.xlightweb.HttpResponseHeader;
import org.xlightweb.IHttpExchange;
import org.xlightweb.IHttpRequest;
import org.xlightweb.IHttpRequestHandler;
import org.xlightweb.IHttpResponseHeader;
import org.xlightweb.RequestHandlerChain;
import org.xlightweb.server.HttpServer;
import org.xsocket.WorkerPool;
import org.xsocket.connection.IConnection;

public class WebServer implements Runnable, IHttpRequestHandler {
  private static final Logger log = Logger.getLogger(WebServer.class);
  private static final Logger aclog = Logger.getLogger("jk.ac.http");
  
  public final int port;
  public final String webDir;
  /**
   * May be null; open() then leaves the server on its own worker pool.
   */
  private WorkerPool workerPool;
  
  public WebServer(WorkerPool workerPool, int port, String webRoot){
    this.workerPool = workerPool;
    this.port = port;
    this.webDir = webRoot;
  }

  /**
   * Built on the first call to toString(), so port 80 gives "WebServer:80".
   */
  public String id_;
  @Override
  public String toString() {
    if( id_ == null ) {
      id_ = "WebServer:"+port;
    }
    return id_;
  }

  /**
   * SimpleDateFormat is not thread-safe, so each request thread gets its own. The pattern expects
   * a 14-digit year-to-second string.
   */
  ThreadLocal<SimpleDateFormat> SDF_HG = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyyMMddHHmmss"));
  /**
   * The fill time and cached body share one key; only "0", used by /jk/m/r/, is ever stored.
   */
  ConcurrentHashMap<String, Long> cacheTime = new ConcurrentHashMap<String, Long>();
  ConcurrentHashMap<String, String> cacheData = new ConcurrentHashMap<String, String>();
  @Override
	public void onRequest(IHttpExchange exchange)
			throws IOException, BadMessageException {
    IHttpRequest req = exchange.getRequest();

    String uri = req.getRequestURI();
    
    if( aclog.isInfoEnabled() ) aclog.info(String.format("%1$s:%2$s", req.getRemoteHost(), uri));

    // A "d" parameter with any value, even an empty one, keeps the JSON routes on text/plain so a
    // browser displays them.
    boolean debug = (req.getParameter("d") != null);

    String res = "";
    String ct = "text/plain;charset=utf-8";

    // Each branch sends a response and returns, so only the first matching prefix answers.
    // "/jk/m/r/" and "/m/r/" never overlap because both checks use startsWith from the start of
    // the URI.
    if( uri.startsWith("/m/s/") ) {
      ct = debug ? ct : "application/json;charset=utf-8";
      try{
        res = JkMainer.sitesJson();
        exchange.send(new HttpResponse(200, ct, res));
      }catch(Exception e){
        exchange.send(new HttpResponse(500, ct, e.toString()));
      }
      return;
    }
    
    if( uri.startsWith("/m/offline/") ) {
      // Stamps the shared offline map with the current date and time before rendering it with
      // toString().
      JkMainer.offlineSlaves.put("time", String.format("%1$tF %1$tT", System.currentTimeMillis()));
      res = JkMainer.offlineSlaves.toString();
      exchange.send(new HttpResponse(200, ct, res));
      return;
    }

    if( uri.startsWith("/m/py/") ) {
      String url = req.getParameter("url");
      String cs = req.getParameter("cs", "utf-8");

      String time = req.getParameter("time");

      // This one fixed URL is answered by WeatherSkTask. With a time parameter it reads the stored
      // reading for that yyyyMMddHHmmss moment. A bad time is logged and an empty body is returned
      // with 200.
      if("http://www.weather.com.cn/data/sk/101050101.html".equalsIgnoreCase(url)) {
        if(time!=null){
          try {
            res = WeatherSkTask.sk_read(SDF_HG.get().parse(time));
          }catch(ParseException e) {
            log.error("解析天气预报异常：", e);
            res = "";
          }
        }else{
          res = WeatherSkTask.sk_get();
        }
      }else if(JkMainer.pyHosts.contains(new URL(url).getAuthority())){
        res = HttpUtil.py(url, cs);
      }else{
        exchange.send(new HttpResponse(403, ct, "禁止代理：" + url));
        return;
      }
      // The reply's charset echoes the cs parameter (utf-8 by default), the same charset passed to
      // HttpUtil.py.
      ct = "text/plain;charset="+cs;
      exchange.send(new HttpResponse(200, ct, res));
      return;
    }

    if( uri.startsWith("/m/i/") ) {
      String sa = uri.substring("/m/i/".length());
      ct = debug ? ct : "application/json;charset=utf-8";
      
      // The no-cache headers make each poll of a site fetch fresh data. On failure the same header
      // object is switched to 500.
      IHttpResponseHeader h = new HttpResponseHeader(200, ct);
      h.setHeader("Expires", "0");
      h.setHeader("Cache-Control", "no-store");
      h.setHeader("Pragma", "no-cache");
      try{
        res = JkMainer.siteJson(sa);
        exchange.send(new HttpResponse(h, res));
      }catch(Exception e){
        h.setStatus(500);
        exchange.send(new HttpResponse(h, e.toString()));
      }
      return;
    }

    // Serves runsJson(null) from a 60-second cache. If the last fill was at 0 ms, a request at
    // 59,000 ms gets the cached text and one at 60,001 ms rebuilds it. A failed rebuild leaves the
    // cache unchanged and returns error text with status 200.
    if( uri.startsWith("/jk/m/r/") ) { // 结果缓存60秒
      String key = "0";
      // With no entry yet, lastTime is 0, so the first request always fills the cache.
      long lastTime = cacheTime.containsKey(key) ? cacheTime.get(key) : 0;
      if( System.currentTimeMillis() - lastTime > 60000 ) {
        try{
          res = JkMainer.runsJson(null);
          cacheData.put(key, res);
          cacheTime.put(key, System.currentTimeMillis());
        }catch(Exception e){
          res="获取数据失败！";
        }
      }else{
        res = cacheData.get(key);
      }

      exchange.send(new HttpResponse(200, ct, res));
      return;
    }
    if( uri.startsWith("/m/r/") ) {
      String sa = uri.substring("/m/r/".length());
      ct = debug ? ct : "application/json;charset=utf-8";
      try{
        res = JkMainer.runsJson(sa);
        exchange.send(new HttpResponse(200, ct, res));
      }catch(Exception e){
        exchange.send(new HttpResponse(500, ct, e.toString()));
      }
      return;
    }
    
    if( uri.startsWith("/m/hg/") ) {
      ct = debug ? ct : "application/json;charset=utf-8";
      try{
        // The rest of the URI after the prefix must be yyyyMMddHHmmss. A parse failure reaches the
        // catch and returns 500 with the exception text.
        String dv = uri.substring("/m/hg/".length());
        res = JkMainer.historyJson(SDF_HG.get().parse(dv));
        exchange.send(new HttpResponse(200, ct, res));
      }catch(Exception e){
        exchange.send(new HttpResponse(500, ct, e.toString()));
      }
      return;
    }
    
    if( uri.startsWith("/m/clk/") ) {
      // Returns the server clock in epoch milliseconds so clients can compare it with their own.
      res = String.valueOf(System.currentTimeMillis());
      exchange.send(new HttpResponse(200, ct, res));
      return;
    }
    
    if( uri.equals("/r/up") ) {
      String id = req.getParameter("id");
      String msg = null;
      RunDat run = null;
      try {
        msg = req.getBody().readString("utf-8");
        if( log.isInfoEnabled() ) log.info(id+":"+msg);
        
        // The first two characters of the body are dropped before JSON parsing. A body shorter
        // than two characters throws and ends in the 500 branch.
        run = JkUtil.jsonMapperMini.readValue(msg.substring(2), RunDat.class);

        // The run's code must already be registered in slaveSites; otherwise the reply is 403 and
        // nothing is stored.
        SlaveSite slave = JkMainer.slaveSites.get(run.code);
        if( slave == null ) {
          log.warn(id+":未认证站点："+ msg);
          exchange.send(new HttpResponse(403, "text/plain;charset=utf-8", "未认证站点"));
          return;
        }
        
        // 去掉"停车"错误
        run.ErrCodeS1 = ErrMask.MxS.clear(run.ErrCodeS1);
        
        // 修改成本地时间
        run.time_local = System.currentTimeMillis();
        
        // Runs after the error mask and local time are applied, so both the in-memory map and the
        // saved record hold the adjusted values.
        JkMainer.slaveRuns.put(run.code, run);
        JkMainer.saverun(run);
        
        // timeLastJk takes the slave's own reported time, while myHost records the sender's
        // address as seen by this server.
        slave.timeLastJk = run.time;  // 通信时间取[慢从机]时间
        slave.myHost = req.getRemoteAddr();
        
        // 返回给从机: R#远端地址|gw1avg|运行时间
        res = String.format("R#%s|%s|%s", req.getRemoteAddr(), JkMainer.site.gw1avg, run.time);
        exchange.send(new HttpResponse(200, "text/plain;charset=utf-8", res));
        
        return;
      }catch(Exception e){
        // Any failure, including bad JSON, is logged with the raw body and answered with 500 and
        // the exception message.
        log.error(id+":Http数据接收异常："+ msg, e);
        exchange.send(new HttpResponse(500, "text/plain;charset=utf-8", e.getMessage()));
        return;
      }
    }
   
    // Passes the request to the next handler: the file service first, then the redirect.
    exchange.forward(req);
  }
  
  private HttpServer server;

  @Override
  public void run() {
    try{
      open();
    } catch (Exception e) {
      String msg = String.format("%s,启动失败", this);
      log.error(msg, e);
      // Rethrows so a failed start ends the running thread instead of being swallowed.
      throw new RuntimeException(msg, e);
    }
  }
  
  public void open() throws Exception {
  	// Order matters: dynamic routes first, then static files, then a catch-all for anything still
  	// unanswered.
  	RequestHandlerChain hdlrChain = new RequestHandlerChain();
  	//动态请求
  	hdlrChain.addLast(this);
  	//支持文件服务
  	hdlrChain.addLast(new FileServiceRequestHandler(webDir));
  	//404
  	hdlrChain.addLast(new IHttpRequestHandler() {
			@Override
			public void onRequest(IHttpExchange exchange) throws IOException {
				// Reached only when neither earlier handler answered, so unknown paths land on the
				// main page.
				exchange.sendRedirect("/m.htm");
			}
  	});
    
    server = new HttpServer(port, hdlrChain);
    if( workerPool != null ) {
      server.setWorkerpool(workerPool); // server使用外部线程池
    }
    server.setAutoflush(true);
    server.setFlushmode(IConnection.FlushMode.ASYNC);
    server.start();
    log.info(this + ", 启动成功!");
  }

  public void close() {
    // Calling close before open only logs.
    if(server != null) server.close();
    log.info(this + ", 停止成功!");
  }
 
  /**
   * Starts on port 80 without an external pool, serves for ten minutes, then closes. An interrupt
   * ends the wait early.
   */
  public static void main(String[] args) {
    WebServer svr = new WebServer(null, 80, "R:\\projects\\zhd\\gnjk-v1\\gnjk-xhwy-udp\\web");
    
    try {
      svr.open();
    } catch (Exception e) {
      log.error("启动失败:", e);
      return;
    }
    
    try {
      Thread.sleep(600 * 1000);  // 等待10分钟
    } catch (InterruptedException e) {
    }
    
    svr.close();
  }

}
