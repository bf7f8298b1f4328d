/*
 * An immutable value holding a cell's coordinates and address, with a conversion to the maps
 * LatLng type.
 */
package location;

import com.google.android.gms.maps.model.LatLng;

/**
 * A cell's position as the server answers it: latitude, longitude and address.
 */
public class CellLocation2 {

    private final double latitude;
    private final double longitude;
    private final String address;

    public CellLocation2(double latitude, double longitude, String address) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.address = address;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getAddress() {
        return address;
    }

    public LatLng getLatLng() {
        // Creates a new LatLng on each call; the fields themselves never change.
        return new LatLng(latitude, longitude);
    }
}
