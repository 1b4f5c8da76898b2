package jk.dat;

/**
 * 从机上传的运行数据
 */
public class RunDat {
  public String code;       // 站点编码
  public long time;         // 从机时间(ms)
  public long time_local;   // 本地接收时间(ms)
  public int ErrCodeS1;     // 故障码, 位见ErrMask
  public double gw1;        // 供水温度
}
