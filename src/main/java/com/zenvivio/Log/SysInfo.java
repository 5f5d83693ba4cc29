package com.zenvivio.Log;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Facts about the phone that go with each connection-log upload (LogPackage's device block):
 * Bluetooth, NFC, telephony, Wi-Fi and the network operator. Each answer is read when asked;
 * a fact the app may not read is reported as absent.
 */
public class SysInfo
{
    private static SysInfo instance = null;
    private Context context;

    private SysInfo(Context context)
    {
        this.context = context.getApplicationContext();
    }

    public static SysInfo getInstance(Context context)
    {
        if (instance == null)
            instance = new SysInfo(context);
        return instance;
    }

    private boolean hasFeature(String feature)
    {
        return context.getPackageManager().hasSystemFeature(feature);
    }

    /**
     * "4.0" for a Bluetooth Low Energy radio, "2.1" for a classic one, "" for none.
     */
    public String getBluetoothVersion()
    {
        if (hasFeature(PackageManager.FEATURE_BLUETOOTH_LE))
            return "4.0";
        if (hasFeature(PackageManager.FEATURE_BLUETOOTH))
            return "2.1";
        return "";
    }

    public boolean isBluetoothEnabled()
    {
        try
        {
            BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
            return adapter != null && adapter.isEnabled();
        }
        catch (SecurityException e)
        { return false; }
    }

    public boolean hasNFC()
    {
        return hasFeature(PackageManager.FEATURE_NFC);
    }

    public boolean hasTelephony()
    {
        return hasFeature(PackageManager.FEATURE_TELEPHONY);
    }

    public boolean isWifiConnected()
    {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public String getCurrentNetworkOperator()
    {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String name = manager == null ? null : manager.getNetworkOperatorName();
        return name == null ? "" : name;
    }
}
