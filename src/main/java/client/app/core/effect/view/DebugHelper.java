package client.app.core.effect.view;

import android.app.Activity;
import android.view.View;

/**
 * The effect that marks debug mode turning on: the tapped view swells and fades for a second.
 * The caller puts the view's scale and alpha back afterwards.
 */
public class DebugHelper {

    private static DebugHelper instance;

    private DebugHelper() {
    }

    public static DebugHelper getInstance(Activity activity) {
        if (instance == null) {
            instance = new DebugHelper();
        }
        return instance;
    }

    public void playEffect(View view) {
        view.animate().scaleX(1.5F).scaleY(1.5F).alpha(0.3F).setDuration(1000L).start();
    }
}
