// Stand-in for the Tencent location SDK's manager, a location device: it takes the newest fix
// from Android's LocationManager and hands it to the listener on the main thread at the requested
// interval, or an error code with a reason when there is no permission or no fix.
package com.tencent.map.geolocation;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class TencentLocationManager {
    public static final int ERROR_NO_PERMISSION = 1;
    public static final int ERROR_NO_FIX = 2;

    private static TencentLocationManager instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<TencentLocationListener, Runnable> updates = new HashMap<>();

    private TencentLocationManager(Context context) {
        this.context = context;
    }

    public static synchronized TencentLocationManager getInstance(Context context) {
        // one manager an application
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new TencentLocationManager(context.getApplicationContext());
        }
        return instance;
    }

    // Fixes are handed on as the device gives them, whatever the type.
    public void setCoordinateType(int coordinateType) {
    }

    public int requestLocationUpdates(final TencentLocationRequest request, final TencentLocationListener listener) {
        removeUpdates(listener);
        Runnable update = new Runnable() {
            @Override
            public void run() {
                // posted first: the listener may remove its updates
                handler.postDelayed(this, request.getInterval());
                deliver(listener);
            }
        };
        updates.put(listener, update);
        handler.post(update);
        // Always 0 here, where the SDK's requestLocationUpdates returns a nonzero code when it
        // can't start.
        return 0;
    }

    public void removeUpdates(TencentLocationListener listener) {
        Runnable update = updates.remove(listener);
        if (update != null) {
            handler.removeCallbacks(update);
        }
    }

    private void deliver(TencentLocationListener listener) {
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            listener.onLocationChanged(new Fix(null), ERROR_NO_PERMISSION, "no location permission");
            return;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        if (newest == null) {
            listener.onLocationChanged(new Fix(null), ERROR_NO_FIX, "no location fix");
        } else {
            listener.onLocationChanged(new Fix(newest), 0, "ok");
        }
    }

    private static class Fix implements TencentLocation {
        private final Location location;

        Fix(Location location) {
            this.location = location;
        }

        @Override
        public double getLatitude() {
            return location == null ? 0 : location.getLatitude();
        }

        @Override
        public double getLongitude() {
            return location == null ? 0 : location.getLongitude();
        }
    }
}
