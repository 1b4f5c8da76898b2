/*
 * Provides the single Jackson ObjectMapper through which JkMainer writes sites, runs and history
 * and parses stored run lines.
 */
package jk.utils;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JkUtil {
  // 忽略未知属性, 不输出null
  public static final ObjectMapper jsonMapperMini = new ObjectMapper()
      .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
      .setSerializationInclusion(JsonInclude.Include.NON_NULL);
}
