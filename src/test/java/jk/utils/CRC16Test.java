/*
 * Checks the CRC16 helpers against fixed vectors. They show that pad_modbus_crc16 fills the last
 * two bytes with the CRC of the first six, in calCrc16's swapped order.
 */
package jk.utils;

import static org.junit.Assert.*;

import org.apache.commons.codec.binary.Hex;
import org.junit.Test;

public class CRC16Test {
  @Test
  public void padAppendsCrcLowFirst() {
    byte[] d = {1, 1, 0, 0, 0, 8, 0, 0};
    CRC16.pad_modbus_crc16(d);
    assertEquals("0101000000083dcc", Hex.encodeHexString(d));
  }

  @Test
  public void calCrc16SwapsOnFirstLow() throws Exception {
    assertEquals("cc3d", CRC16.calCrc16("010100000008", false));
    assertEquals("3dcc", CRC16.calCrc16("010100000008", true));
  }

  @Test
  public void rangeAtOffsetIsCrcOfThatRange() {
    byte[] d = {9, 9, 1, 1, 0, 0, 0, 8};
    assertEquals("3dcc", Hex.encodeHexString(CRC16.modbus_crc16_rtu_B2(d, 2, 6)));
  }

  @Test
  public void ieee754Sign() {
    // Bytes 41 48 00 00 are the IEEE 754 single for 12.5; setting the top bit (0xc1) flips only
    // the sign.
    assertEquals(12.5, CRC16.ieee754_32(0x41, 0x48, 0, 0), 0);
    assertEquals(-12.5, CRC16.ieee754_32(0xc1, 0x48, 0, 0), 0);
  }
}
