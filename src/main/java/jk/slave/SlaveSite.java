/*
 * Per-station record keyed by code; timeLastJk drives offline detection.
 */
package jk.slave;

/**
 * 从机站点
 */
public class SlaveSite {
  public String code;
  public String name;
  public String myHost;     // 从机远端地址
  public long timeLastJk;   // 最后通信时间(ms)
}
