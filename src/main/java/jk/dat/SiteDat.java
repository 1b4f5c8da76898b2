package jk.dat;

/**
 * 主站汇总数据
 */
public class SiteDat {
  public double gw1avg; // 各站gw1平均值
}
