package alnenix.com.Main.Defined;

import android.content.Context;

import com.tutk.IOTC.Camera;

/**
 * The app's TUTK camera: a Camera that knows the UID of the device it is for. connect() takes
 * the UID it is given, so a camera built before its device's UID was known (CameraDevice's
 * one-argument constructor) reports the device it is connected to, which is what
 * CameraDevice.receiveFrameData matches frames on.
 */
public class MyCamera extends Camera {
   private String mUID;

   public MyCamera(Context context, String name, String uid, String account, String password) {
      this.mUID = uid;
   }

   public String getUID() {
      return this.mUID;
   }

   @Override
   public void connect(String uid) {
      this.mUID = uid;
      super.connect(uid);
   }
}
