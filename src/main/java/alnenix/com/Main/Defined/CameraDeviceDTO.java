/*
 * Field holder that CameraDevice.buildCameras turns into CameraDevice objects.
 */
package alnenix.com.Main.Defined;

public class CameraDeviceDTO {
   public String display;
   public String password;
   public String uid;
   public CameraDeviceDTO() {
   }
}
