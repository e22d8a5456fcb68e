/*
 * Callback that GeolocationManager calls with each received Location fix.
 */
package unique.packagename.features.geolocation;

import android.location.Location;

public interface LocationCallback {

	void onLocation(Location location);
	
}
