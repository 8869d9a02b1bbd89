/*
 * Lists the travel modes. RoutePlanTask sends WALKING to the route service and any other mode to
 * the local record store.
 */
package app.navigation2;

public enum TravelMode {
  DRIVING,
  WALKING;
}
