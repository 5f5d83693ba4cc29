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

    private EventLogger logger;

    /** Shows logger's lines and has the logger refresh this view when it writes. */
    public void setLogger(EventLogger eventLogger) {
        logger = eventLogger;
        logger.registerView(this);
        refreshLogs(logger);
    }

    public void bindLogger(EventLogger eventLogger) {
        setLogger(eventLogger);
    }

    /** Deletes the shown logger's lines. */
    public void clearEvents() {
        if (logger != null) {
            logger.clear();
        }
    }

    public void refreshEvents() {
        if (logger != null) {
            refreshLogs(logger);
        }
    }

    public void update(EventLogger eventLogger) {
        setLogger(eventLogger);
    }
}
