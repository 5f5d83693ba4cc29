package com.app.sensor.detail;

/**
 * The door lock's user-code screen as SensorObservable addresses it: every door-lock event also
 * goes out on this action, for a user-code screen to follow while it is open. No screen of the
 * app opens one, so only the action is here.
 */
public class DoorLockUserFragment {
    public static String eventAction = "DoorLockUserFragment";
}
