package mapmodel;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Builds the MarkerOptions of a marker.
 */
public class MarkerOptionsBuilder {

    private final MarkerOptions options = new MarkerOptions();

    public MarkerOptionsBuilder position(LatLng position) {
        options.position(position);
        return this;
    }

    public MarkerOptionsBuilder title(String title) {
        options.title(title);
        return this;
    }

    public MarkerOptionsBuilder snippet(String snippet) {
        options.snippet(snippet);
        return this;
    }

    public MarkerOptionsBuilder icon(BitmapDescriptor icon) {
        options.icon(icon);
        return this;
    }

    public MarkerOptions build() {
        return options;
    }
}
