package com.t2c.zuppacsfs;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import java.util.List;

/**
 * The freshest fix of the GPS or network provider, and the address geocoded from it. It asks
 * both providers for updates, so that their last fixes stay fresh.
 */
public class LocationFinder implements LocationListener {
    public static final String TAG = "LOC_FINDER";
    static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final LocationManager manager;
    private Location lastLocation = null;
    Geocoder geocoder = null;

    public LocationFinder(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : PROVIDERS) {
            try {
                manager.requestLocationUpdates(provider, 1000, 0, this);
            } catch (SecurityException | IllegalArgumentException e) {
                Log.e(TAG, "NO UPDATES FROM " + provider + ": " + e.getMessage());
            }
        }
    }

    /** The newest fix of an enabled provider, or null when there is none. */
    public Location getLocation() {
        Location best = null;
        for (String provider : PROVIDERS) {
            try {
                if (manager.isProviderEnabled(provider)) {
                    Location fix = manager.getLastKnownLocation(provider);
                    if (fix != null && (best == null || fix.getTime() > best.getTime())) {
                        best = fix;
                    }
                }
            } catch (SecurityException e) {
                Log.e(TAG, "NO ACCESS TO " + provider);
            }
        }
        if (best != null) {
            lastLocation = best;
        }
        return best;
    }

    /** The first address line geocoded from the last fix, or null when there is none. */
    public String getAddressLine(Context context) {
        if (lastLocation == null || !Geocoder.isPresent()) {
            return null;
        }
        try {
            if (geocoder == null) {
                geocoder = new Geocoder(context);
            }
            List<Address> addresses = geocoder.getFromLocation(lastLocation.getLatitude(), lastLocation.getLongitude(), 1);
            if (addresses == null || addresses.isEmpty()) {
                return null;
            }
            return addresses.get(0).getAddressLine(0);
        } catch (Exception e) {
            Log.e(TAG, "GEOCODE FAIL: " + e.getMessage());
            return null;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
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
