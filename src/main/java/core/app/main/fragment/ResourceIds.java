package core.app.main.fragment;

/**
 * The local broadcast action of the macro list page (app.macro.MacroFragment). Callers name it
 * actionName, target or refreshTarget: one action, on which update 100 reloads the list, 78
 * re-lays it out for the orientation and 60 carries the gateway's time.
 */
public class ResourceIds {

    public static final String actionName = "MacroFragment";
    public static final String target = actionName;
    public static final String refreshTarget = actionName;
}
