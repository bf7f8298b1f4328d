package mapmodel;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/**
 * Wraps a Marker on the map.
 */
public class MarkerWrapper {

    private final Marker marker;

    public MarkerWrapper(Marker marker) {
        this.marker = marker;
    }

    public String getTitle() {
        return marker.getTitle();
    }

    public String getSnippet() {
        return marker.getSnippet();
    }

    public void setTitle(String title) {
        marker.setTitle(title);
    }

    public void setSnippet(String snippet) {
        marker.setSnippet(snippet);
    }

    public void setPosition(LatLng position) {
        marker.setPosition(position);
    }

    public void remove() {
        marker.remove();
    }
}
