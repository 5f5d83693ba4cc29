package alnenix.com.Main.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * The spinner shown while a picture loads. startLoading shows it; when loading has not stopped
 * RETRY_AFTER ms later it offers a retry (retryEnabled), so the owner's tap listener may start
 * the load again. stopLoading hides it.
 */
public class MyLoadingView extends ProgressBar {
    private static final long RETRY_AFTER = 15000;

    public boolean retryEnabled = false;

    private final Runnable offerRetry = new Runnable() {
        public void run() {
            retryEnabled = true;
        }
    };

    public MyLoadingView(Context context) {
        super(context);
    }

    public MyLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startLoading() {
        removeCallbacks(offerRetry);
        retryEnabled = false;
        setVisibility(VISIBLE);
        postDelayed(offerRetry, RETRY_AFTER);
    }

    public void stopLoading() {
        removeCallbacks(offerRetry);
        retryEnabled = false;
        setVisibility(GONE);
    }
}
