/*
 * Checks two utilities under Robolectric. The media storage helper must create the app directory
 * and a Video subfolder, and build a recording path with a fixed digit pattern. The flip animation
 * must hide the front view and show the back one past its midpoint, then do the reverse after
 * swapViews and reset.
 */
package alnenix.com.Main.Util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;
import android.view.View;
import android.view.animation.Transformation;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** MediaStorage's folders and recording names; FlipAnimation's front/back swap. */
@RunWith(RobolectricTestRunner.class)
public class MediaAndAnimationTest {

    @Test
    public void mediaStorageMakesTheAppFoldersAndNamesARecording() {
        // Marks external storage as mounted before any folder is requested, so the helper sees
        // usable storage in the test environment.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = MediaStorage.getAppDirectory();
        assertTrue(dir.isDirectory());
        assertEquals("HomeAutomation", dir.getName());
        String path = MediaStorage.newVideoFilePath();
        // The file name must be four digits, two, two and four, joined by underscores and ending
        // in .mp4, inside HomeAutomation/Video; the path is passed as the failure message.
        assertTrue(path, path.matches(".*/HomeAutomation/Video/\\d{4}_\\d{2}_\\d{2}_\\d{4}\\.mp4"));
        assertTrue(new File(dir, "Video").isDirectory());
    }

    @Test
    public void flipAnimationShowsTheBackViewFromHalfwayAndSwapsBack() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        View front = new View(activity), back = new View(activity);
        back.setVisibility(View.GONE);
        FlipAnimation flip = new FlipAnimation(front, back, false);
        flip.initialize(100, 100, 100, 100);
        // The call at time 0 fixes the start time, so the call at 400 is measured 400 ms into the
        // run, which the test expects to be past the point where the views change visibility.
        flip.getTransformation(0, new Transformation());
        flip.getTransformation(400, new Transformation());
        assertEquals(View.GONE, front.getVisibility());
        assertEquals(View.VISIBLE, back.getVisibility());

        // swapViews turns the direction around, and reset clears the start time, so the call at
        // 1000 begins a fresh run and 1400 is again 400 ms into it.
        flip.swapViews();
        flip.reset();
        flip.getTransformation(1000, new Transformation());
        flip.getTransformation(1400, new Transformation());
        assertEquals(View.VISIBLE, front.getVisibility());
        assertEquals(View.GONE, back.getVisibility());
    }
}
