/*
 * Keeps a named event log as text lines in an app-private file, and holds the lines newest-first
 * in memory. The constructor derives the file name from an MD5 hex of the app prefix plus the
 * name, loads the existing lines, and reads the stored newest-accepted timestamp from preferences.
 * An event passes through writeToLogsAndStorageToFile(Event, String), then the timestamp filter
 * and the duplicate check, then the append to file and list. A LoggerListView registered through
 * registerView is refreshed after each append.
 */
package alnenix.com.Main.Defined;

import android.content.Context;
import android.os.CountDownTimer;

import app.gateway.AppConfig;

import com.IN.me.home.automation2015.R;

import alnenix.com.Main.Util.AppPreferences;
import alnenix.com.Main.view.LoggerListView;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedList;

public class EventLogger {
	
	private Context ctx;
	private String name;
	private LoggerListView mListView;
	/**
	 * Reassigned from the file by each duplicate check, and each new entry is put at index 0;
	 * entries added by a write keep their trailing newline until the list is next reloaded.
	 */
	private LinkedList<String> logs;
	private String mFileName;
	/**
	 * Newest timestamp accepted so far; events older than it are dropped, and it is persisted to
	 * preferences only by clear.
	 */
	private long mMaxTimeStamp;
	
	public EventLogger(Context ctx, String name) {
		super();
		this.ctx = ctx;
		this.name = name;
		// Hashing means the file name holds only hex digits, whatever characters the log name
		// contains.
		mFileName = md5(AppConfig.appPrefix + "_" + this.name);
		logs = getLogsFromFile(ctx, mFileName);
		mMaxTimeStamp = AppPreferences.getLongPref(ctx, mFileName);
	}
	
    /**
     * Inserts each line at index 0, so a file holding A, B, C in that order becomes the list C, B,
     * A, with the last appended line first.
     */
    private LinkedList<String> getLogsFromFile(Context context, String fileName) {
        LinkedList<String> fileLogs = new LinkedList<String>();
    	try {
            FileInputStream fis = context.openFileInput(fileName);
            DataInputStream in = new DataInputStream(fis);
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            String strLine;
            while ((strLine = br.readLine()) != null) {
            	fileLogs.add(0, strLine);
            }
            in.close();
            fis.close();
		} catch (Exception e) {
			// the log file does not exist yet, so create an empty one
		    try {
		    	// Opening in append mode creates the file without truncating anything that
		    	// appeared meanwhile.
		    	FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_APPEND);
		    	fos.close();
		    } catch (Exception e2) {
		    	e2.printStackTrace();
		    }
		}
    	
    	return fileLogs;
    }
    
    /**
     * Compares the 19-character date prefix only; the length guard keeps substring(0, 19) from
     * throwing on shorter lines.
     */
    private boolean isAlreadyInLogs(long timeStamp) {
    	logs = getLogs();
    	String formatedTime = Event.getDate(timeStamp);

    	for (String log : logs) {
    		if ((log.length() > 18) && formatedTime.equals(log.substring(0, 19))) {
        		return true;
    		}
    	}

    	return false;
    }
    
    /**
     * Compares against lines freshly read from the file, which carry no newline, just as the
     * string built before the check carries none.
     */
    private boolean isAlreadyInLogs(String logString) {
    	logs = getLogs();
    	for (String log : logs) {
            if (log.equals(logString)) {
                return true;
            }
        }

        return false;
    }
    
    /**
     * A null input is returned unchanged. Signum 1 keeps the BigInteger positive, and because
     * toString(16) drops leading zeros the loop pads back to 32 characters (a digest starting 0x0a
     * gives 31 digits, and one "0" is prepended).
     */
    public static String md5(String s) {
    	if (s != null) {
	        MessageDigest digest = null;
	      		try {
	      			digest = MessageDigest.getInstance("MD5");
	      		} catch (NoSuchAlgorithmException e1) {
	      			e1.printStackTrace();
	      		}
	        digest.update(s.getBytes());
	        byte messageDigest[] = digest.digest();
	 
	        // Create Hex String
	        BigInteger number = new BigInteger(1,messageDigest);
	        String md5 = number.toString(16);
	 
	        while (md5.length() < 32)
	            md5 = "0" + md5;
	 
	        return md5;
    	}
    	return s;
    }
    
    private void writeToLogsAndStorageToFile(long timeStamp, final String message) {
    	String tmpStr = ctx.getResources().getString(R.string.event_lowbattery);
    	String tmpStr2 = ctx.getResources().getString(R.string.event_batterychange);
    	String tmpStr3 = ctx.getResources().getString(R.string.event_co2_alarm);
    	
    	// The low-battery, battery-change and CO2-alarm messages are matched against localized
    	// resource strings and logged 5 seconds later, and only once Global_Value.IsInitialized is
    	// set; before that they are dropped.
    	if (message.equals(tmpStr) || message.equals(tmpStr2) || message.equals(tmpStr3)) {
    		// these events are written with a delay of 5 seconds
    		if (Global_Value.IsInitialized) {
    			final long tmpTimeStamp = timeStamp;
	    		new CountDownTimer(5000, 1000) {
	    			public void onTick(long millisUntilFinished) { }

	    		    public void onFinish() {
	    		    	// The deferred write calls the String overload directly, so neither the
	    		    	// timestamp filter nor the duplicate check applies to it.
	    		    	writeToLogsAndStorageToFile(Event.getDate(tmpTimeStamp) + " " + message);
	    		    }
	    		}.start();
    		}
    		
    		return;
    	}
    	
    	// Equal timestamps pass, so two events in the same second are both kept unless their text
    	// is identical; with mMaxTimeStamp 100, an event at 99 is dropped and one at 100 is
    	// accepted.
    	if (timeStamp >= mMaxTimeStamp || timeStamp >= System.currentTimeMillis()) {
    		mMaxTimeStamp = timeStamp;
    	} else {
    		return;
    	}
    	
    	String toWrite = Event.getDate(timeStamp) + " " + message;
    	
    	// Each check rereads the whole file through getLogs.
    	if ( !isAlreadyInLogs(toWrite) ) {
	    	writeToLogsAndStorageToFile(toWrite);
    	}
    }
    
    /**
     * Leaves the in-memory list and any registered view untouched, and saves the high-water mark
     * so that a later EventLogger for the same name still rejects events older than those cleared.
     */
    public void clear() {
    	ctx.deleteFile(mFileName);
    	AppPreferences.setLongPref(ctx, mFileName, mMaxTimeStamp);
    }
    
    public LinkedList<String> getLogs() {
    	return getLogsFromFile(ctx, mFileName);
    }
    
    public String getName() {
    	return name;
    }
    
    public void registerView(LoggerListView listView) {
    	mListView = listView;
    }
    
    public void writeToLogsAndStorageToFile(Event event,String message) {
    	long timeStamp = event.getTime();
    	
    	writeToLogsAndStorageToFile(timeStamp, message);
    }
    
    /**
     * Appends without any filtering. If write throws, the line is not added to the list, but the
     * view is refreshed either way.
     */
    public void writeToLogsAndStorageToFile(String str) {
		try {
			str += "\n";
	    	FileOutputStream fos = ctx.openFileOutput(mFileName, ctx.MODE_APPEND);
	    	try {
	    		fos.write(str.getBytes());
	    	} finally {
	    		fos.close();
	    	}
	    	logs.add(0, str);
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
    	if (mListView != null) {
    		mListView.refreshLogs(this);
    	} 
    }
}
