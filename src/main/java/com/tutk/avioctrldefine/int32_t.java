package com.tutk.avioctrldefine;

public class int32_t {
	 /**
	  * Little-endian, as int16_t: {0x78, 0x56, 0x34, 0x12} at offset gives 0x12345678. Each byte
	  * is masked before the shift so sign extension cannot spread; reads buf[offset] to
	  * buf[offset + 3].
	  */
	 public static int toInteger(byte[] buf, int offset) {
	     return (buf[0 + offset] & 0xFF) |
	    		 (buf[1 + offset] & 0xFF) << 8 |
	    		 (buf[2 + offset] & 0xFF) << 16 |
	    		 (buf[3 + offset] & 0xFF) << 24;
	 }
}
