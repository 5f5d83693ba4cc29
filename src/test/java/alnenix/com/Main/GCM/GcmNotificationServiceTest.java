/*
 * Follows a push message end to end. The test logs in through the app harness, waits until the
 * gateway lists the phone's registration, delivers messages to that token and reads the
 * notification the service posts. The Jobs shadow records every work intent enqueued with the job
 * scheduler. shown() then drains the main looper, runs exactly one recorded intent through
 * GcmNotificationService.onHandleWork and returns the single notification that run added. The
 * static work list is shared across calls, and each shown() removes the one item it expects.
 */
package alnenix.com.Main.GCM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.IN.me.home.automation2015.R;
import com.google.android.gms.iid.InstanceID;

import alnenix.com.Main.MainProgram.LoginActivity;
import alnenix.com.Main.MainProgram.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import testsupport.App;
import testsupport.Wait;

/** Push messages, from the phone's registration at the gateway to the notification shown. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GcmNotificationServiceTest.Jobs.class)
public class GcmNotificationServiceTest {

    /** The system's job scheduler, keeping the work it is given (Robolectric's drops it) to run it. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class Jobs extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * Static, so it collects work enqueued through any scheduler instance during the test.
         * shown() removes each item it runs, which keeps the count at one per delivered message.
         */
        static final List<Intent> work = new ArrayList<>();

        @Implementation
        public int enqueue(JobInfo job, JobWorkItem item) {
            // The intent is recorded before delegating, so the base shadow still handles the
            // enqueue as usual.
            work.add(item.getIntent());
            return super.enqueue(job, item);
        }
    }

    /** Runs the queued work as the system runs the job, and gives the notification it posted. */
    private static Notification shown(Context context) {
        // Idling lets any work posted to the main thread reach enqueue before the count is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, Jobs.work.size());
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications posted earlier are subtracted, so exactly the one added by this run
        // remains. For example, with 1 notification before and 2 after, removeAll leaves 1.
        List<Notification> before = shadowOf(manager).getAllNotifications();
        Robolectric.setupService(GcmNotificationService.class).onHandleWork(Jobs.work.remove(0));
        List<Notification> now = shadowOf(manager).getAllNotifications();
        now.removeAll(before);
        assertEquals(1, now.size());
        return now.get(0);
    }

    @Test
    public void aMessagePushedToThePhonesTokenAtTheGatewayIsShown() throws Exception {
        App app = App.start();
        try {
            MainActivity main = app.logIn(app.address(), "Home");
            Wait.until("the phone's registration", 10000, () -> phones(app).length() > 0);
            String token = phones(app).getJSONObject(0).getString("token");
            // A token with one extra character appended is not delivered, so only the registered
            // token reaches the phone.
            assertFalse(InstanceID.deliver(main, token + "0", "Nobody's"));
            assertTrue(InstanceID.deliver(main, token, "Front door opened"));
            Notification notification = shown(main);
            assertEquals("Front door opened", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            assertEquals(R.drawable.ic_launcher, notification.getSmallIcon().getResId());
            // The sound is the app's raw resource, addressed by an android.resource URI built from
            // the package name and resource id.
            assertEquals(Uri.parse("android.resource://" + main.getPackageName() + "/" + R.raw.notification_sound), notification.sound);
            // while the gateway session is up a tap opens nothing
            assertNull(notification.contentIntent);

            // logged out: a tap opens the login screen
            main.findViewById(R.id.bottom_setting).performClick();
            // Logging out through the settings page ends the gateway session. App.leave then moves
            // past the main screen, so the next notification is built for the logged-out state.
            main.findViewById(R.id.btn_logout).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            App.leave(app.main);
            assertTrue(InstanceID.deliver(main, token, "Window open"));
            notification = shown(main);
            assertEquals("Window open", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            // The login screen started by the logout is taken first, so the activity read after
            // send() is the one the notification's tap started.
            App.started(main, LoginActivity.class.getName());
            notification.contentIntent.send();
            assertEquals(LoginActivity.class.getName(), shadowOf(main.getApplication()).getNextStartedActivity().getComponent().getClassName());
        } finally {
            app.close();
        }
    }

    private static JSONArray phones(App app) {
        try {
            // Reads registeredDevices from the gateway's full state. Any failure is rethrown as an
            // AssertionError, so the method can be used inside a wait condition without checked
            // exceptions.
            return app.gateway.state().getAll().getJSONArray("registeredDevices");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
