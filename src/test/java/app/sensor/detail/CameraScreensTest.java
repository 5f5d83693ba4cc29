/*
 * Drives the app's camera screens under Robolectric, from tiles in the device grid to each
 * camera's detail view. It checks what those screens show and what reaches the gateway's recorded
 * camera state. Each test first calls start, which builds the app on its devices page through
 * DetailScreens and turns on live preview. It then finds a tile by position with tile, taps it and
 * waits on the screen or the camera state with Wait.until. Camera state is read back through
 * screens.app.gateway, so asserts see what the app sent: tilt and pan, download requests and Wi-Fi
 * settings. Several checks read static fields of MainActivity, DeviceFragment and Global_Value,
 * and the landscape test puts its static flag back before it ends.
 */
package app.sensor.detail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.IN.me.home.automation2015.R;
import com.tutk.IOTC.SingleDownloadManager;

import alnenix.com.Main.Defined.Event;
import alnenix.com.Main.Defined.Global_Value;
import alnenix.com.Main.Defined.RTSPCameraDevice;
import alnenix.com.Main.MainProgram.MainActivity;
import alnenix.com.Main.Util.AppPreferences;
import app.macro.DeviceFragment;
import app.macro.ImageViewerDialog;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import standin.TutkCameras;
import testsupport.Broadcasts;
import testsupport.DetailScreens;
import testsupport.OnScreen;
import testsupport.Pagers;
import testsupport.Wait;

/**
 * The camera screens, opened from their tiles on the devices page (the ONVIF camera "Porch
 * camera" on the second page, the TUTK camera "Garden camera" and the RTSP camera "Garage camera"
 * on the third), on the stand-in gateway and its stand-in camera.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class CameraScreensTest {

    /**
     * The camera's UID, used both to look up its device record in the gateway state and to fetch
     * its SD-card files for comparison.
     */
    private static final String CAMERA_UID = "TUTKCAMERA0000000001";
    /**
     * Set by start; stays null if DetailScreens fails to build, which tearDown checks before
     * closing.
     */
    private DetailScreens screens;
    private DeviceFragment page;

    /**
     * The app from LoginActivity on its devices page (DetailScreens), on a fresh stand-in
     * gateway; the camera tiles (on the page's third page, not yet built) with a live preview.
     */
    private void start() throws Exception {
        // Assigned first so tearDown can close the app even when a later step of the test fails.
        screens = new DetailScreens();
        // Preview mode is set on the live activity before any camera tile exists, so the tiles
        // that tile() builds later start with a live preview.
        AppPreferences.setCameraPreview(screens.main, 1);
        page = screens.page;
    }

    @After
    public void tearDown() {
        if (screens != null) {
            // MainActivity stops the cameras as it leaves the screen
            screens.close();
        }
    }

    /**
     * Runs every task already queued on the main looper, so local broadcasts and the view changes
     * they cause are handled before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The tile at position counted from the devices page's second page (ten a page, on to the
     * next), as the grid shows it (scrolled to).
     */
    private View tile(int position) {
        // Positions 0 to 9 are on pager page 1 and 10 to 19 on page 2. For example, tile(12) gives
        // page 1 + 12 / 10 = 2 and child 12 % 10 = 2, and tile(1) gives page 1, child 1.
        GridView grid = Pagers.onPage(page.getView(), R.id.device_viewpager, R.id.device_grid, 1 + position / 10);
        return Pagers.child(grid, position % 10);
    }

    /**
     * Null until the camera's device record exists in the gateway state, which is why the first
     * tilt wait tests for null.
     */
    private TutkCameras.Device camera() {
        return screens.app.gateway.state().cameras().device(CAMERA_UID);
    }

    @Test
    public void cameraTileShowsAPictureFromTheCamera() throws Exception {
        start();
        View tile = tile(12);
        // Waits up to ten seconds for the tile's loading overlay to go, the sign the wait names as
        // frames having arrived.
        Wait.until("the camera's frames", 10000, () -> tile.findViewById(R.id.loadingLayout).getVisibility() == View.GONE);
        // the main page's tab switch turns the tiles to snapshots
        LocalBroadcastManager.getInstance(screens.main).sendBroadcast(new Intent(DeviceFragment.updateAction).putExtra("update", 102));
        idle();
        // The drawable must be a BitmapDrawable for this cast; the 320 by 180 asserts below check
        // the bitmap itself, not the size of the view.
        Bitmap picture = ((BitmapDrawable) ((ImageView) tile.findViewById(R.id.snapshotImg)).getDrawable()).getBitmap();
        assertEquals(320, picture.getWidth());
        assertEquals(180, picture.getHeight());
    }

    @Test
    public void theTileOpensTheFullViewWhoseVolumeKeysTiltTheCamera() throws Exception {
        start();
        OnScreen.tap(tile(12).findViewById(R.id.device_icon));
        // The opened full view is read from DeviceFragment's static field; the asserts below check
        // its title and that the main content fragment is hidden behind it.
        CameraFragment full = DeviceFragment.pendingDetailFragment;
        assertEquals("Garden camera", ((TextView) full.getView().findViewById(R.id.text_title)).getText().toString());
        assertTrue(MainActivity.contentFragment.isHidden());
        // MainActivity.onKeyDown hands the volume keys to the pending camera view
        full.controlPtz(KeyEvent.KEYCODE_VOLUME_UP);
        // One volume-up step takes tilt from 0 to 1; the two volume-down steps after it take it to
        // 1 − 2 = −1, as the next wait expects.
        Wait.until("the tilt", 10000, () -> camera() != null && camera().tilt == 1);
        full.controlPtz(KeyEvent.KEYCODE_VOLUME_DOWN);
        full.controlPtz(KeyEvent.KEYCODE_VOLUME_DOWN);
        Wait.until("the tilt down", 10000, () -> camera().tilt == -1);
        // Back goes through the same method; the closing asserts that tilt stays −1 and pan 0 show
        // it moves neither axis.
        full.controlPtz(KeyEvent.KEYCODE_BACK);
        // turned to landscape, the picture takes the whole screen
        Global_Value.landScapeMode = true;
        LocalBroadcastManager.getInstance(screens.main).sendBroadcast(new Intent(CameraFragment.ACTION_CAMERA).putExtra("cmd", 78));
        idle();
        assertEquals(View.GONE, full.getView().findViewById(R.id.title_bar).getVisibility());
        // The flag is static, so it is reset and the orientation broadcast sent again to bring the
        // layout back upright before the Back tap.
        Global_Value.landScapeMode = false;
        LocalBroadcastManager.getInstance(screens.main).sendBroadcast(new Intent(CameraFragment.ACTION_CAMERA).putExtra("cmd", 78));
        idle();

        // back upright, Back closes it: the page shows again and the volume keys are the system's
        OnScreen.tap(full.getView().findViewById(R.id.btn_back));
        // Closing clears the static pending view and unhides the main content.
        assertNull(DeviceFragment.pendingDetailFragment);
        assertFalse(MainActivity.contentFragment.isHidden());
        assertEquals(-1, camera().tilt);
        assertEquals(0, camera().pan);
    }

    @Test
    public void theRtspTileOpensItsDialogPlayingTheStream() throws Exception {
        start();
        OnScreen.tap(tile(13).findViewById(R.id.device_icon));
        ActionKeysMisc dialog = (ActionKeysMisc) screens.main.getFragmentManager().findFragmentByTag("");
        assertEquals("Garage camera", ((TextView) dialog.getView().findViewById(R.id.text_title)).getText().toString());
        // The first entry of Global_Value.sRTSPCameraDevices is taken as the garage camera, so the
        // test relies on it being first in that list.
        RTSPCameraDevice.RTSPCameraView stream = Global_Value.sRTSPCameraDevices.get(0).rtspCameraView;
        ShadowVideoView video = shadowOf(stream);
        // ShadowVideoView records the URI that was set and the last play state, so the test sees
        // the stream address and that playback started without decoding any video.
        assertEquals("rtsp://127.0.0.1:8554/garage", video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        dialog.dismiss();
        idle();
        // Dismissing the dialog and idling the looper must leave playback stopped.
        assertEquals(ShadowVideoView.STOP, video.getCurrentVideoState());
    }

    /** The ONVIF camera's screen, once it shows the camera's picture and that many photos. */
    private OnvifFragment openOnvif(int photos) {
        // Taps the tile at position 1 (pager page 1, child 1) and fetches the screen by its
        // "sensor" tag. It then waits until the picture has a drawable and the history grid's
        // adapter holds exactly photos entries; any other count keeps waiting until the ten-second
        // timeout fails the test.
        OnScreen.tap(tile(1).findViewById(R.id.device_icon));
        OnvifFragment onvif = (OnvifFragment) screens.main.getFragmentManager().findFragmentByTag("sensor");
        DetailScreens.header(onvif.getView());
        GridView history = (GridView) onvif.getView().findViewById(R.id.grid);
        Wait.until("the picture and the photos", 10000, () -> onvif.image.getDrawable() != null
                && history.getAdapter() != null && history.getAdapter().getCount() == photos);
        return onvif;
    }

    @Test
    public void theOnvifScreenShowsThePictureAndThePhotosAndOpensOne() throws Exception {
        start();
        OnvifFragment onvif = openOnvif(2);
        assertEquals(320, ((BitmapDrawable) onvif.image.getDrawable()).getBitmap().getWidth());
        // The default seed has an SD card, so the history section shows; compare the no-card test,
        // where it is gone.
        assertEquals(View.VISIBLE, onvif.getView().findViewById(R.id.history_layout).getVisibility());
        OnScreen.tap(onvif.getView().findViewById(R.id.btn_history));
        Wait.until("the photos to open", 5000, () -> onvif.getView().findViewById(R.id.history_detail).getVisibility() == View.VISIBLE);
        // newest first
        View newest = Pagers.child(onvif.gridView, 0);
        TextView name = (TextView) newest.findViewById(R.id.name);
        assertEquals(Event.getDate(1714554000L), name.getText().toString());
        OnScreen.tap(name);
        Wait.until("the photo", 10000, () -> screens.main.getFragmentManager().findFragmentByTag("") != null);
        ImageViewerDialog viewer = (ImageViewerDialog) screens.main.getFragmentManager().findFragmentByTag("");
        // assertSame checks identity: the viewer shows the very bitmap object held in
        // Global_Value.currentBitmap, and that bitmap is 240 pixels high.
        assertSame(Global_Value.currentBitmap, ((BitmapDrawable) ((ImageView) viewer.getView()).getDrawable()).getBitmap());
        assertEquals(240, Global_Value.currentBitmap.getHeight());
    }

    @Test
    public void leavingTheOnvifScreenBeforeThePhotoArrivesKeepsTheAppRunning() throws Exception {
        start();
        OnvifFragment onvif = openOnvif(2);
        OnScreen.tap(onvif.getView().findViewById(R.id.btn_history));
        Wait.until("the photos to open", 5000, () -> onvif.getView().findViewById(R.id.history_detail).getVisibility() == View.VISIBLE);
        View photo = Pagers.child(onvif.gridView, 0).findViewById(R.id.name);
        View back = onvif.getView().findViewById(R.id.bottom_previous);
        // Both views are brought into reach and checked as shown before the clicks, so the direct
        // performClick calls act on views on screen.
        OnScreen.reach(photo);
        OnScreen.reach(back);
        OnScreen.shown(photo);
        // the photo, then Back at once; the screen goes before the photo's reply is handled, as
        // when the reply comes late
        photo.performClick();
        // performClick runs at once with no looper pass between the two clicks, so the photo
        // request is still unanswered when Back removes the screen.
        back.performClick();
        // Applies the removal now rather than on a later looper pass, so the screen is gone before
        // any reply is handled.
        screens.main.getFragmentManager().executePendingTransactions();
        // Waits two seconds of wall-clock time for late replies. The test passes if the app keeps
        // running and neither fragment has been added back.
        long late = System.currentTimeMillis() + 2000;
        Wait.until("the late replies", 5000, () -> System.currentTimeMillis() > late);
        assertNull(screens.main.getFragmentManager().findFragmentByTag("sensor"));
        assertNull(screens.main.getFragmentManager().findFragmentByTag(""));
    }

    @Test
    public void singleDownloadManagerDownloadsAFileFromTheCamerasSdCard() throws Exception {
        start();
        // Called only to build the third pager page with its camera tiles, after which
        // Global_Value.sCameraDevices holds the camera read next.
        tile(12);
        com.tutk.IOTC.Camera camera = Global_Value.sCameraDevices.get(0).getCamera();
        Wait.until("the session", 10000, camera::isSessionConnected);
        ByteArrayOutputStream files = new ByteArrayOutputStream();
        // files collects the expected bytes and got what the listener receives; the two must match
        // byte for byte.
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        SingleDownloadManager download = new SingleDownloadManager(camera, 0, "admin", "888888");
        download.setSingelDownloadListener((data, length) -> got.write(data, 0, length));
        // the second file comes over the client the first one opened; a file the card doesn't
        // hold sends nothing
        for (String name : new String[] {"20240501_120000.mp4", "20240501_130000.mp4", "missing.mp4"}) {
            byte[] file = screens.app.gateway.state().cameras().sdFile(CAMERA_UID, name);
            // A file missing from the card adds zero expected bytes, so files.size() equals the
            // lengths of the two present files.
            files.write(file != null ? file : new byte[0]);
            download.download_list.add(name);
            // All three names are listed and queued before startDownload is called.
            download.mRequestQuene.Enqueue(name);
        }
        download.startDownload();
        // Done when got holds at least as many bytes as expected and the camera has logged exactly
        // three download requests, one per name, including the missing one.
        Wait.until("the files", 10000, () -> got.size() >= files.size()
                && camera().received.stream().filter(r -> (int) r[0] == TutkCameras.IOTYPE_DOWNLOAD_REQ).count() == 3);
        download.download_list.clear();
        download.stopDownload();
        assertArrayEquals(files.toByteArray(), got.toByteArray());
    }

    @Test
    public void snapshotSavesAPhotoAndLiveKeepsFetchingPictures() throws Exception {
        start();
        OnvifFragment onvif = openOnvif(2);
        // Recording starts before the tap, so no reply broadcast is missed.
        List<Intent> replies = Broadcasts.record(screens.main, OnvifFragment.ACTION_ONVIF);
        OnScreen.tap(onvif.snapshotButton);
        // the saved photo shows briefly and the photo list grows by it
        Wait.until("the new photo", 10000, () -> onvif.gridView.getAdapter().getCount() == 3);
        assertTrue(Broadcasts.has(replies, 245));
        assertTrue(ShadowToast.getLatestToast() != null);

        // The first tap selects the live key and the wait counts replies with cmd 255 until at
        // least two arrive; a second tap deselects it.
        OnScreen.tap(onvif.playFrameButton);
        assertTrue(onvif.playFrameButton.isSelected());
        Wait.until("two live pictures", 10000, () -> replies.stream().filter(i -> i.getIntExtra("cmd", 0) == 255).count() >= 2);
        OnScreen.tap(onvif.playFrameButton);
        assertFalse(onvif.playFrameButton.isSelected());
    }

    @Test
    public void withoutAnSdCardTheOnvifScreenShowsOnlyThePicture() throws Exception {
        // Reads the default gateway seed, switches media.sdcard off, writes the result to a
        // temporary file and puts its path in the gateway.seed system property.
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/gateway/seed.json")), StandardCharsets.UTF_8));
        seed.getJSONObject("media").put("sdcard", false);
        Path file = Files.createTempFile("seed", ".json");
        Files.write(file, seed.toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty("gateway.seed", file.toString());
        // The property is cleared in finally once start returns or throws, so only this test's
        // gateway is built from the changed seed.
        try {
            start();
        } finally {
            System.clearProperty("gateway.seed");
        }
        // openOnvif isn't used here because it waits for history photos, which never come without
        // a card.
        OnScreen.tap(tile(1).findViewById(R.id.device_icon));
        OnvifFragment onvif = (OnvifFragment) screens.main.getFragmentManager().findFragmentByTag("sensor");
        Wait.until("the picture", 10000, () -> onvif.image.getDrawable() != null);
        assertFalse(onvif.useSdCard);
        assertEquals(View.GONE, onvif.getView().findViewById(R.id.history_layout).getVisibility());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theRtIpcCameraShowsItsInfoAndJoinsAWifiNetwork() throws Exception {
        start();
        OnvifFragment onvif = openOnvif(2);
        assertEquals("127.0.0.1:8899/onvif/device_service", onvif.statusText6.getText().toString());
        // the title and the address each read on their own; the settings key, tinted black, shows
        // a shape with its word cut out, not a solid square
        Rect title = new Rect();
        Rect address = new Rect();
        // getGlobalVisibleRect fills each rectangle in screen coordinates; rectangles that
        // intersect mean the two texts overlap.
        onvif.getView().findViewById(R.id.sensor_title).getGlobalVisibleRect(title);
        onvif.statusText6.getGlobalVisibleRect(address);
        assertFalse(title + " over " + address, Rect.intersects(title, address));
        // The key is drawn into an ARGB bitmap of its own size under native graphics, so its real
        // pixels can be read.
        Bitmap key = Bitmap.createBitmap(onvif.settingButton.getWidth(), onvif.settingButton.getHeight(), Bitmap.Config.ARGB_8888);
        onvif.settingButton.draw(new Canvas(key));
        int clear = 0;
        // Only the middle half on each axis is sampled. For a 48-pixel-square key, x and y run
        // from 12 to 35, 576 pixels, and clear counts those with alpha 0.
        for (int y = key.getHeight() / 4; y < key.getHeight() * 3 / 4; y++) {
            for (int x = key.getWidth() / 4; x < key.getWidth() * 3 / 4; x++) {
                clear += Color.alpha(key.getPixel(x, y)) == 0 ? 1 : 0;
            }
        }
        assertTrue("the settings key is a solid square", clear > 0);
        OnScreen.tap(onvif.settingButton);
        Wait.until("the info", 10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("RT-IPC, firmware 1.0.3", shadowOf(info).getMessage().toString());
        OnScreen.tap(info.getButton(AlertDialog.BUTTON_NEUTRAL));
        // The wait skips the info dialog itself by identity and needs a dialog that has a list
        // view.
        Wait.until("the Wi-Fi list", 10000, () -> ShadowAlertDialog.getLatestAlertDialog() != info
                && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        AlertDialog networks = ShadowAlertDialog.getLatestAlertDialog();
        // Three networks are listed; item 0 is the one whose SSID the last asserts check.
        assertEquals(3, networks.getListView().getAdapter().getCount());
        shadowOf(networks).clickOnItem(0);
        idle();
        AlertDialog password = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(password).getView()).setText("secret99");
        OnScreen.tap(password.getButton(AlertDialog.BUTTON_POSITIVE));
        // The values typed into the password dialog must reach the camera's record as a wifi
        // object, which onvifCamera reads back.
        Wait.until("the camera's Wi-Fi", 10000, () -> onvifCamera().has("wifi"));
        assertEquals("HomeNet", onvifCamera().getJSONObject("wifi").getString("ssid"));
        assertEquals("secret99", onvifCamera().getJSONObject("wifi").getString("password"));
    }

    /** The ONVIF camera as the stand-in gateway keeps it. */
    private JSONObject onvifCamera() {
        try {
            // Interface index 3, device 0 of the gateway's full state is taken as the ONVIF
            // camera, so this depends on the order of the seed.
            return screens.app.gateway.state().getAll().getJSONArray("interfaces").getJSONObject(3)
                    .getJSONArray("devices").getJSONObject(0);
        } catch (JSONException e) {
            // A missing key or index becomes an AssertionError, so a state without this path fails
            // the test with the JSON error as its cause.
            throw new AssertionError(e);
        }
    }
}
