/*
 * Reads a URL's whole body with a plain GET and decodes the bytes in a caller-named charset.
 */
package jk.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class HttpUtil {
  /**
   * GET取url页面, 按cs字符集解码
   */
  public static String py(String url, String cs) throws IOException {
    try( InputStream in = new URL(url).openStream() ) {
      return new String(in.readAllBytes(), cs);
    }
  }
}
