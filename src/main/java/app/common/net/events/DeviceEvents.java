package app.common.net.events;

import android.graphics.Bitmap;

import alnenix.com.Main.Defined.WifiInfo;

import java.util.ArrayList;

/**
 * Callbacks for the gateway's replies about its devices.
 */
public class DeviceEvents {

    /**
     * What a camera's snapshot and media requests report: a snapshot taken without saving it
     * (done or failed), a downloaded picture (null when none came), the SD card's file list or
     * path, the camera's information text and the Wi-Fi networks it sees.
     */
    public interface SnapshotCallback {
        void onGetSSidListSuccess(ArrayList<WifiInfo> wifiList);

        void onGetListSuccess(ArrayList<String> list);

        void onGetInfoSuccess(String info);

        void onUseSdCard();

        void onLoadPathFail();

        void onJpgDownLoadSuccess(Bitmap bitmap);

        void onSceneNoSaveFail();

        void onSceneNoSaveDone();
    }
}
