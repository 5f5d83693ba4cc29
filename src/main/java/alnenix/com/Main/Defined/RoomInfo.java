/*
 * Describes a room with a title, icons, an optional camera and a list of sensors. It can be
 * deep-copied, so edits to a copy's sensors don't touch the original.
 */
package alnenix.com.Main.Defined;

import java.util.ArrayList;

public class RoomInfo implements Cloneable{

    public String title;
    public CameraDevice cameraDevice;
    public String icon;
    public String iconName;
    public ArrayList<Sensor> sensors;
    public int Background = 0;

    public RoomInfo(){
        this("", "", "ic_room_6", null);
    }

    public RoomInfo(String title, String icon, String iconName, CameraDevice cameraDevice) {
        this.title = title;
        this.icon = icon;
        this.iconName = iconName;
        this.cameraDevice = cameraDevice;
        this.sensors = new ArrayList<Sensor>();
    }

    /**
     * Each Sensor is cloned into a fresh list, but cameraDevice and the strings remain references
     * shared with the original through super.clone.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        RoomInfo roomInfo = (RoomInfo)super.clone();
        roomInfo.sensors = new ArrayList<Sensor>();
        for (Sensor sensor : sensors) {
            roomInfo.sensors.add((Sensor) sensor.clone());
        }
        return roomInfo;
    }

}
