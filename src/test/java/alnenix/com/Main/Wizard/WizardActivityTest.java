/*
 * Drives the set-up wizard activity under Robolectric against a local gateway server that is
 * started and stopped around each test. Each helper clicks a view and then idles the main looper,
 * so posted work and fragment transactions finish before the next assertion. shown() reads
 * whichever fragment the wizard has placed under the tag "TAG". One test walks the first model's
 * steps through the Wi-Fi dialog and checks what the gateway stores. The other checks that back
 * asks for confirmation, with a message for each model, only once a model has been chosen in that
 * wizard.
 */
package alnenix.com.Main.Wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.IN.me.home.automation2015.R;

import alnenix.com.Main.Wizard.paw01.Paw01Step1Fragment;
import alnenix.com.Main.Wizard.psc05.Psc05Step5Fragment;
import alnenix.com.Main.Wizard.psc05.Psc05WifiFragment;
import app.gateway.DeviceCommands;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.GatewayServer;
import testsupport.TestGateway;
import testsupport.Wait;

/** The set-up wizard as the login screen opens it, against the stand-in gateway at 10.10.10.254. */
@RunWith(RobolectricTestRunner.class)
public class WizardActivityTest {

    /**
     * Created fresh in setUp and stopped in tearDown, so each test starts from the gateway's
     * initial state.
     */
    private GatewayServer gateway;
    private WizardActivity activity;

    @Before
    public void setUp() throws Exception {
        gateway = TestGateway.start();
        // setup() runs create, start and resume, so the grid and buttons exist before any helper
        // looks them up.
        activity = Robolectric.buildActivity(WizardActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        gateway.stop();
    }

    /**
     * position is the grid index of the model; the tests use 0 and 1.
     */
    private void chooseModel(int position) {
        GridView grid = activity.findViewById(R.id.grid);
        // each model shows its icon, found by its name
        assertNotNull(((ImageView) grid.getChildAt(position).findViewById(R.id.img)).getDrawable());
        // Clicking the grid child runs the same item listener a tap would; idling afterwards lets
        // the fragment replacement complete.
        grid.getChildAt(position).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment shown() {
        // Returns null until the wizard has committed a fragment under this tag.
        return activity.getFragmentManager().findFragmentByTag("TAG");
    }

    /** OK of the latest dialog, the STA dialog filled with ssid, password and its confirmation. */
    private void enterWifi(String ssid, String password, String confirm) {
        // Uses the newest dialog, so this helper must only be called while the Wi-Fi dialog is the
        // latest one shown.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editText_login)).setText(ssid);
        ((EditText) dialog.findViewById(R.id.editText_password)).setText(password);
        ((EditText) dialog.findViewById(R.id.editText_pwd_confirm)).setText(confirm);
        // The positive button runs the wizard's checks; on a rejection a toast is shown and
        // nothing is sent to the gateway, which the test verifies after the mismatch case.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String committedMode() {
        try {
            // Reads wifimode from the "gateway" object of the server's state; a JSON error is
            // rethrown as AssertionError so the test fails with the cause and callers need not
            // handle the checked exception.
            return gateway.state().getAll().getJSONObject("gateway").getString("wifimode");
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void psc05SetsTheGatewaysWifiAndLeavesItForTheLogin() throws Exception {
        // Model 0 followed by three Next clicks should reach the Wi-Fi step, with the wizard
        // having stored the gateway's uid in DeviceCommands.pendingUid on the way.
        chooseModel(0);
        click(R.id.btn_next);
        click(R.id.btn_next);
        click(R.id.btn_next);
        // The step appears only after work off the main thread completes, so the test polls for it
        // instead of asserting at once.
        Wait.until("the Wi-Fi step", 10000, () -> shown() instanceof Psc05WifiFragment);
        assertEquals(gateway.state().uid(), DeviceCommands.pendingUid);

        click(R.id.btn_next);
        // The progress dialog shown during the scan is itself the latest dialog, so the wait ends
        // only when another dialog, the list of networks, replaces it.
        Wait.until("the SSID chooser", 10000, () -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        // Item 1 is the second network in the gateway's list; picking it opens the STA dialog with
        // that name already in the SSID field.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Office 5G", ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.editText_login)).getText().toString());

        // An empty SSID is refused with its own toast even though the two passwords match.
        enterWifi("", "pw", "pw");
        assertEquals(activity.getString(R.string.string_message_please_input_ssid), ShadowToast.getTextOfLatestToast());
        // A confirmation that differs by one letter is refused, and stassid on the gateway is
        // still empty, proving no setting was sent.
        enterWifi("Office 5G", "pass word", "pass wird");
        assertEquals(activity.getString(R.string.string_message_password_not_correct), ShadowToast.getTextOfLatestToast());
        assertEquals("", gateway.state().networkSetting("stassid"));

        // The password contains a space and '#', and the stored value is compared exactly, so
        // whatever encoding the wizard uses must carry both characters through unchanged.
        enterWifi("Office 5G", "pass word#2", "pass word#2");
        Wait.until("the last step", 10000, () -> shown() instanceof Psc05Step5Fragment);
        // The mode becomes STA only once the commit has run, so the test waits for it before
        // reading the stored SSID and password.
        Wait.until("the commit", 10000, () -> "STA".equals(committedMode()));
        assertEquals("Office 5G", gateway.state().networkSetting("stassid"));
        assertEquals("pass word#2", gateway.state().networkSetting("stapwd"));

        // Next on the last step passes the gateway address to the login screen through
        // DeviceCommands.pendingIp and finishes the wizard.
        click(R.id.btn_next);
        assertEquals("10.10.10.254", DeviceCommands.pendingIp);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backAsksBeforeLeavingTheSetUpOfTheModelChosenInThisWizard() {
        // With no model chosen, back opens no dialog at all.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

        chooseModel(1);
        assertTrue(shown() instanceof Paw01Step1Fragment);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog carries the message for the chosen model, and the activity is still running
        // until the dialog is answered.
        assertEquals(activity.getString(R.string.wizard_paw01_leave_message), shadowOf(dialog).getMessage());
        assertFalse(activity.isFinishing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());

        // a second wizard in the same run: nothing chosen yet, then the PSC05
        activity = Robolectric.buildActivity(WizardActivity.class).setup().get();
        // The newest dialog is still the one from the first wizard, so assertSame shows that back
        // in the new wizard opened nothing: the first wizard's choice does not carry over.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        chooseModel(0);
        // After model 0 is chosen in this wizard, back shows that model's own leave message.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(activity.getString(R.string.wizard_psc05_leave_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }
}
