package alnenix.com.Main.Defined;

import android.content.Context;
import android.net.Uri;
import android.widget.VideoView;

import app.gateway.AppConfig;

/**
 * One RTSP camera: its name, its stream address and, once a screen shows it, the view playing
 * the stream (kept here so MainActivity can stop every camera).
 */
public class RTSPCameraDevice {
   public String name = "";
   public String url = "";
   public RTSPCameraView rtspCameraView;

   public RTSPCameraDevice(String name, String url) {
      this.name = name;
      this.url = url;
   }

   public RTSPCameraView createRTSPCameraView(Context context) {
      this.rtspCameraView = new RTSPCameraView(context);
      return this.rtspCameraView;
   }

   /**
    * Plays the camera's stream; the address goes through AppConfig.route like every address the
    * app opens.
    */
   public class RTSPCameraView extends VideoView {

      public RTSPCameraView(Context context) {
         super(context);
      }

      public void startPlay() {
         setVideoURI(Uri.parse(AppConfig.route(url)));
         start();
      }

      public void stopPlay() {
         stopPlayback();
      }
   }
}
