/*
 * Camera sensor detail screen that fetches still images from the gateway over HTTP, shows them
 * scaled to the layout's width, and lists stored snapshots in a grid. onCreateView binds the
 * views, and onActivityCreated then sizes them, builds the two SnapshotCallback objects, asks for
 * device info and sets up status and icons. While the fragment is resumed, local broadcasts with
 * an int "cmd" extra drive image reloads, resizing, the play-frame loop and the LAN search. The
 * callbacks and the receiver share useSdCard, which picks the image path, as well as playFrameOn,
 * historyList, and imageWidth and imageHeight, which resizeImage reads.
 */
package app.sensor.detail;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.gateway.DeviceCommands;
import app.macro.ImageViewerDialog;
import com.IN.me.home.automation2015.R;
import alnenix.com.Main.Defined.Event;
import alnenix.com.Main.Defined.Global_Value;
import alnenix.com.Main.Defined.WifiInfo;
import alnenix.com.Main.Util.ViewUtil;
import alnenix.com.Main.view.DialogHelper;

import java.util.ArrayList;
import java.util.Collections;

public class OnvifFragment extends SensorDetailFragment {
    /**
     * Action for the IntentFilter registered in onResume, so only local broadcasts with this
     * action reach the receiver below.
     */
    static public String ACTION_ONVIF = "OnvifFragment";
    ImageView snapshotImage,playFrameImage,image,settingButton, historyButton;
    TextView statusText6, historyText;
    LinearLayout snapshotButton,playFrameButton,imageLayout,historyLayout,historyLayout1,historyDetail;
    /**
     * callback receives results of loadLatestImage, device info, SD listing, settings and LAN
     * search requests; downloadCallback receives only takeSnapshot results, which go to the main
     * image.
     */
    SnapshotCallback callback,downloadCallback;
    /**
     * Pixel size of the last bitmap delivered to downloadCallback; both stay 0 until one arrives,
     * and resizeImage divides by imageWidth. useSdCard is switched by the callbacks and selects
     * the URL used by loadLatestImage.
     */
    public int imageWidth = 0;
    public int imageHeight = 0;    public Boolean useSdCard = false;
/**
 * onPause clears every pending message and callback on this handler.
 */
Handler handler = new Handler();
    /**
     * Created for command 263 and dismissed when the SSID list arrives.
     */
    private ProgressDialog progressDialog;
    /**
     * When Global_Value.forBluguard is false, only the settings icon is tinted black and the
     * method returns before any layout change.
     */
    private void setupImageLayout() {
        if(!Global_Value.forBluguard){
            settingButton.setColorFilter(getResources().getColor(R.color.colorBlack));
            return;
        }
        snapshotImage.setImageResource(R.drawable.ic_ipcam_photo);
        LinearLayout.LayoutParams vlp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        // The 15dp value goes through dpToPx, scaleDp and screenScale, is divided by 3 and
        // truncated to int, and is then used for all four margins.
        int margin10dp = (int)(ViewUtil.scaleDp(getActivity(),(int) ViewUtil.dpToPx(15.0f,getActivity()))* ViewUtil.screenScale(getActivity())/3.0f);
        vlp.setMargins(margin10dp, margin10dp, margin10dp, margin10dp);
        snapshotImage.setLayoutParams(vlp);
        // Reads the params back from the view only to log the applied top margin.
        ViewGroup.MarginLayoutParams viewParams = (ViewGroup.MarginLayoutParams)snapshotImage.getLayoutParams();
        Log.e("rowan", "vlp.topMargin: "+viewParams.topMargin);
    }
    /**
     * Needs callback to be set, so it runs after setupListeners3; callback's onGetInfoSuccess is
     * the handler that shows a returned string in a dialog.
     */
    private void fetchDeviceInfo() {
        DeviceCommands.requestDeviceInfo(callback);
    }

    /**
     * The name check is exact and case-sensitive, so any other onvifName hides the settings
     * button, and a null onvifName would throw.
     */
    private void setupStatus() {
        if (!getCurrentSensor().getChannel().onvifName.equals("RT-IPC")) {
            settingButton.setVisibility(View.GONE);
        }
        statusText6.setText(getCurrentSensor().getDevice().url.replace("http://", ""));
    }

    /**
     * Makes imageView expand and collapse detail, with btn highlighted while it is open; the state
     * lives in a one-element array because the anonymous listener can only capture final locals,
     * and it starts at 0 (collapsed) whatever detail's initial visibility.
     */
    private void bindToggle(ImageView imageView, final LinearLayout detail, final LinearLayout btn) {
        final int[] visibility = {0};
        final Animation a2 = AnimationUtils.loadAnimation(getActivity(), R.anim.scale2);
        final Animation a1 = AnimationUtils.loadAnimation(getActivity(), R.anim.scale);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation.AnimationListener l;
                // Collapsing clears the highlight at once but hides detail only when a1 ends, so
                // the scale animation stays visible while it plays.
                if (visibility[0] == 1) {
                    visibility[0] = 0;
                    detail.startAnimation(a1);
                    btn.setBackgroundResource(R.drawable.bg_none);
                    l = new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            detail.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    };
                    a1.setAnimationListener(l);
                } else {
                    // Expanding sets detail to INVISIBLE so it takes its layout space during a2,
                    // and it becomes VISIBLE with the highlight only in onAnimationEnd.
                    visibility[0] = 1;
                    detail.setVisibility(View.INVISIBLE);
                    detail.startAnimation(a2);
                    l = new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            detail.setVisibility(View.VISIBLE);
                            btn.setBackgroundResource(R.drawable.bg_item_w);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    };

                    a2.setAnimationListener(l);
                }
                // The arrow icon follows the state just set: g_listr when collapsed, g_listd when
                // expanded.
                imageView.setImageResource(visibility[0] == 0 ? R.drawable.g_listr : R.drawable.g_listd);

            }
        });
    }

    /**
     * Scales spacing, padding, icon and text sizes through ViewUtil; historyDetail gets four base
     * units of spacing where the buttons get one.
     */
    private void layoutViews() {
        ViewUtil.applyIconSize(getActivity(), sensorIcon);
        ViewUtil.setSpacing(snapshotButton, ViewUtil.baseUnit);
        ViewUtil.setSpacing(playFrameButton, ViewUtil.baseUnit);
        ViewUtil.setSpacing(historyLayout1, ViewUtil.baseUnit);
        ViewUtil.setSpacing(historyDetail, ViewUtil.baseUnit * 4);
        ViewUtil.applyPadding(getActivity(), snapshotButton);
        ViewUtil.applyPadding(getActivity(), playFrameButton);
        ViewUtil.applyImageSize(getActivity(), snapshotImage);
        ViewUtil.applyImageSize(getActivity(), playFrameImage);
        ViewUtil.applyImageSize(getActivity(), image);
        // imageLayout starts as MATCH_PARENT with 2dp margins; resizeImage later replaces its
        // height to match the image's aspect ratio.
        LinearLayout.LayoutParams vlp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        int margin2dp = ViewUtil.scaleDp(getActivity(),2);
        vlp.setMargins(margin2dp, margin2dp, margin2dp, margin2dp);
        imageLayout.setLayoutParams(vlp);
        ViewUtil.styleText(getActivity(), historyText);
        ViewUtil.applyPadding(getActivity(), historyLayout);
        ViewUtil.applyPadding(getActivity(), historyButton);
        ViewUtil.applyPadding(getActivity(), settingButton);
    }

    public void takeSnapshot() {
        String url = "http://" + DeviceCommands.hostAddress + "/media/snapshot_" + String.valueOf(getCurrentSensor().getDevice().uid) + ".jpg";
        DeviceCommands.fetchImage(downloadCallback, url);
    }

    public void loadLatestImage() {
        String path;
        if (useSdCard) {
            path = "http://" + DeviceCommands.hostAddress + "/media/mmcblk0p1/DICM/" + String.valueOf(getCurrentSensor().getDevice().uid) + "/snapshot.jpg";
        } else {
            path = "http://" + DeviceCommands.hostAddress + "/media/snapshot_" + String.valueOf(getCurrentSensor().getDevice().uid) + ".jpg";
        }
        DeviceCommands.fetchImage(callback, path);
    }

    GridView gridView;
    /**
     * Replaced wholesale by onGetListSuccess in either callback; each entry is a file name parsed
     * by HistoryAdapter.getView.
     */
    ArrayList<String> historyList = new ArrayList<>();

    /**
     * One interface serves every DeviceCommands request; each implementation overrides all eight
     * methods and leaves empty the events its request does not use.
     */
    public interface SnapshotCallback {
        void onUseSdCard();

        void onGetListSuccess(ArrayList<String> list);

        void onLoadPathFail();

        void onGetSSidListSuccess(ArrayList<WifiInfo> list);

        void onGetInfoSuccess(String info);

        void onJpgDownLoadSuccess(Bitmap b);

        void onSceneNoSaveDone();

        void onSceneNoSaveFail();

    }

    /**
     * Both the constructor and setItems reverse the given list in place before keeping it, so the
     * caller's list, here historyList, changes order too.
     */
    private class HistoryAdapter extends BaseAdapter {
        ArrayList<String> items;

        HistoryAdapter(ArrayList<String> items) {
            Collections.reverse(items);
            this.items = items;
        }

        void setItems(ArrayList<String> s) {
            Collections.reverse(s);
            this.items = s;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns null for every position; getView reads items directly instead.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint({"ViewHolder", "InflateParams"})
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final String fileName = items.get(position);
            // Each name must be a number followed by ".jpg", for example "1500.jpg" becomes 1500
            // for Event.getDate; a name that is not numeric once ".jpg" is removed makes parseLong
            // throw NumberFormatException.
            String s = Event.getDate(Long.parseLong(fileName.replace(".jpg", "")));
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.item_onvif_history, parent, false);
            LinearLayout background = (LinearLayout) view.findViewById(R.id.background);
            TextView name = (TextView) view.findViewById(R.id.name);
            ViewUtil.styleView(getActivity(), background);
            ViewUtil.styleText(getActivity(), name);
            name.setText(s);
            // Tapping the label downloads that file from the SD path and opens it in a dialog.
            name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPhoto(fileName);
                }
            });
            return view;
        }
    }

    HistoryAdapter historyAdapter;

    /**
     * Shows the history panel and reuses the adapter if one exists, so the first call attaches it
     * to the grid and later calls only swap the list.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void showHistory() {
        historyLayout.setVisibility(View.VISIBLE);
        if (historyAdapter != null) {
            historyAdapter.setItems(historyList);
        } else {
            historyAdapter = new HistoryAdapter(historyList);
            gridView.setAdapter(historyAdapter);
        }
        // Clears any earlier disallow request up the grid's parent chain before the touch listener
        // takes over.
        gridView.requestDisallowInterceptTouchEvent(false);
        gridView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // Disallow ScrollView to intercept touch events.
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        break;

                    case MotionEvent.ACTION_UP:
                        // Allow ScrollView to intercept touch events.
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }

                // Returning false leaves the event to the grid itself, so its own scrolling and
                // clicks still work.
                return false;
            }
        });
    }

    /**
     * Must run after onCreateView has bound the views and before any request that reports to
     * callback or downloadCallback, as onActivityCreated orders it.
     */
    public void setupListeners3() {
        callback = new SnapshotCallback() {
            @Override
            public void onUseSdCard() {
                // Switches to SD mode, fetches the plain snapshot through downloadCallback and
                // asks for the SD listing, which arrives in onGetListSuccess.
                useSdCard = true;
                takeSnapshot();
                DeviceCommands.fetchSdSnapshot(getCurrentSensor().getDevice().uid, callback);
            }

            @Override
            public void onLoadPathFail() {
                // Drops SD mode and retries with the non-SD snapshot.
                useSdCard = false;
                takeSnapshot();
            }

            @Override
            public void onJpgDownLoadSuccess(final Bitmap b) {
                // The activity is read once, so a fragment detached in the meantime just skips the
                // toast; the views are built inside runOnUiThread because they must be created on
                // the UI thread.
                final Activity activity = getActivity();
                if (activity != null) activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LinearLayout llRoot = new LinearLayout(activity);
                        LinearLayout.LayoutParams vlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                        llRoot.setLayoutParams(vlp);
                        ImageView iv = new ImageView(activity);
                        llRoot.addView(iv);
                        iv.setImageBitmap(b);
                        Toast toast = new Toast(activity);
                        toast.setDuration(Toast.LENGTH_SHORT);
                        toast.setView(llRoot);
                        toast.show();
                    }
                });
                // In SD mode each delivered image also refreshes the SD listing, so the history
                // grid follows new files.
                if (useSdCard) {
                    DeviceCommands.fetchSdSnapshot(getCurrentSensor().getDevice().uid, callback);
                }
            }

            @Override
            public void onGetInfoSuccess(final String ver) {
                // A detached fragment has no activity, so the info dialog is skipped.
                if (getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogHelper.showInfo(getActivity(), ver);
                    }
                });
            }

            @Override
            public void onSceneNoSaveDone() {
                // Loads with the current useSdCard value and reports back to this same callback.
                loadLatestImage();
            }

            @Override
            public void onSceneNoSaveFail() {

            }

            @Override
            public void onGetSSidListSuccess(final ArrayList<WifiInfo> wifis) {
                if (getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Closes the progress dialog opened for command 263 before the Wi-Fi list
                        // is shown.
                        if (progressDialog != null && progressDialog.isShowing())
                            progressDialog.dismiss();
                        DialogHelper.showWifiList(getActivity(), wifis, getCurrentSensor().getDevice().ip);
                    }
                });

            }

            @Override
            public void onGetListSuccess(ArrayList<String> list) {
                // The list is stored before the activity check, so it is kept even when the grid
                // cannot be refreshed now.
                historyList = list;
                if (getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showHistory();
                    }
                });
            }
        };

        downloadCallback = new SnapshotCallback() {
            @Override
            public void onUseSdCard() {

            }

            @Override
            public void onLoadPathFail() {
                // Only a failure in SD mode falls back: the flag is cleared and loadLatestImage
                // retries the non-SD URL through callback; otherwise the failure is ignored.
                if (useSdCard) {
                    useSdCard = false;
                    loadLatestImage();
                }
            }

            @Override
            public void onJpgDownLoadSuccess(final Bitmap b) {
                // The size is stored on the calling thread and again on the UI thread, where
                // resizeImage later reads it.
                imageWidth = b.getWidth();
                imageHeight = b.getHeight();
                if (getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        imageWidth = b.getWidth();
                        imageHeight = b.getHeight();
                        // runOnUiThread runs the action at once when already on the UI thread, so
                        // this inner post runs inline.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                image.setImageBitmap(b);
                                resizeImage();
                            }
                        });
                    }
                });
            }

            @Override
            public void onGetInfoSuccess(String ver) {

            }

            @Override
            public void onSceneNoSaveDone() {
                // Switches to SD mode and loads the image from the SD path through callback.
                useSdCard = true;
                loadLatestImage();
            }

            @Override
            public void onSceneNoSaveFail() {

            }

            @Override
            public void onGetSSidListSuccess(ArrayList<WifiInfo> s) {

            }

            @Override
            public void onGetListSuccess(ArrayList<String> list) {
                historyList = list;
                if (getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showHistory();
                    }
                });
            }
        };

        snapshotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only sends the snapshot command; reloading is left to broadcasts such as command
                // 245, which calls loadLatestImage.
                DeviceCommands.snapshot(getActivity(), getCurrentSensor().getDevice().uid);
            }
        });
        playFrameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only turning the mode on sends playFrame; turning it off just clears the flag,
                // which ends the loop at command 255.
                playFrameOn = !playFrameOn;
                playFrameButton.setSelected(playFrameOn);
                if (playFrameOn) {
                    DeviceCommands.playFrame(getActivity(), getCurrentSensor().getDevice().uid);
                }
            }
        });

        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Requests settings from the device's IP; results come back through callback.
                DeviceCommands.loadSettings(getCurrentSensor().getDevice().ip, callback);
            }
        });
        // The history arrow expands and collapses historyDetail and highlights historyLayout while
        // it is open.
        bindToggle(historyButton, historyDetail, historyLayout);
    }

    /**
     * Height is the layout width times the image's height/width ratio: a 640x480 image in a 1080
     * px wide layout gives 0.75 * 1080 = 810. Before any download both sizes are 0, 0/0.0f is NaN
     * and the int cast yields 0; getWidth is also 0 before the first layout pass.
     */
    public void resizeImage() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LinearLayout.LayoutParams vlp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                int margin2dp = ViewUtil.scaleDp(getActivity(),2);
                vlp.setMargins(margin2dp, margin2dp, margin2dp, margin2dp);
                float ratio = imageHeight / (imageWidth * 1.0f);
                vlp.height = (int) (imageLayout.getWidth() * ratio);
                imageLayout.setLayoutParams(vlp);
            }
        });
    }

    /**
     * Files come from the device's SD folder; the bitmap is stored in the static
     * Global_Value.currentBitmap, then an ImageViewerDialog is shown with an empty tag.
     */
    public void showPhoto(String fileName) {
        String photoUrl = "http://" + DeviceCommands.hostAddress + "/media/mmcblk0p1/DICM/" + String.valueOf(getCurrentSensor().getDevice().uid) + "/" + fileName;
        DeviceCommands.fetchImage(new SnapshotCallback() {
            @Override
            public void onUseSdCard() {

            }

            @Override
            public void onLoadPathFail() {

            }

            @Override
            public void onJpgDownLoadSuccess(final Bitmap bitmap) {
                if (getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Global_Value.currentBitmap = bitmap;
                        ImageViewerDialog dialog = new ImageViewerDialog();
                        dialog.show(getFragmentManager(), "");
                    }
                });

            }

            @Override
            public void onGetInfoSuccess(String ver) {

            }

            @Override
            public void onSceneNoSaveDone() {

            }

            @Override
            public void onGetSSidListSuccess(ArrayList<WifiInfo> s) {

            }

            @Override
            public void onGetListSuccess(ArrayList<String> list) {

            }

            @Override
            public void onSceneNoSaveFail() {

            }
        }, photoUrl);
    }

/**
 * Order matters: views are sized, then the callbacks exist before fetchDeviceInfo passes callback
 * to DeviceCommands.
 */
@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        sensorIcon.setImageResource(R.drawable.g_camera);
        layoutViews();
        setupListeners3();
        fetchDeviceInfo();
        setupStatus();
        setupImageLayout();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.sensor_fragment_onvif, container, false);
        snapshotButton = (LinearLayout) view.findViewById(R.id.btn_snapshot);
        playFrameButton = (LinearLayout) view.findViewById(R.id.btn_play_frame);
        imageLayout = (LinearLayout) view.findViewById(R.id.img_layout);
        historyLayout = (LinearLayout) view.findViewById(R.id.history_layout);
        historyLayout1 = (LinearLayout) view.findViewById(R.id.history_layout1);
        historyDetail = (LinearLayout) view.findViewById(R.id.history_detail);
        snapshotImage = (ImageView) view.findViewById(R.id.img_snapshot);
        playFrameImage = (ImageView) view.findViewById(R.id.img_play_frame);
        settingButton = (ImageView) view.findViewById(R.id.btn_setting);
        image = (ImageView) view.findViewById(R.id.img);
        historyButton = (ImageView) view.findViewById(R.id.btn_history);
        historyText = (TextView) view.findViewById(R.id.text_history);
        statusText6 = (TextView) view.findViewById(R.id.status);
        gridView = (GridView) view.findViewById(R.id.grid);
        ScrollView scrollView = (ScrollView) view.findViewById(com.zenvivio.libm2m.R.id.scrollView);
        return view;
    }

    @Override
    public void onPause() {
        // Pairs with the registration in onResume, so broadcasts sent while paused are dropped.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        if(handler!=null)
            handler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter f = new IntentFilter(ACTION_ONVIF);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, f);
    }
    boolean playFrameOn = false;
    /**
     * A missing "cmd" extra reads as 0 and falls to the default branch.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int type = intent.getIntExtra("cmd", 0);
            switch (type) {
                // Clears play-frame mode and the button's selected state.
                case 258: {
                    playFrameOn = false;
                    playFrameButton.setSelected(playFrameOn);
                }
                break;
                case 245: {
                    loadLatestImage();
                }
                break;
                case 78: {
                    // Resizes after 300 ms on a new Handler, so onPause's clearing of the handler
                    // field does not cancel it.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            resizeImage();
                        }
                    }, 300);

                }
                break;
                case 255:
                    // While play-frame mode is on, each 255 fetches a snapshot and, after the 250
                    // ms timer finishes, requests the next frame; the loop stops once the button
                    // or command 258 clears playFrameOn.
                    if (playFrameOn) {
                        takeSnapshot();
                        new CountDownTimer(250, 100) {
                            @Override
                            public void onTick(long millisUntilFinished) {

                            }

                            @Override
                            public void onFinish() {
                                DeviceCommands.playFrame(getActivity(), getCurrentSensor().getDevice().uid);

                            }
                        }.start();
                    }
                    break;
                case 263:
                    // Shows a cancelable progress dialog for the LAN search, which
                    // onGetSSidListSuccess dismisses before listing the networks.
                    progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.string_message_lan_searching), false, true);
                    DeviceCommands.searchLan(getCurrentSensor().getDevice().ip, callback);
                    break;
                default:
                    break;
            }
        }
    };

}
