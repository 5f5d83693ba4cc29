/*
 * Stand-in for the image chooser library's ImageChooserManager (the library is not served). Type
 * 291 (pick a picture) or 294 (take one with the camera) is also the request code: choose()
 * starts the system's picker (ACTION_GET_CONTENT for image/*) or camera (ACTION_IMAGE_CAPTURE)
 * for a result; the activity hands the result to submit(requestCode, data), which copies the
 * picked content (or the camera's picture) to a file in the app's files dir, on a worker thread,
 * and tells the listener its path, or the reason it failed.
 */
package com.kbeanie.imagechooser.api;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageChooserManager {

    public static final int PICK_PICTURE = 291;
    public static final int CAPTURE_PICTURE = 294;

    private final Activity activity;
    private final int type;
    private ImageChooserListener listener;

    public ImageChooserManager(Activity activity, int type) {
        this.activity = activity;
        this.type = type;
    }

    public void setImageChooserListener(ImageChooserListener listener) {
        this.listener = listener;
    }

    public void choose() {
        Intent intent;
        if (type == CAPTURE_PICTURE) {
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        } else {
            intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        }
        activity.startActivityForResult(intent, type);
    }

    public void submit(int requestCode, final Intent data) {
        if (requestCode != type) {
            return;
        }
        new Thread(new Runnable() {
            public void run() {
                try {
                    File file = copy(data);
                    listener.onImageChosen(new ChosenImage(file.getAbsolutePath()));
                } catch (IOException | RuntimeException e) {
                    listener.onError(String.valueOf(e.getMessage()));
                }
            }
        }, "image-chooser").start();
    }

    /** The picked content's bytes, or the camera's picture (its "data" bitmap) as a JPEG. */
    private File copy(Intent data) throws IOException {
        Uri uri = data == null ? null : data.getData();
        Bitmap bitmap = data == null || data.getExtras() == null ? null : (Bitmap) data.getExtras().get("data");
        if (uri == null && bitmap == null) {
            throw new IOException("no picture in the result");
        }
        File dir = new File(activity.getFilesDir(), "imagechooser");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("can't make " + dir);
        }
        File file = new File(dir, "image_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            if (uri == null) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                return file;
            }
            try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
                if (in == null) {
                    throw new IOException("can't read " + uri);
                }
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
        }
        return file;
    }
}
