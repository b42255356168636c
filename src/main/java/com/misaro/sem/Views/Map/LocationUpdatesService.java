package com.misaro.sem.Views.Map;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Takes GPS fixes from the system while the map has asked for them, also after the map has
 * unbound, and hands each fix on by local broadcast under both the foreground and the background
 * action; MapFragment listens to one of them at a time.
 */
public class LocationUpdatesService extends Service implements LocationListener {
    private static final String PACKAGE_NAME = "com.misaro.sem.views.map.locationupdatesforegroundservice";
    private static final String ACTION_FOREGROUND_BROADCAST = PACKAGE_NAME + ".foreground_broadcast";
    private static final String ACTION_BACKGROUND_BROADCAST = PACKAGE_NAME + ".background_broadcast";
    private static final String EXTRA_LOCATION = PACKAGE_NAME + ".location";

    private static final long UPDATE_INTERVAL_MS = 10000;

    private final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        public LocationUpdatesService getService() {
            return LocationUpdatesService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Started as well as bound, so the updates go on when the map unbinds.
     */
    @SuppressLint("MissingPermission")
    public void requestLocationUpdates() {
        startService(new Intent(getApplicationContext(), LocationUpdatesService.class));
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, UPDATE_INTERVAL_MS, 0, this, Looper.getMainLooper());
    }

    public void removeLocationUpdates() {
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        locationManager.removeUpdates(this);
        stopSelf();
    }

    @Override
    public void onLocationChanged(Location location) {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        broadcastManager.sendBroadcast(new Intent(ACTION_FOREGROUND_BROADCAST).putExtra(EXTRA_LOCATION, location));
        broadcastManager.sendBroadcast(new Intent(ACTION_BACKGROUND_BROADCAST).putExtra(EXTRA_LOCATION, location));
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
}
