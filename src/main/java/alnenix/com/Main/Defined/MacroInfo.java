/*
 * Holds one macro's settings: title and icon, priority, a user message and a list of enabled
 * notifications, a scene, a trigger list and several int fields. A macro is built with defaults or
 * from another macro, matched by title against a list, deep-copied through clone, and asked for
 * the sensors behind its triggers.
 */
package alnenix.com.Main.Defined;

import java.util.ArrayList;
import java.util.List;

public class MacroInfo implements Cloneable {

    public String title;
    public String icon;
    public String iconName;

    public int priority;
    public String user_notification_message;
    public ArrayList<String> enabled_notifications;
    public SceneInfo sceneInfo;
    public boolean isUsedScene;

    public ArrayList<Trigger> triggers = new ArrayList<>();
    public int invisible = 0;
    public int enabled = 0;
    public int duration;
    public int duration_type = 0;
    public int trigger_timeout = 0;

    public MacroInfo() {
        this("", "", "ic_room_57");
    }

    public MacroInfo(String t) {
        this(t, "", "ic_room_57");
    }

    /**
     * Fills the fields that have no initializer; triggers keeps its empty list and duration stays
     * 0.
     */
    public MacroInfo(String t, String i, String in) {
        title = t;
        icon = i;
        iconName = in;
        priority = 0;
        user_notification_message = "";
        enabled_notifications = new ArrayList<>();
        sceneInfo = new SceneInfo();
        isUsedScene = false;
    }

    /**
     * Shares, rather than copies, the source's notification list, SceneInfo and trigger list, so a
     * change through one macro shows in the other; clone gives an independent copy. invisible,
     * duration_type and trigger_timeout are not passed on and stay 0.
     */
    public MacroInfo(MacroInfo macroInfo) {
        this(macroInfo.title, macroInfo.icon, macroInfo.iconName,
                macroInfo.priority, macroInfo.user_notification_message, macroInfo.enabled_notifications,
                macroInfo.sceneInfo, macroInfo.isUsedScene, macroInfo.triggers, macroInfo.duration, macroInfo.enabled);
    }

    public MacroInfo(String t, String i, String in, int p, String user_msg, ArrayList<String> en, SceneInfo sceneInfo, Boolean isUsedScene, ArrayList<Trigger> tg, int duration, int enabled) {
        title = t;
        icon = i;
        iconName = in;
        priority = p;
        user_notification_message = user_msg;
        enabled_notifications = en;
        this.sceneInfo = sceneInfo;
        this.isUsedScene = isUsedScene;
        triggers = tg;
        this.enabled = enabled;
        this.duration = duration;
    }

    public static boolean isMacroExisted(List<MacroInfo> macroInfos, MacroInfo macroInfo) {
        return isMacroExisted(macroInfos, macroInfo.title);
    }

    /**
     * Case-sensitive title comparison; returns true on the first match and false for an empty
     * list.
     */
    public static boolean isMacroExisted(List<MacroInfo> macroInfos, String title) {
        for (MacroInfo elm : macroInfos) {
            if (elm.title.equals(title)) {
                return true;
            }
        }

        return false;
    }

    /**
     * The clone gets its own SceneInfo, cloned triggers in the same order and a new notification
     * list; the immutable strings themselves are shared.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        MacroInfo mi = (MacroInfo) super.clone();

        mi.sceneInfo = (SceneInfo) sceneInfo.clone();
        mi.triggers = new ArrayList<>();
        for (Trigger trigger : triggers) {
            mi.triggers.add((Trigger) trigger.clone());
        }
        mi.enabled_notifications = new ArrayList<>();
        for (String notification : enabled_notifications) {
            mi.enabled_notifications.add(notification);
        }

        return mi;
    }

    /**
     * Triggers without a sensor are skipped, so the result can be shorter than triggers; order
     * follows the trigger list.
     */
    public ArrayList<Sensor> getTriggerSensors() {
        ArrayList<Sensor> sensors = new ArrayList<>();

        for (Trigger trigger : triggers) {
            if (trigger.getSensor() != null) {
                sensors.add(trigger.getSensor());
            }
        }

        return sensors;
    }
}
