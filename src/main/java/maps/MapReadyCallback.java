package maps;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

/**
 * An OnMapReadyCallback that hands the ready map on wrapped.
 */
public interface MapReadyCallback extends OnMapReadyCallback {

    void onMapReady(GoogleMapWrapper googleMap);

    @Override
    default void onMapReady(GoogleMap googleMap) {
        onMapReady(new GoogleMapWrapper(googleMap));
    }
}
