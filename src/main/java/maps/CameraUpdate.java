package maps;

/**
 * Wraps Google's CameraUpdate.
 */
public class CameraUpdate {

    final com.google.android.gms.maps.CameraUpdate update;

    CameraUpdate(com.google.android.gms.maps.CameraUpdate update) {
        this.update = update;
    }
}
