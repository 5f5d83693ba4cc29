/*
 * Converts between a 16-bit short and two bytes in little-endian order, low byte first.
 */
package com.tutk.avioctrldefine;

public class int16_t {
	 /**
	  * Example: 0x1234 becomes {0x34, 0x12}, and toShort turns those bytes back into 0x1234.
	  */
	 public static byte[] toByteArray(short value) {
		 return new byte[] {
		 (byte)value, (byte)(value >>> 8)
		 };
	 }
	 
	 public static short toShort(byte[] buf) {
	     return toShort(buf, 0);
	 }
	
	 public static short toShort(byte[] buf, int offset) {
	     return (short) (
	    		 (buf[0 + offset] & 0xFF) | 
	    		 (buf[1 + offset] & 0xFF) << 8
	    		 );
	 }
}
