/*
 * Stand-in for the colour picker library's ColorObserver (top.defaults.colorpicker, not served):
 * told each colour the ColorPickerView takes. fromUser: picked by touch; shouldPropagate: the
 * colour should go on to whatever the picker controls.
 */
package top.defaults.colorpicker;

public interface ColorObserver {
    void onColor(int color, boolean fromUser, boolean shouldPropagate);
}
