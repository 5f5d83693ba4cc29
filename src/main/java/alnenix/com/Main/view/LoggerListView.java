package alnenix.com.Main.view;

import android.content.Context;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import alnenix.com.Main.Defined.EventLogger;

/**
 * The lines of one EventLogger, newest first. refreshLogs reloads them from the logger's file; a
 * call from another thread is posted to the UI thread.
 */
public class LoggerListView extends ListView {

    public LoggerListView(Context context) {
        super(context);
    }

    public LoggerListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void refreshLogs(final EventLogger logger) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            post(new Runnable() {
                public void run() {
                    refreshLogs(logger);
                }
            });
            return;
        }
        setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, logger.getLogs()));
    }
}
