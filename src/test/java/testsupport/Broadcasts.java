/*
 * Collects intents from LocalBroadcastManager into lists that tests poll, and checks whether a
 * collected intent carries a given command number.
 */
package testsupport;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Records the local broadcasts (LocalBroadcastManager) sent on an action. */
public final class Broadcasts {

    private Broadcasts() {
    }

    public static List<Intent> record(Context context, String action) {
        final List<Intent> intents = new CopyOnWriteArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                intents.add(intent);
            }
        }, new IntentFilter(action));
        // The list is live: the receiver stays registered and keeps appending each later broadcast
        // on the action.
        return intents;
    }

    /** Whether one of intents carries int "cmd" cmd. */
    public static boolean has(List<Intent> intents, int cmd) {
        for (Intent intent : intents) {
            // An intent without "cmd" reads as -1, so has(intents, -1) is true for any such
            // intent.
            if (intent.getIntExtra("cmd", -1) == cmd) {
                return true;
            }
        }
        return false;
    }
}
