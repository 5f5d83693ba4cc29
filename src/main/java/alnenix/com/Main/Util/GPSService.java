/*
 * Started service that reports the device location to receivers of the SettingFragment.fragmentTag
 * broadcast action. Each start first sends a SHOW_PROGRESS command. It then registers one listener
 * on the GPS provider and one on the network provider. Every fix from either provider is sent as a
 * GET_LOCATION command carrying longitude and latitude. Both listeners are kept in fields so they
 * can be unregistered before re-registering and when the service is destroyed. Broadcasts go
 * through LocalBroadcastManager, so only receivers inside this app get them.
 */
package alnenix.com.Main.Util;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import app.macro.SettingFragment;

public class GPSService extends Service {
    private LocationManager locationManager;
    private LocationListener gpsListener;
    private LocationListener networkListener;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound; it runs only when started.
        return null;
    }

    @Override
    public void onDestroy() {
        removeLocationUpdates();
        super.onDestroy();
    }

    /**
     * Does nothing when updates were never started. It clears each field after unregistering, so a
     * second call has no effect.
     */
    private void removeLocationUpdates() {
        if (locationManager == null) {
            return;
        }
        if (gpsListener != null) {
            locationManager.removeUpdates(gpsListener);
            gpsListener = null;
        }
        if (networkListener != null) {
            locationManager.removeUpdates(networkListener);
            networkListener = null;
        }
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // The default onStartCommand still calls onStart, so each startService call lands here and
        // requests updates again.
        super.onStart(intent, startId);
        showProgress();
    }

    private void showProgress() {
        Bundle bundle = new Bundle();
        bundle.putString("cmd", "SHOW_PROGRESS");
        Intent intent = new Intent(SettingFragment.fragmentTag);
        intent.putExtras(bundle);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        startLocationUpdates();
    }

    /**
     * 將經緯度資訊傳給各頁面顯示
     */
    private void broadcastLocation(Location location) {
        // A null fix is dropped without sending anything.
        if (location != null) {
            Double longitude = location.getLongitude();
            Double latitude = location.getLatitude();
            Bundle bundle = new Bundle();
            bundle.putString("cmd", "GET_LOCATION");
            bundle.putDouble("longitude", longitude);
            bundle.putDouble("latitude", latitude);
            Intent intent = new Intent(SettingFragment.fragmentTag);
            intent.putExtras(bundle);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    /**
     * Clears any earlier listeners first, so repeated starts don't leave duplicate registrations
     * firing twice per fix. The suppression means the caller must already hold location
     * permission; without it, requestLocationUpdates throws SecurityException.
     */
    @SuppressLint("MissingPermission")
    private void startLocationUpdates() {
        removeLocationUpdates();
        locationManager = (LocationManager) getApplicationContext().getSystemService(LOCATION_SERVICE);
        //Request location updates at the given interval
        long minTimeMs = 15L;// = 15 milliseconds
        float minDistanceM = 10.0F;// = 10 meters
        // The listener is assigned inline so removeLocationUpdates can later unregister this exact
        // instance; the network listener below works the same way.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTimeMs, minDistanceM,
                gpsListener = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        broadcastLocation(location);
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {

                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                    }
                });

        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTimeMs, minDistanceM,
                networkListener = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        broadcastLocation(location);
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {

                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                    }
                });
    }
}
