/*
 * Accuracy priority choices; changing the priority drops the client's cached fix.
 */
package app.location;

public enum LocationPriority {
   Hight_Accuracy,
   Battery_Saving,
   Device_Sensors
}
