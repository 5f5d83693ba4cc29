/*
 * Connects one P2P camera, held as a MyCamera, to the app's UI through the IOTC listener
 * callbacks. start(handler) should come first. It stores the Handler, registers this object as
 * listener, connects and logs in if no session is up, then starts the video show on a background
 * thread. Each callback turns a camera event into a Handler Message whose Bundle carries this
 * device's uid, and each arriving frame hides the loading overlay on every tracked
 * CameraSensorView. stopP2PCameraInThread tears the session down, can restart it, and puts every
 * tracked view back to the loading overlay.
 */
package alnenix.com.Main.Defined;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.IN.me.home.automation2015.R;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Monitor;
import com.tutk.avioctrldefine.AVIOCTRLDEFs;

import alnenix.com.Main.MainProgram.MainActivity;
import alnenix.com.Main.Util.ViewUtil;
import alnenix.com.Main.view.MyLoadingView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CameraDevice implements IRegisterIOTCListener {
   /**
    * Message.what for frame-arrival notices; receiveFrameData sends it with only the uid in the
    * Bundle.
    */
   private static final int RECEIVE_FRAME_DATA = 0x64;
   /**
    * Message.what that receiveFrameInfo uses for stream statistics; it is public so Handler code
    * can match on it.
    */
   public static final int STS_CHANGE_CHANNEL_STREAMINFO = 0x63;
   public static final String TAG = "CameraDevice";
   public static final String UID = "uid";
   /**
    * Static, so the frame callbacks of every CameraDevice instance wait on this one lock, not just
    * those of one camera.
    */
   private static final Object lockObj = new Object();
   /**
    * Created in the constructor; every connection, show and snapshot call goes through it.
    */
   private MyCamera camera;
   /**
    * The newest view from createCameraSensorView; earlier views are reachable only through
    * mRegisteredCameraViews.
    */
   private CameraSensorView cameraSensorView;
   /**
    * Replaced on each createCameraSensorView call; receiveFrameData casts it to MainActivity to
    * reach the UI thread.
    */
   private Context ctx;
   /**
    * Receives every event Message; the callbacks send nothing while it is null, so events arriving
    * before setHandler or start are dropped.
    */
   private Handler handler;
   /**
    * Size of the last decoded frame, which receiveFrameInfo reports; 0 until a frame arrives.
    */
   private int mVideoHeight;
   private int mVideoWidth;
   public String name = "";
   /**
    * Views made by createCameraSensorView for the current context are tracked here so frame and
    * stop events update all of them.
    */
   private ArrayList<CameraDevice.CameraSensorView> mRegisteredCameraViews = null;
   public String account;
   private Bitmap snapshot;
   public String uid;
   public String password;
   /**
    * startP2PCameraInThread clears it and the next frame sets it; a null snapshot clears it again;
    * receiveFrameInfo sends it as receivedCompleteFrame.
    */
   private boolean received;
   /**
    * AV channel used for show, snapshot and monitor attach, and to filter the channel and
    * frame-info callbacks; only the constructor sets it, to 0.
    */
   private int selectedChannel;

   /**
    * Layout that stacks a live Monitor over a snapshot ImageView, with a loading overlay on top;
    * displayMode records which of the two is showing, and the change methods act only when the
    * mode differs.
    */
   public static class CameraSensorView extends RelativeLayout {
      /**
       * Match the literals 1 and 0 that changeToMonitor and changeToSnapshot store in displayMode.
       */
      public static final int MONITOR_MODE = 0x1;
      public static final int SNAPSHOT_MODE = 0x0;
      private ImageView snapshotImg;
      private Context mContext;
      public Monitor monitor;
      private RelativeLayout loadingLayout;
      private CameraDevice mCameraDevice;
      private MyLoadingView spin;
      /**
       * Guards initViewStep2, so styling and the click listener are set up once per view.
       */
      boolean initialised;
      private int displayMode;

      /**
       * displayMode starts at -1, so the first call to either changeToMonitor or changeToSnapshot
       * applies its switch.
       */
      public CameraSensorView(Context context, CameraDevice cd) {
         super(context);
         this.initialised = false;
         this.monitor = null;
         this.displayMode = -1;
         this.mContext = context;
         this.mCameraDevice = cd;
         this.initView(context);
      }

      /**
       * Inflates the layout without a parent and adds it filling this view; initViewStep2 must run
       * after the child lookups because it uses snapshotImg, monitor, loadingLayout and spin.
       */
      private void initView(Context context) {
         View view = LayoutInflater.from(context).inflate(R.layout.view_camera_sensor_view, null);
         this.snapshotImg = (ImageView) view.findViewById(R.id.snapshotImg);
         this.loadingLayout = (RelativeLayout) view.findViewById(R.id.loadingLayout);
         this.spin = (MyLoadingView) view.findViewById(R.id.spin);
         this.monitor = (Monitor) view.findViewById(R.id.monitor);
         this.monitor.setZOrderMediaOverlay(false);
         this.monitor.setBackgroundColor(-16777216);
         RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(-1, -1);
         view.setLayoutParams(lp);
         ViewUtil.setupLoadingView(context, this.spin);
         this.addView(view, lp);
         this.initViewStep2(context);
      }

      /**
       * Clears the Monitor background so decoded frames show, and hides the overlay and spinner;
       * it posts to the UI thread, so any thread may call it, but mContext must be an Activity or
       * the cast throws.
       */
      public void HideBlackScreen() {
         Activity ac = (Activity) mContext;
         ac.runOnUiThread(new Runnable() {
            public void run() {
               monitor.setBackground(null);
               loadingLayout.setVisibility(View.GONE);
               spin.stopLoading();
            }

         });
      }

      /**
       * Compares uid first, then name; a mismatch in either gives false, so the same uid under two
       * names counts as two cameras.
       */
      public Boolean IsSameCamera(CameraDevice cd) {
         Boolean r = true;
         if (!this.mCameraDevice.uid.equals(cd.uid))
            r = false;
         if (r && !this.mCameraDevice.name.equals(cd.name))
            r = false;
         return r;
      }

      /**
       * Reverses HideBlackScreen: restores the Monitor background, shows the overlay and starts
       * the spinner; used when a view is first set up and whenever the stream is stopped.
       */
      public void ShowBlackScreen() {
         Activity ac = (Activity) mContext;
         ac.runOnUiThread(new Runnable() {
            public void run() {
               monitor.setBackgroundColor(-16777216);
               loadingLayout.setVisibility(View.VISIBLE);
               spin.startLoading();
            }
         });
      }

      /**
       * Detaches first, so a repeated call starts from an unbound Monitor, then attaches the
       * device's camera on its selected channel with zoom capped at 3.
       */
      public void attachCamera() {
         this.monitor.deattachCamera();
         this.monitor.setMaxZoom(3.0F);
         MyCamera camera = mCameraDevice.getCamera();
         if (camera != null) {
            this.monitor.attachCamera(camera, mCameraDevice.getSelectedChannel());
         } else {
            Log.e("CamereDevice", "null camera??");
         }
      }

      /**
       * Brings the Monitor and then the overlay to the front, so the overlay stays above the
       * video; the whole step is skipped when already in monitor mode, so attachCamera is not
       * redone.
       */
      public void changeToMonitor() {
         if (this.displayMode != 1) {
            this.displayMode = 1;
            this.monitor.setVisibility(View.VISIBLE);
            this.snapshotImg.setVisibility(View.INVISIBLE);
            this.monitor.bringToFront();
            this.loadingLayout.bringToFront();
            this.attachCamera();
         }
      }

      /**
       * The mode switch happens once, but the image is set on every call; getSnapShot returns any
       * cached bitmap, so this may show an older frame or null.
       */
      public void changeToSnapshot() {
         if (this.displayMode != 0) {
            this.displayMode = 0;
            this.deattachCamera();
            this.monitor.setVisibility(View.INVISIBLE);
            this.snapshotImg.setVisibility(View.VISIBLE);
         }

         Bitmap bitmap = this.mCameraDevice.getSnapShot();
         this.snapshotImg.setImageBitmap(bitmap);
      }

      public void deattachCamera() {
         this.monitor.deattachCamera();
      }

      public CameraDevice getCameraDevice() {
         return this.mCameraDevice;
      }

      /**
       * Returns early after the first run; a click on the spinner starts a reconnect with refresh,
       * which stops and restarts the stream, only while spin.retryEnabled is set.
       */
      public void initViewStep2(final Context context) {
         if (this.initialised) {
            return;
         } else {
            this.snapshotImg.setBackgroundColor(-16777216);
            this.snapshotImg.setScaleType(ImageView.ScaleType.FIT_CENTER);
            this.monitor.bringToFront();
            this.loadingLayout.bringToFront();
            this.initialised = true;
            this.spin.setOnClickListener(new OnClickListener() {
               public void onClick(View view) {
                  // only a loading view that offers a retry reconnects the camera
                  if (!spin.retryEnabled) {
                     return;
                  }
                  Log.e("dean", "reconnect");
                  mCameraDevice.reconnectCamera(context, true);
               }
            });
            this.ShowBlackScreen();
         }
      }

      /**
       * Leaving the window detaches the Monitor from the camera and switches to the snapshot
       * image.
       */
      protected void onDetachedFromWindow() {
         super.onDetachedFromWindow();
         this.changeToSnapshot();
      }
   }

   /**
    * Defaults to empty name, uid and password with account admin; buildCameras(Context, String)
    * fills the public fields afterwards.
    */
   public CameraDevice(Context ctx) {
      this(ctx, "", "", "admin", "");
   }

   /**
    * Same as the five-argument form, with account admin.
    */
   public CameraDevice(Context ctx, String display, String uid, String password) {
      this(ctx, display, uid, "admin", password);
   }

   /**
    * Builds the MyCamera at once with these credentials; nothing connects until registerP2PCamera
    * or start runs.
    */
   public CameraDevice(Context context, String name, String uid, String account, String password) {
      this.snapshot = null;
      this.selectedChannel = 0;
      this.received = false;
      this.mRegisteredCameraViews = new ArrayList<CameraSensorView>();
      this.ctx = context;
      this.name = name;
      this.uid = uid;
      this.account = account;
      this.password = password;
      this.camera = new MyCamera(context, name, uid, account, password);
   }

   private void addCameraViewToTrack(CameraDevice.CameraSensorView cameraView) {
      this.mRegisteredCameraViews.add(cameraView);
   }

   /**
    * Reads a JSON array of objects with optional display, password and uid keys, and drops each
    * entry where any of the three is empty or absent; for example [{display:Door, uid:X,
    * password:p}, {uid:Y}] yields one device. A parse error stops the loop and returns the devices
    * collected so far.
    */
   public static ArrayList<CameraDevice> buildCameras(Context context, String cameraListJSON) {
      ArrayList<CameraDevice> cameraDevices = new ArrayList<CameraDevice>();
      try {
         JSONArray ja = new JSONArray(cameraListJSON);
         CameraDevice c = null;
         for (int i = 0; i < ja.length(); i++) {
            c = new CameraDevice(context);
            JSONObject o = ja.getJSONObject(i);
            if (o.has("display")) {
               c.name = o.getString("display");
            }
            if (o.has("password")) {
               c.password = o.getString("password");
            }
            if (o.has("uid")) {
               c.uid = o.getString("uid");
            }
            if (!c.uid.isEmpty() && !c.password.isEmpty() && !c.name.isEmpty()) {
               cameraDevices.add(c);
            }
         }
      } catch (JSONException jsone) {
         jsone.printStackTrace();
         return cameraDevices;
      }

      return cameraDevices;
   }

   /**
    * Converts each DTO to a device in the same order, with no filtering and account admin.
    */
   public static LinkedList<CameraDevice> buildCameras(Context context, LinkedList<CameraDeviceDTO> CamerasDTOList) {
      LinkedList<CameraDevice> newList = new LinkedList<CameraDevice>();
      Iterator<CameraDeviceDTO> it = CamerasDTOList.iterator();
      CameraDeviceDTO dto = null;
      while (it.hasNext()) {
         dto = (CameraDeviceDTO) it.next();
         newList.add(new CameraDevice(context, dto.display, dto.uid, dto.password));
      }
      return newList;
   }

   /**
    * Removes tracked views whose context is a different object from this one, so views of an older
    * screen stop getting frame and stop updates; views made earlier for the same context stay
    * tracked alongside the new one.
    */
   public CameraSensorView createCameraSensorView(Context context) {
      this.ctx = context;
      Iterator<CameraSensorView> it = this.mRegisteredCameraViews.iterator();
      while (it.hasNext()) {
         if (it.next().mContext != context) {
            it.remove();
         }
      }
      this.cameraSensorView = new CameraSensorView(context, this);
      this.addCameraViewToTrack(this.cameraSensorView);
      return this.cameraSensorView;
   }

   public MyCamera getCamera() {
      return this.camera;
   }

   /**
    * Always asks the camera for a fresh frame and caches a copy; if none comes back, it clears
    * received and returns the previous cached bitmap, which may be null.
    */
   public Bitmap getCurrentSnapShot() {
      if (this.camera == null) {
         return this.snapshot;
      }
      Bitmap newSnapshot = this.camera.Snapshot(this.selectedChannel);
      if (newSnapshot != null) {
         this.snapshot = Bitmap.createBitmap(newSnapshot);
      } else {
         this.received = false;
      }
      return this.snapshot;
   }

   public Handler getHandler() {
      return this.handler;
   }

   public int getSelectedChannel() {
      return this.selectedChannel;
   }

   /**
    * Lazy form of getCurrentSnapShot: it queries the camera only while nothing is cached, so a
    * cached bitmap is returned until getCurrentSnapShot replaces it.
    */
   public Bitmap getSnapShot() {
      if (this.camera != null) {
         if (this.snapshot == null) {
            Bitmap newSnapshot = this.camera.Snapshot(this.selectedChannel);
            if (newSnapshot != null) {
               this.snapshot = Bitmap.createBitmap(newSnapshot);
            } else {
               this.received = false;
            }
         }
      }
      return this.snapshot;
   }

   /**
    * Forwards only the selected channel's result; resultCode becomes Message.what, so Handler code
    * must tell it apart from the other what values this class sends.
    */
   public void receiveChannelInfo(Camera camera, int sessionChannel, int resultCode) {
      Log.e("dean", "receiveChannelInfo resultCode: " + resultCode);
      if ((this.handler != null) && (sessionChannel == this.selectedChannel)) {
         android.os.Bundle bundle = new android.os.Bundle();
         bundle.putInt("sessionChannel", sessionChannel);
         bundle.putString("uid", this.uid);
         Message message = this.handler.obtainMessage();
         message.what = resultCode;
         message.setData(bundle);
         this.handler.sendMessage(message);
      }
   }

   /**
    * Ignores null bitmaps and frames from a camera whose UID differs from this device's; the cast
    * assumes each Camera passed in is a MyCamera.
    */
   public void receiveFrameData(Camera camera, int sessionChannel, Bitmap bmp) {
      synchronized (CameraDevice.lockObj) {
         if ((bmp != null)
               && ((MyCamera) camera).getUID().equals(this.uid)) {
            this.mVideoWidth = bmp.getWidth();
            this.mVideoHeight = bmp.getHeight();
            if (this.handler != null) {
               Bundle bundle = new Bundle();
               bundle.putString("uid", this.uid);
               android.os.Message message = this.handler.obtainMessage();
               message.what = RECEIVE_FRAME_DATA;
               message.setData(bundle);
               this.handler.sendMessage(message);
            }
            try {
               // If ctx is not a MainActivity the cast throws, and the catch skips the overlay
               // update for this frame.
               Activity ctx = (MainActivity) this.ctx;
               ctx.runOnUiThread(new Runnable() {
                  public void run() {
                     for (CameraSensorView view : CameraDevice.this.mRegisteredCameraViews) {
                        view.HideBlackScreen();
                     }
                  }
               });
               // The first frame after a start sets received, which receiveFrameInfo then reports.
               if (!this.received) {
                  this.received = true;
                  ctx.runOnUiThread(new Runnable() {
                     public void run() {
                     }
                  });
               }
            } catch (Exception e) {
            }
         }
         return;

      }
   }

   public void receiveFrameDataForMediaCodec(Camera camera, int sessionChannel, byte[] frameData,
         int frameSize, int frameNumber, byte[] frameInfo, boolean keyFrame, int codecId) {
   }

   /**
    * Sends stream statistics for the selected channel only, adding the last frame size and the
    * received flag; Handler code must read these exact keys, including onlineNm.
    */
   public void receiveFrameInfo(Camera camera, int sessionChannel, long bitRate, int frameRate, int onlineNum,
         int frameCount, int impCnt) {
      if ((this.handler != null) && (sessionChannel == this.selectedChannel)) {
         Bundle bundle = new Bundle();
         bundle.putInt("avChannel", sessionChannel);
         bundle.putInt("frameRate", frameRate);
         bundle.putLong("bitRate", bitRate);
         bundle.putInt("onlineNm", onlineNum);
         bundle.putInt("frameCount", frameCount);
         bundle.putInt("mVideoWidth", this.mVideoWidth);
         bundle.putInt("mVideoHeight", this.mVideoHeight);
         bundle.putInt("incompleteFrameCount", impCnt);
         bundle.putString("uid", this.uid);
         bundle.putBoolean("receivedCompleteFrame", this.received);
         android.os.Message message = this.handler.obtainMessage();
         message.what = STS_CHANGE_CHANNEL_STREAMINFO;
         message.setData(bundle);
         this.handler.sendMessage(message);
      }
   }

   /**
    * Forwards every IO control reply on any channel, with ioCtrlType as Message.what and the raw
    * bytes left for Handler code to parse.
    */
   public void receiveIOCtrlData(Camera camera, int sessionChannel, int ioCtrlType, byte[] ctrlData) {
      if (this.handler != null) {
         Bundle bundle = new Bundle();
         bundle.putInt("sessionChannel", sessionChannel);
         bundle.putByteArray("data", ctrlData);
         bundle.putString("uid", this.uid);
         android.os.Message message = this.handler.obtainMessage();
         message.what = ioCtrlType;
         message.setData(bundle);
         this.handler.sendMessage(message);
      }
   }

   public void receiveSessionInfo(Camera camera, int resultCode) {
   }

   /**
    * With refresh false, the stream is only stopped and the views show the overlay; nothing
    * reconnects.
    */
   public void reconnectCamera(Context context) {
      this.reconnectCamera(context, false);
   }

   public void reconnectCamera(Context context, boolean refresh) {
      this.stopP2PCameraInThread(refresh);
   }

   /**
    * Registers the listener on every call, but connects, logs in with account and password and
    * sends the three IO control requests only when no session is connected.
    */
   public void registerP2PCamera() {
      this.camera.registerIOTCListener(this);
      if (!this.camera.isSessionConnected()) {
         this.camera.connect(this.uid);
         this.camera.start(0, this.account, this.password);
         this.camera.sendIOCtrl(0, 816,
               AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent());
         this.camera.sendIOCtrl(0, 808,
               AVIOCTRLDEFs.SMsgAVIoctrlGetSupportStreamReq.parseContent());
         this.camera.sendIOCtrl(0, 810,
               AVIOCTRLDEFs.SMsgAVIoctrlGetSupportStreamReq.parseContent());
         this.camera.LastAudioMode = 1;
      }
   }

   public void setHandler(Handler handler) {
      this.handler = handler;
   }

   /**
    * Sets the Handler before registering, so events from the new session are not dropped for lack
    * of one.
    */
   public void start(Handler handler) {
      setHandler(handler);
      registerP2PCamera();
      startP2PCameraInThread();
   }

   /**
    * startShow runs on a new thread so the caller is not blocked; received is cleared on the
    * calling thread straight away, possibly before that thread runs.
    */
   public void startP2PCameraInThread() {
      new Thread() {
         @Override
         public void run() {
            if (CameraDevice.this.camera != null) {
               CameraDevice.this.camera.startShow(
                     CameraDevice.this.selectedChannel, true, true);
            }
         }
      }.start();
      this.received = false;
   }

   public void stopP2PCameraInThread() {
      this.stopP2PCameraInThread(false);
   }

   /**
    * Unregisters the listener, stops the show on the selected channel and disconnects; with
    * refresh it registers and starts again. In both cases every tracked view then shows the
    * overlay, until frames hide it again.
    */
   public void stopP2PCameraInThread(boolean refresh) {
      if (this.camera != null) {
         this.camera.unregisterIOTCListener(this);
         this.camera.stopShow(this.selectedChannel);
         this.camera.disconnect();
      }
      if (refresh) {
         registerP2PCamera();
         startP2PCameraInThread();
      }

      for (CameraSensorView view : mRegisteredCameraViews) {
         view.ShowBlackScreen();
      }

   }
}
