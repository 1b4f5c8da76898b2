/*
 * Computes 16-bit CRCs over byte arrays and decodes a 32-bit IEEE 754 float from four bytes. The
 * Modbus RTU CRC (reflected, initial value 0xFFFF, polynomial 0xA001) underlies calCrc16,
 * pad_modbus_crc16 and modbus_crc16_rtu_B2. They differ only in output: a hex string,
 * low-then-high bytes written into the frame's last two slots, or a new two-byte array. The other
 * static methods start from 0 and shift left, bit by bit or four bits at a time through a 16-entry
 * table.
 */
package jk.utils;

import org.apache.commons.codec.binary.Hex;

public class CRC16 { 
  static short[] CRC16_4_TB = new short[] { 0x0000, 0x1021, 0x2042, 0x3063, 0x4084, 0x50a5, 0x60c6, 0x70e7, (short) 0x8108,
    (short) 0x9129, (short) 0xa14a, (short) 0xb16b, (short) 0xc18c, (short) 0xd1ad,
    (short) 0xe1ce, (short) 0xf1ef };
  
  static final int MODBUS_REG = 0xFFFF;
  static final int MODBUS_GEN = 0xA001;

  /**
   * A general reflected CRC with a caller-chosen initial register and generator. Because it only
   * shifts right, 16-bit inputs keep the result within 16 bits.
   */
  static int crc16(int reg, int gen, byte[] dat) { 
    int crc, i, l, j;

    crc = reg;

    l = dat.length;
    
    for( i = 0; i < l; i++ ) {
      crc = crc ^ (dat[i] & 0x00FF); // 先将低位字节与余数相异或作为本轮余数的基值
      for( j = 8; j > 0; j-- ) {
        if( (crc & 0x0001) == 1 ) { // 最低位为1
          crc = crc >> 1;      // 余数右移一位成为新的余数
          crc = crc ^ gen;             // 生成多项式与余数相异或作为新余数
        } else {                     // 最低位为0
          crc = crc >> 1;      // 余数右移一位，直接成为新的余数
        }
      }
    }
    
    return crc;
  }
  
  public static int modbus_crc16_rtu(byte[] dat) {
    return modbus_crc16_rtu(dat, 0, dat.length);
  }

  /**
   * Covers dat[offset] through dat[offset+len-1]. With len 0 the result is 0xFFFF.
   */
  public static int modbus_crc16_rtu(byte[] dat, int offset, int len) {
    int crc, i, l, j;

    crc = MODBUS_REG; // 0xFFFF;

    l = offset + len;
    
    for( i = offset; i < l; i++ ) {
      crc = crc ^ (dat[i] & 0x00FF); // 先将低位字节与余数相异或作为本轮余数的基值
      for( j = 8; j > 0; j-- ) {
        if( (crc & 0x0001) == 1 ) { // 最低位为1
          crc = crc >> 1;      // 余数右移一位成为新的余数
          crc = crc ^ MODBUS_GEN;             // 生成多项式与余数相异或作为新余数
        } else {                     // 最低位为0
          crc = crc >> 1;      // 余数右移一位，直接成为新的余数
        }
      }
    }
    return crc & 0xFFFF;
  }
  
  /**
   * cmd : [B8]
   * firstLow : crc高低位是否翻转
   */
  public static String calCrc16(String cmd, boolean firstLow) throws Exception {
    // cmd must be hex with an even number of digits; otherwise decodeHex throws.
    byte[] buf = Hex.decodeHex(cmd.toCharArray());
    int crc = modbus_crc16_rtu(buf);
    // Yields four lowercase digits; 0x0A1B gives "0a1b", and firstLow swaps the byte pairs to
    // "1b0a", the low-first order used on the wire.
    String c = String.format("%04x", crc);
    if( firstLow ) {
      c = c.replaceFirst("([0-9a-fA-F]{2})([0-9a-fA-F]{2})", "$2$1");
    }
    return c;
  }
  
  /**
   * The last two bytes of buf are reserved for the CRC; the checksum covers everything before
   * them. Arrays shorter than two bytes throw.
   */
  public static void pad_modbus_crc16(byte[] buf) {
    int crc = modbus_crc16_rtu(buf, 0, buf.length-2);
    buf[buf.length-2] = (byte)(crc & 0xFF);
    buf[buf.length-1] = (byte)((crc >> 8 ) & 0xFF);
  }
  /**
   * Each argument must be an unsigned byte from 0 to 255, with d3 the most significant. The
   * exponent takes the low 7 bits of d3 plus the top bit of d2. The mantissa gets its implicit
   * leading 1 from d2|0x80, giving a 24-bit value scaled by 2^(e-150). For example, 0x3F,0x80,0,0
   * gives e=127 and m=2^23, so the result is 1.0.
   */
  public static double ieee754_32(int d3, int d2, int d1, int d0) { 
    byte s = (byte) (d3 >> 7);// 符号
    int e = (d3 << 1 | d2 >> 7) & 0xFF; // 阶码
    int m = d2 | 0x80; // 尾码
    m = (m << 8) | d1; // 尾码
    m = (m << 8) | d0; // 尾码
    double v = Math.pow(2, e - 150) * m;
    return v * Math.pow(-1, s);  
  }  
  
  /**
   * Returns the CRC low byte first, matching pad_modbus_crc16.
   */
  public static byte[] modbus_crc16_rtu_B2(byte[] dat, int offset, int len) {
    int crc = modbus_crc16_rtu(dat, offset, len);
    return new byte[]{(byte)(crc & 0xFF), (byte)((crc >> 8) & 0xFF)};
  }
  
  /**
   * CRC16整理为4位 
   */
  static int cal_crc16_bit4(byte[] dat) {
    // Processes each byte as two nibbles, high first. Each step shifts the register left 4 bits
    // and XORs in the table entry chosen by the register's old top nibble XORed with the data
    // nibble.
    int crc_reg = 0, crc_upper4 = 0;  
    for (int i = 0; i < dat.length; i++) {  
      // 高4位指向查表  
      crc_upper4 = (crc_reg >>> 12) & 0x0f;  
      crc_reg = (crc_reg << 4) & 0x0000fff0;  
      crc_upper4 = (crc_upper4 ^ (dat[i] >> 4)) & 0xf; // 用上一次的高4位值和数据的高四位做异或  
      crc_reg=crc_reg^CRC16_4_TB[crc_upper4]; // 用余式进行校验并赋值余式  
      // 低4位指向查表  
      crc_upper4 = (crc_reg >>> 12) & 0x0f;  
      crc_reg = (crc_reg << 4) & 0x0000fff0;  
      crc_upper4 = (crc_upper4 ^ dat[i]) & 0xf; // 用上一次的高4位值和数据的低四位做异或  
      crc_reg=crc_reg^CRC16_4_TB[crc_upper4]; // 用余式进行校验并赋值余式  
      crc_reg&=0xffff;  
    }  
    return crc_reg;  
  } 
  
  /**
   * CRC16整理为4位 
   */
  static int cal_crc16(byte[] dat) {
    // Same nibble loop as cal_crc16_bit4, but the lookups use crc16Table.
    int crc_reg = 0, crc_upper4 = 0;  
    for (int i = 0; i < dat.length; i++) {  
      // 高4位指向查表  
      crc_upper4 = (crc_reg >>> 12) & 0x0f;  
      crc_reg = (crc_reg << 4) & 0x0000fff0;  
      crc_upper4 = (crc_upper4 ^ (dat[i] >> 4)) & 0xf; // 用上一次的高4位值和数据的高四位做异或  
      crc_reg=crc_reg^crc16Table[crc_upper4]; // 用余式进行校验并赋值余式  
      // 低4位指向查表  
      crc_upper4 = (crc_reg >>> 12) & 0x0f;  
      crc_reg = (crc_reg << 4) & 0x0000fff0;  
      crc_upper4 = (crc_upper4 ^ dat[i]) & 0xf; // 用上一次的高4位值和数据的低四位做异或  
      crc_reg=crc_reg^crc16Table[crc_upper4]; // 用余式进行校验并赋值余式  
      crc_reg&=0xffff;  
    }  
    return crc_reg;  
  }  
  
  /**
   * CRC16按位校验
   */
  static int cal_crc16_bit(byte[] dat) {
    int crc_gen  = 0x1021; // CRC-CCITT (XModem)
    // Handles each byte MSB first: shift left, apply the generator when the old bit 15 was set,
    // and apply it again when the data bit is set. Higher bits build up in the int, but they never
    // affect the low 16 bits, so the final mask is enough.
    int crc_reg = 0;  
    for (int n=0; n<dat.length; ++n) {  
      for (int i=0x80; i != 0; i>>>=1) {    
          if ((crc_reg & 0x8000) != 0) {
              crc_reg <<= 1; 
              crc_reg ^= crc_gen;
          } else {
            crc_reg <<= 1;
          }
          if ((dat[n] & i) != 0) 
            crc_reg^= crc_gen;    
          }    
      }
    return crc_reg & 0xFFFF;
  }
  
  /**
   * CRC16查找表  
   */  
  static short[] crc16Table = new short[] {
      0x40BF,  
      (short) 0x807E,  
      (short) 0x813E,  
      0x41FF,  
      (short) 0x83BE,  
      0x437F,  
      0x423F,  
      (short) 0x82FE,  
      (short) 0x86BE,  
      0x467F,  
      0x473F,  
      (short) 0x87FE,  
      0x45BF,  
      (short) 0x857E,  
      (short) 0x843E,  
      0x44FF 
      }; 
  
  public static void main(String[] args) {
    // Pads an 8-byte frame so its first six bytes are checksummed, then prints the whole frame as
    // hex with the CRC at the end.
    byte[] d = {01,01,00,00,00,8,00,00};
    pad_modbus_crc16(d);
    System.out.println(Hex.encodeHexString(d));
  }
}
