package alnenix.com.Main.Util;

import android.content.Context;

import alnenix.com.Main.Defined.Global_Value;
import alnenix.com.Main.Defined.Interface;
import alnenix.com.Main.Defined.Sensor;
import app.gateway.DeviceCommands;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the device grid's sensors (Global_Value.sensors) in step with what the user asked to see.
 */
public class DeviceSyncUtil {

    /** Lost sensors left out of the grid while lost devices are hidden, in their order. */
    private static List<Sensor> hiddenLost = new ArrayList<Sensor>();

    /** Grid place each sensor of hiddenLost had, in the same order. */
    private static List<Integer> hiddenAt = new ArrayList<Integer>();

    /**
     * Lost sensors (Sensor.isLost) leave the grid unless the "show lost devices" preference is on,
     * and come back, as they were, when it is. Only sensors of devices still on interfaces stay;
     * the grid keeps its order and the device page redraws (update 100). The last argument
     * changes nothing.
     */
    public static void updateLostDevices(Context context, List<Interface> interfaces, boolean unused) {
        boolean showLost = AppPreferences.isShowLostDevices(context);
        List<Sensor> known = new ArrayList<Sensor>(Global_Value.sensors);
        for (int i = 0; i < hiddenLost.size(); i++) {
            known.add(Math.min(hiddenAt.get(i), known.size()), hiddenLost.get(i));
        }
        ArrayList<Sensor> shown = new ArrayList<Sensor>();
        hiddenLost = new ArrayList<Sensor>();
        hiddenAt = new ArrayList<Integer>();
        for (Sensor sensor : known) {
            boolean onInterfaces = false;
            for (Interface iface : interfaces) {
                onInterfaces |= iface.devices.contains(sensor.getDevice());
            }
            if (onInterfaces) {
                if (!showLost && sensor.isLost) hiddenAt.add(shown.size() + hiddenLost.size());
                (showLost || !sensor.isLost ? shown : hiddenLost).add(sensor);
            }
        }
        Global_Value.sensors = shown;
        ViewUtil.sendRefresh(context, 100, "DeviceFragment");
    }

    // MainActivity's sync commands.

    /** The grid's sensors in step with interfaces (cmd 202), as updateLostDevices. */
    public static void syncInterfaces(Context context, List<Interface> interfaces, boolean unused) {
        updateLostDevices(context, interfaces, unused);
    }

    /** The grid's sensors in step with the gateway's interfaces (cmd 233). */
    public static void syncSensors(Context context) {
        syncInterfaces(context, Global_Value.interfaces, false);
    }

    /** Reads all of the gateway's data again and the pages redraw (cmd 41). */
    public static void syncAllDevices(Context context) {
        DeviceCommands.refreshDeviceList(context);
    }

    /** The cameras are part of the gateway's data: all of it is read again (cmd 277). */
    public static void syncCameras(Context context) {
        syncAllDevices(context);
    }
}
