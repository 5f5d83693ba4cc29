/*
 * Collects SDK diagnostics in two ways: formatted text lines appended to dated files in an
 * external cache folder, and connection events saved through LogDB and uploaded in batches. The
 * static entry points forward to the single instance only after getInstance has created it, and
 * file logging also needs init to set the folder. init opens LogDB with a callback that wraps each
 * batch in JSON and posts it through LogSession, fills the device-wide LogPackage fields, and
 * starts a thread that drains the database 30 seconds later and then every 10 minutes until
 * Release interrupts it.
 */
package com.zenvivio.Log;

import android.content.Context;
import android.util.Log;

import com.zenvivio.liborbwebiot.ZenvivioP2PManager;
import com.zenvivio.liborbwebiot.request.RequestExecutor;

import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class LogObject
{
    /**
     * Until getInstance creates it, every static entry point does nothing.
     */
    private static LogObject instance = null;
    private String logDir = null;
    private String packageName = null;
    private LogDB logDB = null;
    private Thread thread = null;
    private boolean is_posting = false;

    private LogObject() {}

    public static void HttpConnectInfo(String URL, String root_ca, String intermeidate_ca, String server_ca, String method)
    {
        if(instance != null)
            instance.trackHttpConnectInfo(URL, root_ca, intermeidate_ca, server_ca, method);
    }

    public static void L(final String fileName, final String fmt, final Object... args)
    {
        if(instance != null)
            instance.PutLog(fileName, fmt, args);
    }

    public static void L(final String fmt, final Object... args)
    {
        if(instance != null)
            instance.PutLog("log", fmt, args);
    }

    public static void P2PConnectInfo(String cid, long connect_time, int error_code, int p2pType, int p2pMode)
    {
        if(instance != null)
            instance.recordP2PConnect(cid, connect_time, error_code, p2pType, p2pMode);
    }

    /**
     * A disconnect is stored like a connect, with connect_time and p2pMode set to 0 and spend_time
     * filled in.
     */
    public static void P2PDisconnectInfo(String cid, int p2pType, int error_code, int spend_time)
    {
        if(instance != null)
            instance.recordConnection(cid, 0, error_code, p2pType, 0, spend_time);
    }

    public void trackHttpConnectInfo(String URL, String root_ca, String intermeidate_ca, String server_ca, String method)
    {
    }

    public void PutLog(String fileName, String fmt, Object... args)
    {
        // Nothing is written until init has set logDir.
        if(this.logDir == null)
            return;

        if(ZenvivioP2PManager.DEBUG)
            Log.i("LogObject", String.format(fmt, args));

        String filename;
        // The name picks the file: "crash" gives crash_<yyyy-MM-dd-HH-mm-ss>.txt, a new file each
        // second; "log" gives log_<yyyy-MM-dd>.txt; any other name such as "net" gives
        // net_<yyyy-MM-dd>.txt. Matching ignores case.
        if(fileName.equalsIgnoreCase("crash"))
        {
            String strDate = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.getDefault()).format(new Date());
            filename = this.logDir + "/crash_" + strDate + ".txt";
        }
        else if(fileName.equalsIgnoreCase("log"))
        {
            String strDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
            filename = this.logDir + "/log_" + strDate + ".txt";
        }
        else
        {
            String strDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
            filename = this.logDir + "/" + fileName + "_" + strDate + ".txt";
        }
        String strDate = new SimpleDateFormat("[HH:mm:ss] ", Locale.getDefault()).format(new Date());
        // L("x=%d", 5) appends "[HH:mm:ss] x=5" plus CR LF to the day's log file.
        String msg = strDate + String.format(fmt, args);
        try
        {
            // The file is opened in append mode and closed in finally; any error is printed and
            // the line is dropped.
            FileOutputStream fos = new FileOutputStream(filename, true);
            try
            {
                fos.write(msg.getBytes());
                fos.write("\r\n".getBytes());
            }
            finally
            {
                fos.close();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Synchronized with checkEvents and saveEvent, so after it returns they see a null logDB and
     * do nothing.
     */
    public synchronized void Release()
    {
        if(this.logDB != null)
            this.logDB.close();
        this.logDB = null;
        if(this.thread != null)
            this.thread.interrupt();
        this.thread = null;
    }
    public void init(Context context)
    {
        this.initLogDir(context);
        this.logDB = new LogDB(context);
        // Runs on the polling thread inside checkEventList, after the rows have already been
        // deleted from the database.
        LogDB.LogCB cb = new LogDB.LogCB()
        {
            @Override
            public void onRead(boolean success, List<LogPackage> lst)
            {
                if(success && lst != null && lst.size() > 0)
                    LogObject.this.uploadPackages(lst);
            }
        };
        this.logDB.setCB(cb);
        // These statics are shared by every LogPackage and form the DEVICE object of each upload.
        SysInfo sysinfo = SysInfo.getInstance(context);
        LogPackage.BLE_Version = sysinfo.getBluetoothVersion();
        LogPackage.EnableBLE = sysinfo.isBluetoothEnabled();
        LogPackage.HasNFC = sysinfo.hasNFC();
        LogPackage.HasTelephone = sysinfo.hasTelephony();
        LogPackage.HasWifi = sysinfo.isWifiConnected();
        LogPackage.Carrier = sysinfo.getCurrentNetworkOperator();
        this.thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // An interrupt during this first 30-second wait ends the thread before any
                    // drain.
                    Thread.sleep(30000);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                    return;
                }
                while (!Thread.currentThread().isInterrupted())
                {
                    LogObject.this.checkEvents();
                    try
                    {
                        // 600000 ms is 10 minutes; an interrupt while sleeping ends the loop.
                        Thread.sleep(600000);
                    }
                    catch (InterruptedException e)
                    {
                        break;
                    }
                }
            }
        });
        this.thread.start();

        // recordConnection uses this as app_id and as the suffix hashed into cid.
        this.packageName = context.getApplicationContext().getPackageName();
        LogPackage.ZenvivioVersion = ZenvivioP2PManager.getVersion();
    }

    private synchronized void checkEvents()
    {
        if(this.logDB == null)
            return;
        this.logDB.checkEventList();
    }
    /**
     * Old files are pruned only when the folder already existed.
     */
    private void initLogDir(Context context)
    {
        this.logDir = context.getExternalCacheDir() + "/ZenvivioSDK/Log";
        File fileLog = new File(this.logDir);
        if(!fileLog.exists())
        {
            fileLog.mkdirs();
        }
        else
        {
            this.deleteOldFiles(fileLog);
        }
    }
    private synchronized void saveEvent(LogPackage lp)
    {
        if(this.logDB != null)
            this.logDB.insertEvent(lp);
    }

    private void deleteOldFiles(final File aPath)
    {
        String[] aFileList = aPath.list();
        if (aFileList == null || aFileList.length == 0)
            return;
        // 1000 × 60 × 60 × 24 = 86,400,000 ms, one day: a file last modified 25 hours ago is
        // deleted, and one from 23 hours ago is kept.
        long tmDiff = 1000 * 60 * 60 * 24;
        long tmNow = System.currentTimeMillis();
        for(String aFileName : aFileList)
        {
            try
            {
                File fileItem = new File(aPath.getPath() + "/" + aFileName);
                if(!fileItem.exists())
                    continue;
                long tmFile = fileItem.lastModified();
                long tmLeft = tmNow - tmFile;
                if (tmLeft > tmDiff)
                {
                    Log.i("LogObject", "old file " + aFileName);
                    fileItem.delete();
                }
            }
            catch (Exception e)
            { }
        }
    }

    /**
     * Clears is_posting when LogSession reports back, whatever the response code.
     */
    private LogSession.LogSessionResponse logResponse = new LogSession.LogSessionResponse()
    {
        @Override
        public void onResponse(int code, Object obj)
        {
            is_posting = false;
        }
    };

    private void uploadLog(String text)
    {
        this.is_posting = true;
        if(ZenvivioP2PManager.DEBUG)
            Log.i("LogObject", "post : " + text);
        // Runs on the executor from RequestExecutor, with the JSON text as the only parameter.
        new LogSession(this.logResponse).executeOnExecutor(RequestExecutor.getExecutor(), text);
    }

    private void recordP2PConnect(String cid, long connect_time, int error_code, int p2pType, int p2pMode)
    {
        recordConnection(cid, connect_time, error_code, p2pType, p2pMode, 0);
    }
    private void recordConnection(String cid, long connect_time, int error_code, int p2pType, int p2pMode, int spend_time)
    {
        // Events with any of these four error codes are never stored.
        if(error_code == 1005 || error_code == 3100 || error_code == 3101 || error_code == 3900)
            return;
        LogPackage lp = new LogPackage();
        lp.app_id = packageName;
        // The raw cid is not stored; cid plus the package name is replaced by its MD5 hex digest.
        lp.cid = md5(cid + packageName);
        lp.error_code = error_code;
        lp.p2pType = p2pType;
        lp.p2pMode = p2pMode;
        lp.connect_time = connect_time;
        lp.spend_time = spend_time;
        this.saveEvent(lp);
    }
    /**
     * Builds one object with the device details under DEVICE and the events under a second key;
     * nothing is posted if no package converts.
     */
    private void uploadPackages(List<LogPackage> lst)
    {
        JSONObject header = new JSONObject();
        try
        { header.put("DEVICE", LogPackage.getDeviceJSON()); }
        catch (Exception e)
        { e.printStackTrace(); }
        JSONArray jsonArray = new JSONArray();
        for(LogPackage lp : lst)
        {
            try
            { jsonArray.put(lp.getM2MJSON()); }
            catch (Exception e)
            { e.printStackTrace(); }
        }
        if(jsonArray.length() > 0)
        {
            try
            { header.put("ORBWEBCONNECT", jsonArray); }
            catch (Exception e)
            { e.printStackTrace(); }
            this.uploadLog(header.toString());
        }
    }
    /**
     * Each of the 16 digest bytes becomes two lowercase hex digits, giving a 32-character result;
     * an empty string is returned if MD5 is unavailable.
     */
    private String md5(String s)
    {
        try
        {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();
            StringBuffer hexString = new StringBuffer();
            for (byte aMessageDigest : messageDigest)
                hexString.append(String.format("%02x", aMessageDigest));
            return hexString.toString();
        }
        catch (NoSuchAlgorithmException e)
        { e.printStackTrace(); }
        return "";
    }

    /**
     * init must still be called on the returned instance before logging or event capture does
     * anything.
     */
    public static LogObject getInstance()
    {
        if(LogObject.instance == null)
            LogObject.instance = new LogObject();
        return LogObject.instance;
    }
}
