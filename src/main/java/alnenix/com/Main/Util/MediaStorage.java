package alnenix.com.Main.Util;

import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MediaStorage {

    /**
     * Creates and returns the application sub directory.
     */
    public static File getAppDirectory() {

        // Returns null when external storage is not mounted.
        File appDir = null;
        if (isStorageMounted()) {
            appDir = new File(
                    Environment.getExternalStorageDirectory(),
                    "HomeAutomation");
            if (!appDir.exists())
                appDir.mkdirs();
        }

        return appDir;
    }

    public static String newVideoFilePath() {
        // Names have minute resolution; a name already taken gets "_2", "_3", ... so each
        // recording gets its own path. When storage is not mounted the directory is null and the
        // path begins with "null/".
        String timeStamp = new SimpleDateFormat("yyyy_MM_dd_HHmm").format(new Date());
        String path = getVideoDirectory() + "/" + timeStamp;
        String file = path + ".mp4";
        for (int n = 2; new File(file).exists(); n++) {
            file = path + "_" + n + ".mp4";
        }
        return file;
    }

    private static File getVideoDirectory() {

        File appDir = null;
        if (isStorageMounted()) {
            appDir = new File(getAppDirectory(), "Video");
            if (!appDir.exists())
                appDir.mkdirs();
        }

        return appDir;
    }

    /**
     * Checks whether the external storage is available.
     */
    private static boolean isStorageMounted() {
        String externalStorageState = Environment.getExternalStorageState();

        return externalStorageState.equals(Environment.MEDIA_MOUNTED);
    }
}
