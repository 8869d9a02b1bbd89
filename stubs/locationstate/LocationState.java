// Stand-in for the location listener state that androidx.core.location.LocationManagerCompat keeps
// per LocationManager (renamed locationstate.LocationState); nothing reads it yet.
package locationstate;

public final class LocationState {
}
