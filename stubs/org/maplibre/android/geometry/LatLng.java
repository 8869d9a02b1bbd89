// Stands in for MapLibre Android's LatLng (the MapLibre Android SDK needs a native renderer that
// cannot load here, so its classes are replaced as a whole).
package org.maplibre.android.geometry;

import android.os.Parcel;
import android.os.Parcelable;

/** A geographical point in degrees. */
public class LatLng implements Parcelable {
  public static final Parcelable.Creator<LatLng> CREATOR =
      new Parcelable.Creator<LatLng>() {
        @Override public LatLng createFromParcel(Parcel in) {
          return new LatLng(in.readDouble(), in.readDouble(), in.readDouble());
        }

        @Override public LatLng[] newArray(int size) {
          return new LatLng[size];
        }
      };

  private double latitude;
  private double longitude;
  private double altitude;

  public LatLng() {}

  public LatLng(double latitude, double longitude) {
    setLatitude(latitude);
    setLongitude(longitude);
  }

  public LatLng(double latitude, double longitude, double altitude) {
    this(latitude, longitude);
    this.altitude = altitude;
  }

  public double getLatitude() {
    return latitude;
  }

  public void setLatitude(double latitude) {
    if (Double.isNaN(latitude)) throw new IllegalArgumentException("latitude must not be NaN");
    if (Math.abs(latitude) > 90.0) throw new IllegalArgumentException("latitude must be between -90 and 90");
    this.latitude = latitude;
  }

  public double getLongitude() {
    return longitude;
  }

  public void setLongitude(double longitude) {
    if (Double.isNaN(longitude)) throw new IllegalArgumentException("longitude must not be NaN");
    if (Double.isInfinite(longitude)) throw new IllegalArgumentException("longitude must not be infinite");
    this.longitude = longitude;
  }

  /** Returns this point with its longitude brought into [-180, 180). */
  public LatLng wrap() {
    double lon = ((longitude + 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
    return new LatLng(latitude, lon, altitude);
  }

  @Override public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof LatLng)) return false;
    LatLng other = (LatLng) o;
    return Double.compare(other.latitude, latitude) == 0
        && Double.compare(other.longitude, longitude) == 0
        && Double.compare(other.altitude, altitude) == 0;
  }

  @Override public int hashCode() {
    return java.util.Objects.hash(latitude, longitude, altitude);
  }

  @Override public String toString() {
    return "LatLng [latitude=" + latitude + ", longitude=" + longitude + ", altitude=" + altitude + "]";
  }

  @Override public int describeContents() {
    return 0;
  }

  @Override public void writeToParcel(Parcel out, int flags) {
    out.writeDouble(latitude);
    out.writeDouble(longitude);
    out.writeDouble(altitude);
  }
}
