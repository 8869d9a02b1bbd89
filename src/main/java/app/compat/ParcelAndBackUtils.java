/*
 * Static pass-throughs for typed Parcel reads of map coordinates and for predictive-back
 * callbacks.
 */
package app.compat;

import android.os.Parcel;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngBounds;

public abstract class ParcelAndBackUtils {
    public static OnBackInvokedCallback asBackCallback(Object obj) {
        // The cast throws ClassCastException unless obj implements OnBackInvokedCallback.
        return (OnBackInvokedCallback) obj;
    }

    /**
     * This typed readParcelable overload exists only from API 33. The loader must be able to load
     * LatLng.
     */
    public static Object readLatLng(Parcel parcel, ClassLoader loader) {
        return parcel.readParcelable(loader, LatLng.class);
    }

    public static void registerBackCallback(OnBackInvokedDispatcher dispatcher, androidx.activity.q_2 callback) {
        // Overlay priority places this callback ahead of default-priority ones, so it receives
        // back events first.
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_OVERLAY, callback);
    }

    public static Object readLatLngBounds(Parcel parcel, ClassLoader loader) {
        return parcel.readParcelable(loader, LatLngBounds.class);
    }
}
