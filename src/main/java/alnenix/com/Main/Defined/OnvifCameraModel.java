/*
 * Polls on its Handler every 250 ms to check whether this camera's position is the scene's current
 * camera and whether that camera is showing. When it becomes current, it asks the gateway for a
 * snapshot. The callback then loops: on "done" it downloads the JPEG from the server and requests
 * again 250 ms later, and on "fail" it hides the view and retries after 250 ms. Each bitmap is set
 * on monitor_view on the UI thread. The started flag is shared by the poller and the timers, and
 * it ends the loop once the camera stops being current.
 */
package alnenix.com.Main.Defined;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import app.gateway.DeviceCommands;
import app.sensor.detail.OnvifFragment.SnapshotCallback;

import java.util.ArrayList;

public class OnvifCameraModel {
    public Sensor sensor;
    public Handler handler = new Handler();
    public int mPosition = 0;
    private boolean started = false;

    public ImageView monitor_view;

    public SnapshotCallback listener;

    /**
     * The context is not kept. The no-arg Handler field binds to the Looper of the thread that
     * builds this object, and the poll loop runs there.
     */
    public OnvifCameraModel(final Context context, Sensor sensor) {
        this.sensor = sensor;
    }

    private void getOnvifCurrentFrame()
    {
        String onvifSnapshotUrl = "http://" + DeviceCommands.serverAddress + "/media/snapshot_" + sensor.getDevice().uid + ".jpg";
        DeviceCommands.downloadSnapshot(listener, onvifSnapshotUrl);
    }

    public void onvifSnapshotStart(final Context context) {

        // Every call replaces the listener, so the callbacks and timers below reach only the most
        // recent one.
        listener = new SnapshotCallback() {

            @Override
            public void onGetSSidListSuccess(ArrayList<WifiInfo> wifiList) {
            }

            @Override
            public void onGetListSuccess(ArrayList<String> Command) {
            }

            @Override
            public void onGetInfoSuccess(String str) {
            }

            @Override
            public void onUseSdCard() {
            }

            @Override
            public void onLoadPathFail() {
            }

            @Override
            public void onJpgDownLoadSuccess(final Bitmap bitmap) {
                // The context must be an Activity, because every UI update here casts it.
                if (monitor_view != null) {
                    ((Activity) context).runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // A null bitmap is ignored, and the view keeps its last image.
                            if (bitmap != null) {
                                monitor_view.setVisibility(View.VISIBLE);
                                monitor_view.setImageBitmap(bitmap);
                            }
                        }
                    });
                }

            }

            @Override
            public void onSceneNoSaveFail() {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The view stays hidden until the next successful download makes it
                        // visible again.
                        monitor_view.setVisibility(View.INVISIBLE);

                        // retry the snapshot request shortly
                        new CountDownTimer(250, 100) {
                            // The retry fires only while started is true, so the chain stops once
                            // the poller clears the flag.
                            public void onFinish() {
                                if (started) {
                                    DeviceCommands.startSnapshot(sensor.getDevice().uid, listener);
                                }
                            }

                            public void onTick(long millisUntilFinished) {
                            }

                        }.start();
                    }
                });

            }

            @Override
            public void onSceneNoSaveDone() {
                // The frame is fetched first, and only then is the next snapshot request
                // scheduled.
                getOnvifCurrentFrame(); // don't save snapshot, just show the frame from server

                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // The timer is created inside runOnUiThread because a CountDownTimer needs
                        // a Looper thread to deliver onFinish.
                        new CountDownTimer(250, 100) {
                            public void onFinish() {
                                if (started) {
                                    DeviceCommands.startSnapshot(sensor.getDevice().uid, listener);
                                }

                            }

                            public void onTick(long millisUntilFinished) {
                            }

                        }.start();
                    }
                });

            }
        };

        // Earlier poll runnables are cleared so that repeated calls to onvifSnapshotStart don't
        // stack several 250 ms loops.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (mPosition == Global_Value.currentSceneCameraPosition && Global_Value.sceneCameraShowing) {
                    // Only the first tick after activation sends a request. The requests after
                    // that come from the callback's timer chain.
                    if (!started) {
                        started = true;
                        // start onvif get picture request
                        DeviceCommands.startSnapshot(sensor.getDevice().uid, listener);
                    }
                } else {
                    // Clearing started stops the pending retries and lets the next activation send
                    // a fresh request.
                    started = false;
                }
                // The runnable reposts itself forever, and only removeCallbacksAndMessages stops
                // it.
                handler.postDelayed(this, 250);
            }
        });

    }

    /**
     * The poll compares this value with Global_Value.currentSceneCameraPosition on every tick.
     */
    public void setPosition(int aPosition) {
        mPosition = aPosition;
    }
}
