/*
 * Purposes a location may serve; clients default to LOCATION.
 */
package app.location;

public enum UsageScope { APP, LOCATION, NAVIGATION, COLLECTION }
