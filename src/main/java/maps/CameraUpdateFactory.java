package maps;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * Google's CameraUpdateFactory, handing out wrapped updates.
 */
public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate(
                com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(position));
    }
}
