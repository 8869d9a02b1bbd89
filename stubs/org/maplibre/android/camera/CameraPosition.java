// Stands in for MapLibre Android's CameraPosition (the MapLibre Android SDK needs a native renderer
// that cannot load here, so its classes are replaced as a whole).
package org.maplibre.android.camera;

import android.os.Parcel;
import android.os.Parcelable;
import java.util.Arrays;
import org.maplibre.android.geometry.LatLng;

/**
 * An immutable camera: target, zoom, tilt and bearing in degrees, and padding (left, top, right,
 * bottom) in pixels. In a position made by a Builder, -1 (or a null target or padding) means "keep
 * the map's current value" when the position is applied.
 */
public final class CameraPosition implements Parcelable {
  public static final CameraPosition DEFAULT =
      new CameraPosition(new LatLng(), 0, 0, 0, new double[] {0, 0, 0, 0});

  public static final Parcelable.Creator<CameraPosition> CREATOR =
      new Parcelable.Creator<CameraPosition>() {
        @Override public CameraPosition createFromParcel(Parcel in) {
          double bearing = in.readDouble();
          LatLng target = in.readParcelable(LatLng.class.getClassLoader(), LatLng.class);
          double tilt = in.readDouble();
          double zoom = in.readDouble();
          double[] padding = in.createDoubleArray();
          return new CameraPosition(target, zoom, tilt, bearing, padding);
        }

        @Override public CameraPosition[] newArray(int size) {
          return new CameraPosition[size];
        }
      };

  public final double bearing;
  public final LatLng target;
  public final double tilt;
  public final double zoom;
  public final double[] padding;

  public CameraPosition(LatLng target, double zoom, double tilt, double bearing, double[] padding) {
    this.target = target;
    this.bearing = bearing;
    this.tilt = tilt;
    this.zoom = zoom;
    this.padding = padding;
  }

  @Override public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    CameraPosition other = (CameraPosition) o;
    return java.util.Objects.equals(target, other.target)
        && zoom == other.zoom && tilt == other.tilt && bearing == other.bearing
        && Arrays.equals(padding, other.padding);
  }

  @Override public int hashCode() {
    return java.util.Objects.hash(target, zoom, tilt, bearing, Arrays.hashCode(padding));
  }

  @Override public String toString() {
    return "Target: " + target + ", Zoom:" + zoom + ", Bearing:" + bearing + ", Tilt:" + tilt
        + ", Padding:" + Arrays.toString(padding);
  }

  @Override public int describeContents() {
    return 0;
  }

  @Override public void writeToParcel(Parcel out, int flags) {
    out.writeDouble(bearing);
    out.writeParcelable(target, flags);
    out.writeDouble(tilt);
    out.writeDouble(zoom);
    out.writeDoubleArray(padding);
  }

  /** Builds a CameraPosition; unset values stay -1 (null for target and padding). */
  public static final class Builder {
    private double bearing = -1;
    private LatLng target = null;
    private double tilt = -1;
    private double zoom = -1;
    private double[] padding = null;

    public Builder() {}

    public Builder(CameraPosition previous) {
      if (previous != null) {
        this.bearing = previous.bearing;
        this.target = previous.target;
        this.tilt = previous.tilt;
        this.zoom = previous.zoom;
        this.padding = previous.padding;
      }
    }

    public Builder bearing(double bearing) {
      double direction = bearing;
      while (direction >= 360) direction -= 360;
      while (direction < 0) direction += 360;
      this.bearing = direction;
      return this;
    }

    public Builder target(LatLng location) {
      this.target = location;
      return this;
    }

    public Builder tilt(double tilt) {
      this.tilt = Math.max(0, Math.min(60, tilt));
      return this;
    }

    public Builder zoom(double zoom) {
      this.zoom = zoom;
      return this;
    }

    public Builder padding(double left, double top, double right, double bottom) {
      this.padding = new double[] {left, top, right, bottom};
      return this;
    }

    public CameraPosition build() {
      return new CameraPosition(target, zoom, tilt, bearing, padding);
    }
  }
}
