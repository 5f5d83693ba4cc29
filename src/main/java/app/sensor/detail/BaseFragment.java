package app.sensor.detail;

/**
 * The base the colour dimmer, IR remote and siren screens name: a sensor detail screen
 * (SensorDetailFragment), so Sensor.getSensorFragment can return them and their layouts get the
 * shared views (title, status, icon, room, bottom bar) bound for them.
 */
public class BaseFragment extends SensorDetailFragment {
}
