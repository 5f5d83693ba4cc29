package app.sensor.detail;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.IN.me.home.automation2015.R;
import com.tutk.avioctrldefine.AVIOCTRLDEFs;

import alnenix.com.Main.Defined.CameraDevice;
import alnenix.com.Main.Defined.Global_Value;
import app.macro.DeviceFragment;

/**
 * The full view of one TUTK camera, added over the main screen by its opener (the devices page's
 * camera tile, the main page's wizard camera) with args "position" (the camera's index in
 * Global_Value.sCameraDevices) and "title" (its name). It shows the camera's live picture under a
 * bar with Back, which closes it, and the name. While it is the pending detail
 * (DeviceFragment.pendingDetailFragment), MainActivity hands it the volume keys: controlPtz tilts
 * the camera up or down. Cmd 78 on ACTION_CAMERA (the phone turned) fits the picture again.
 */
public class CameraFragment extends Fragment {
    /**
     * Local broadcast action for this screen. The receiver reads its int extra "cmd".
     */
    public static String ACTION_CAMERA = "CameraFragment";
    /** IOTYPE_USER_IPCAM_PTZ_COMMAND, the SDK's pan/tilt IO control, and the speed sent with it. */
    private static final int PTZ_COMMAND = 0x1001;
    private static final int PTZ_SPEED = 8;
    private CameraDevice cameraDevice;
    private CameraDevice.CameraSensorView cameraView;
    private LinearLayout titleBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_camera, container, false);
        titleBar = (LinearLayout) view.findViewById(R.id.title_bar);
        ((TextView) view.findViewById(R.id.text_title)).setText(getArguments().getString("title"));
        view.findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
        cameraDevice = Global_Value.sCameraDevices.get(getArguments().getInt("position"));
        cameraView = cameraDevice.createCameraSensorView(getActivity());
        ((FrameLayout) view.findViewById(R.id.camera_layout)).addView(cameraView);
        // The tile may have started the camera already; then this only shows it.
        cameraDevice.start(null);
        cameraView.changeToMonitor();
        fitPicture();
        return view;
    }

    /**
     * In landscape the picture fills the screen and the bar hides; in portrait it takes the
     * screen's width at 16:9 below the bar.
     */
    private void fitPicture() {
        int width = getResources().getDisplayMetrics().widthPixels;
        titleBar.setVisibility(Global_Value.landScapeMode ? View.GONE : View.VISIBLE);
        cameraView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                Global_Value.landScapeMode ? FrameLayout.LayoutParams.MATCH_PARENT : width * 9 / 16));
    }

    /**
     * A volume key moves the camera one step: up tilts it up, down tilts it down (the SDK's
     * pan/tilt command on the camera's channel); other keys do nothing.
     */
    public void controlPtz(int keyCode) {
        int control = keyCode == KeyEvent.KEYCODE_VOLUME_UP ? AVIOCTRLDEFs.AVIOCTRL_PTZ_UP
                : keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ? AVIOCTRLDEFs.AVIOCTRL_PTZ_DOWN : 0;
        if (control == 0 || cameraDevice == null) {
            return;
        }
        int channel = cameraDevice.getSelectedChannel();
        cameraDevice.getCamera().sendIOCtrl(channel, PTZ_COMMAND, AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent(
                (byte) control, (byte) PTZ_SPEED, (byte) 0, (byte) 0, (byte) 0, (byte) channel));
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, new IntentFilter(ACTION_CAMERA));
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        super.onPause();
    }

    /** Closed: the volume keys go back to the system. */
    @Override
    public void onDestroy() {
        if (DeviceFragment.pendingDetailFragment == this) {
            DeviceFragment.pendingDetailFragment = null;
        }
        super.onDestroy();
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getIntExtra("cmd", 0) == 78) {
                fitPicture();
            }
        }
    };
}
