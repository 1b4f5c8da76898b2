package jk.dat;

/**
 * ErrCodeS1的故障位
 */
public enum ErrMask {
  MxS; // bit0: 停车

  public int clear(int code) {
    return code & ~(1 << ordinal());
  }
}
