package app.sensor.detail;

import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.IN.me.home.automation2015.R;

import alnenix.com.Main.Defined.Global_Value;
import alnenix.com.Main.Defined.RTSPCameraDevice;

/**
 * The RTSP camera dialog, opened by the devices page's RTSP tile with args "position" (the
 * camera's index in Global_Value.sRTSPCameraDevices) and "title" (its name): the name above the
 * camera's stream, which plays while the dialog is open. Cmd 78 on ACTION_MISC (the phone turned)
 * fits the stream to the screen again.
 */
public class ActionKeysMisc extends DialogFragment {
    /**
     * Local broadcast action for this screen. The receiver reads its int extra "cmd".
     */
    public static String ACTION_MISC = "ActionKeysMisc";
    private RTSPCameraDevice.RTSPCameraView cameraView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_camera_rtsp, container, false);
        ((TextView) view.findViewById(R.id.text_title)).setText(getArguments().getString("title"));
        RTSPCameraDevice camera = Global_Value.sRTSPCameraDevices.get(getArguments().getInt("position"));
        cameraView = camera.createRTSPCameraView(getActivity());
        ((FrameLayout) view.findViewById(R.id.camera_layout)).addView(cameraView);
        fitStream();
        cameraView.startPlay();
        return view;
    }

    /** The stream takes the screen's shorter side as its width, at 16:9. */
    private void fitStream() {
        int width = Math.min(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
        cameraView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, width * 9 / 16));
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, new IntentFilter(ACTION_MISC));
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        cameraView.stopPlay();
        super.onDestroyView();
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getIntExtra("cmd", 0) == 78) {
                fitStream();
            }
        }
    };
}
