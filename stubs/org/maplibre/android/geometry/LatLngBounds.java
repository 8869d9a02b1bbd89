// Stands in for MapLibre Android's LatLngBounds (the MapLibre Android SDK needs a native renderer
// that cannot load here, so its classes are replaced as a whole).
package org.maplibre.android.geometry;

import android.os.Parcel;
import android.os.Parcelable;
import java.util.ArrayList;
import java.util.List;

/** A rectangle in degrees, given by its north, east, south and west edges. */
public class LatLngBounds implements Parcelable {
  public static final double MAX_LATITUDE = 90.0;
  public static final double MIN_LATITUDE = -90.0;

  public static final Parcelable.Creator<LatLngBounds> CREATOR =
      new Parcelable.Creator<LatLngBounds>() {
        @Override public LatLngBounds createFromParcel(Parcel in) {
          return new LatLngBounds(in.readDouble(), in.readDouble(), in.readDouble(), in.readDouble());
        }

        @Override public LatLngBounds[] newArray(int size) {
          return new LatLngBounds[size];
        }
      };

  private final double latitudeNorth;
  private final double longitudeEast;
  private final double latitudeSouth;
  private final double longitudeWest;

  /**
   * Public here and with no checks, so any four values, even north below south or NaN, go straight
   * into the bounds; in MapLibre this constructor is package-private, and outside code goes
   * through from or the Builder.
   */
  public LatLngBounds(double northLatitude, double eastLongitude, double southLatitude, double westLongitude) {
    this.latitudeNorth = northLatitude;
    this.longitudeEast = eastLongitude;
    this.latitudeSouth = southLatitude;
    this.longitudeWest = westLongitude;
  }

  public static LatLngBounds world() {
    return from(85.0511287798066, 180.0, -85.0511287798066, -180.0);
  }

  public static LatLngBounds from(double latNorth, double lonEast, double latSouth, double lonWest) {
    if (Double.isNaN(latNorth) || Double.isNaN(latSouth)) throw new IllegalArgumentException("latitude must not be NaN");
    if (Double.isNaN(lonEast) || Double.isNaN(lonWest)) throw new IllegalArgumentException("longitude must not be NaN");
    if (Double.isInfinite(lonEast) || Double.isInfinite(lonWest)) throw new IllegalArgumentException("longitude must not be infinite");
    if (latNorth > MAX_LATITUDE || latNorth < MIN_LATITUDE || latSouth > MAX_LATITUDE || latSouth < MIN_LATITUDE) {
      throw new IllegalArgumentException("latitude must be between -90 and 90");
    }
    if (latNorth < latSouth) throw new IllegalArgumentException("latNorth cannot be less than latSouth");
    if (lonEast < lonWest) throw new IllegalArgumentException("lonEast cannot be less than lonWest");
    return new LatLngBounds(latNorth, lonEast, latSouth, lonWest);
  }

  /** The bounds of Web-Mercator tile (z, x, y). */
  public static LatLngBounds from(int z, int x, int y) {
    return new LatLngBounds(tileLat(y, z), tileLon(x + 1, z), tileLat(y + 1, z), tileLon(x, z));
  }

  private static double tileLat(int y, int z) {
    double n = Math.PI - 2.0 * Math.PI * y / Math.pow(2.0, z);
    return Math.toDegrees(Math.atan(0.5 * (Math.exp(n) - Math.exp(-n))));
  }

  private static double tileLon(int x, int z) {
    return x / Math.pow(2.0, z) * 360.0 - 180.0;
  }

  public double getLatNorth() {
    return latitudeNorth;
  }

  public double getLatSouth() {
    return latitudeSouth;
  }

  public double getLonEast() {
    return longitudeEast;
  }

  public double getLonWest() {
    return longitudeWest;
  }

  public LatLng getNorthEast() {
    return new LatLng(latitudeNorth, longitudeEast);
  }

  public LatLng getSouthWest() {
    return new LatLng(latitudeSouth, longitudeWest);
  }

  public double getLatitudeSpan() {
    return Math.abs(latitudeNorth - latitudeSouth);
  }

  public double getLongitudeSpan() {
    return Math.abs(longitudeEast - longitudeWest);
  }

  public LatLngBounds union(LatLngBounds other) {
    return new LatLngBounds(
        Math.max(latitudeNorth, other.latitudeNorth),
        Math.max(longitudeEast, other.longitudeEast),
        Math.min(latitudeSouth, other.latitudeSouth),
        Math.min(longitudeWest, other.longitudeWest));
  }

  @Override public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof LatLngBounds)) return false;
    LatLngBounds other = (LatLngBounds) o;
    return latitudeNorth == other.latitudeNorth && latitudeSouth == other.latitudeSouth
        && longitudeEast == other.longitudeEast && longitudeWest == other.longitudeWest;
  }

  @Override public int hashCode() {
    return java.util.Objects.hash(latitudeNorth, latitudeSouth, longitudeEast, longitudeWest);
  }

  @Override public String toString() {
    return "N:" + latitudeNorth + "; E:" + longitudeEast + "; S:" + latitudeSouth + "; W:" + longitudeWest;
  }

  @Override public int describeContents() {
    return 0;
  }

  @Override public void writeToParcel(Parcel out, int flags) {
    out.writeDouble(latitudeNorth);
    out.writeDouble(longitudeEast);
    out.writeDouble(latitudeSouth);
    out.writeDouble(longitudeWest);
  }

  /** Collects points and builds the smallest bounds that hold them all. */
  public static final class Builder {
    private final List<LatLng> latLngList = new ArrayList<>();

    public Builder include(LatLng latLng) {
      latLngList.add(latLng);
      return this;
    }

    public Builder includes(List<LatLng> latLngs) {
      latLngList.addAll(latLngs);
      return this;
    }

    public LatLngBounds build() {
      if (latLngList.size() < 2) {
        throw new IllegalStateException("Cannot create a LatLngBounds from " + latLngList.size() + " items");
      }
      double north = -90, south = 90, east = -Double.MAX_VALUE, west = Double.MAX_VALUE;
      for (LatLng p : latLngList) {
        north = Math.max(north, p.getLatitude());
        south = Math.min(south, p.getLatitude());
        east = Math.max(east, p.getLongitude());
        west = Math.min(west, p.getLongitude());
      }
      return new LatLngBounds(north, east, south, west);
    }
  }
}
