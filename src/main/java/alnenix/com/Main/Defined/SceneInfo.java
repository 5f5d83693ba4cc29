/*
 * Describes a scene as a titled list of sensor components plus an optional built-in siren. Static
 * helpers test whether a title is already in a list. clone copies the components and the siren, so
 * a copy can be edited apart from the original.
 */
package alnenix.com.Main.Defined;

import java.util.ArrayList;
import java.util.List;

public class SceneInfo implements Cloneable {

    public String title;
    public String icon;
    public String iconName;
    public List<SensorComps> sensorComps;
    public BuildinSiren buildinSiren;
    public int ID = 0;
    public int invisible = 0;

    public SceneInfo(){
        this("", "", "ic_room_57");
    }

    public SceneInfo(String title, String icon, String iconName) {
        this.sensorComps = new ArrayList<>();
        this.title = title;
        this.icon = icon;
        this.iconName = iconName;
    }

    /**
     * Stores the given list itself, so later changes the caller makes to that list show up in this
     * scene.
     */
    public SceneInfo(String title, String icon, String iconName, List<SensorComps> sensorComps) {
        this.title = title;
        this.icon = icon;
        this.iconName = iconName;
        this.sensorComps = sensorComps;
    }

    public static boolean isSceneExisted(List<SceneInfo> scenes, SceneInfo scene){
        return isSceneExisted(scenes, scene.title);
    }

    /**
     * Compares titles with equals, which is case-sensitive; a scene in the list with a null title
     * throws NullPointerException.
     */
    public static boolean isSceneExisted(List<SceneInfo> scenes, String title){
        for (SceneInfo scene : scenes) {
            if (scene.title.equals(title))
                return true;
        }
        return false;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        SceneInfo sceneInfo = (SceneInfo) super.clone();
        sceneInfo.sensorComps = new ArrayList<>();
        for (SensorComps sensorComp : sensorComps) {
            sceneInfo.sensorComps.add((SensorComps) sensorComp.clone());
        }
        // When there is no siren, the copy's siren stays null.
        if (buildinSiren != null) {
            sceneInfo.buildinSiren = (BuildinSiren)buildinSiren.clone();
        }
        return sceneInfo;
    }

    /**
     * Returns a new list holding each component's sensor in the same order; the sensors themselves
     * are not copied.
     */
    public ArrayList<Sensor> getSensors(){
        ArrayList<Sensor> sensors = new ArrayList<>();
        for (SensorComps sensorComp : sensorComps) {
            sensors.add(sensorComp.sensor);
        }
        return sensors;
    }
}
