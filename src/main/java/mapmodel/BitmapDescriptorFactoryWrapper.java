package mapmodel;

import android.content.Context;

import com.google.android.gms.maps.model.MapStyleOptions;

/**
 * Map styles from the app's raw resources.
 */
public final class BitmapDescriptorFactoryWrapper {

    private BitmapDescriptorFactoryWrapper() {
    }

    public static MapStyleOptions loadMapStyle(Context context, int rawResourceId) {
        return MapStyleOptions.loadRawResourceStyle(context, rawResourceId);
    }
}
