package location;

import android.location.Location;
import android.location.LocationManager;

/**
 * The device's last known location, read from the platform LocationManager.
 */
public class LocationApi {
    public static final LocationApi provider = new LocationApi();

    /** The newest last-known fix of the enabled providers, or null. */
    public Location getLastLocation(LocationManager locationManager) {
        Location best = null;
        for (String name : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(name);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }
}
