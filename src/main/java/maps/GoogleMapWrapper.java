package maps;

import android.annotation.SuppressLint;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MapStyleOptions;

import mapmodel.MarkerOptionsBuilder;
import mapmodel.MarkerWrapper;

/**
 * Wraps a GoogleMap; markers come and go as MarkerWrapper.
 */
public class GoogleMapWrapper {

    private final GoogleMap map;

    public GoogleMapWrapper(GoogleMap map) {
        this.map = map;
    }

    /**
     * GoogleMap.InfoWindowAdapter over MarkerWrapper.
     */
    public interface InfoWindowAdapter {
        View getInfoWindow(MarkerWrapper markerWrapper);

        View getInfoContents(MarkerWrapper markerWrapper);
    }

    // callers check the location permission first
    @SuppressLint("MissingPermission")
    public void setMyLocationEnabled(boolean enabled) {
        map.setMyLocationEnabled(enabled);
    }

    public void setTrafficEnabled(boolean enabled) {
        map.setTrafficEnabled(enabled);
    }

    public void setBuildingsEnabled(boolean enabled) {
        map.setBuildingsEnabled(enabled);
    }

    public void setIndoorEnabled(boolean enabled) {
        map.setIndoorEnabled(enabled);
    }

    public UiSettings getUiSettings() {
        return map.getUiSettings();
    }

    public void setMapStyle(MapStyleOptions style) {
        map.setMapStyle(style);
    }

    public void setInfoWindowAdapter(final InfoWindowAdapter adapter) {
        map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                return adapter.getInfoWindow(new MarkerWrapper(marker));
            }

            @Override
            public View getInfoContents(Marker marker) {
                return adapter.getInfoContents(new MarkerWrapper(marker));
            }
        });
    }

    public void moveCamera(CameraUpdate cameraUpdate) {
        map.moveCamera(cameraUpdate.update);
    }

    public MarkerWrapper addMarker(MarkerOptionsBuilder options) {
        return new MarkerWrapper(map.addMarker(options.build()));
    }
}
