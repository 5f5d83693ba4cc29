/*
 * Holds one Wi-Fi access point's ssid, mode, signal, status and encryption type, and turns the
 * encryption code into a readable name. It is built either from the IO control SWifiAp structure
 * or from a raw 36-byte record.
 */
package alnenix.com.Main.Defined;

import com.tutk.avioctrldefine.AVIOCTRLDEFs;

public class CameraWifiInfo {
   private int enctype;
   private String enctypeString;
   private int mode;
   private int signal;
   private String ssid;
   private int status;

   /**
    * Copies the parsed struct fields; every NUL is removed from the ssid bytes.
    */
   public CameraWifiInfo(AVIOCTRLDEFs.SWifiAp staionWifiData) {
      this.ssid = new String(staionWifiData.ssid).replace(Character.toString('\0'), "");
      this.mode = staionWifiData.mode;
      this.signal = staionWifiData.signal;
      this.status = staionWifiData.status;
      this.enctype = staionWifiData.enctype;
      this.enctypeString = getType(this.enctype);
   }   

   /**
    * The ssid takes at most 32 bytes and stays out of the record's last four bytes: a 36-byte
    * record copies 32 bytes, a 20-byte one copies 16. Mode, enctype, signal and status come from
    * bytes 32-35 only when the record is complete; otherwise they stay 0, which getType names
    * INVALID.
    */
   public CameraWifiInfo(byte[] stationWifiData) {
      byte[] ssid = new byte[32];
      int ssidLength = Math.min(ssid.length, Math.max(0, stationWifiData.length - 4));
      System.arraycopy(stationWifiData, 0, ssid, 0, ssidLength);
      this.ssid = new String(ssid).replace(Character.toString('\0'), "");
      if (stationWifiData.length >= 36) {
         this.mode = stationWifiData[32];
         this.enctype = stationWifiData[33];
         this.signal = stationWifiData[34];
         this.status = stationWifiData[35];
      }
      this.enctypeString = getType(this.enctype);
   }

   /**
    * Codes 0 to 10 map to the names below; any other value, including a negative byte, gives an
    * empty string.
    */
   private String getType(int type) {
      switch (type) {
         case 0:
            return "INVALID";
         case 1:
            return "NONE";
         case 2:
            return "WEP";
         case 3:
            return "WPA TKIP";
         case 4:
            return "WPA AES";
         case 5:
            return "WPA2 TKIP";
         case 6:
            return "WPA2 AES";
         case 7:
            return "WPA PSK TKIP";
         case 8:
            return "WPA PSK AES";
         case 9:
            return "WPA2 PSK TKIP";
         case 10:
            return "WPA2 PSK AES";
      }
      return "";
   }

   public int getEnctype() {
      return this.enctype;
   }

   public String getEnctypeString() {
      return this.enctypeString;
   }

   public int getMode() {
      return this.mode;
   }

   public int getSignal() {
      return this.signal;
   }

   public String getSsid() {
      return this.ssid;
   }

   public int getStatus() {
      return this.status;
   }
}
