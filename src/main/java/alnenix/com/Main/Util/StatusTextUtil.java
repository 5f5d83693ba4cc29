package alnenix.com.Main.Util;

import android.content.Context;

import com.IN.me.home.automation2015.R;

import alnenix.com.Main.Defined.Global_Value;

/**
 * Texts for the two digits of a scene-status value (functype 44): the tens digit is the scene's
 * place in Global_Value.sceneInfos counted from 1, the units digit what the scene did (1 started,
 * 2 done, 3 failed). The macro trigger dialog builds the value the same way.
 */
public class StatusTextUtil {

    /** The scene's title, or "" when no scene has that place. */
    public static String getFirstDigitText(Context context, int digit) {
        if (digit < 1 || digit > Global_Value.sceneInfos.size()) {
            return "";
        }
        return Global_Value.sceneInfos.get(digit - 1).title;
    }

    /** started, done or failed, or "" for another digit. */
    public static String getSecondDigitText(Context context, int digit) {
        switch (digit) {
            case 1:
                return context.getString(R.string.string_UI_scene_started);
            case 2:
                return context.getString(R.string.string_message_done);
            case 3:
                return context.getString(R.string.string_UI_scene_failed);
            default:
                return "";
        }
    }
}
