/*
 * Decodes a device-info reply byte array into model, vendor and version strings, and copes with
 * short arrays.
 */
package alnenix.com.Main.Defined;

public class CameraDeviceInfo {
   private int free;
   private String model;
   private int total;
   private String vendor; 
   private String version;

   /**
    * Bytes 0-15 give the model and bytes 16-31 the vendor, each with every NUL byte removed; bytes
    * 32-35 give the version read from the last byte to the first, so 4,3,2,1 becomes 1.2.3.4.
    * Shorter input leaves the missing parts empty.
    */
   public CameraDeviceInfo(byte[] infoData) {
      byte[] model = new byte[16];
      System.arraycopy(infoData, 0, model, 0, Math.min(model.length, infoData.length));
      this.model = new String(model).replace(Character.toString('\0'), "");

      byte[] vendor = new byte[16];
      if (infoData.length > 16) {
         System.arraycopy(infoData, 16, vendor, 0, Math.min(vendor.length, infoData.length - 16));
      }
      this.vendor = new String(vendor).replace(Character.toString('\0'), "");
      if (infoData.length >= 36) {
         this.version = infoData[35] + "." + infoData[34] + "." + infoData[33] + "." + infoData[32];
      } else {
         this.version = "";
      }
   }

   public int getFree() {
      return this.free;
   }

   public String getModel() {
      return this.model;
   }

   public int getTotal() {
      return this.total;
   }

   public String getVendor() {
      return this.vendor;
   }

   public String getVersion() {
      return this.version;
   }
}
