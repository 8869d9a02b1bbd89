/*
 * Two-valued choice between TIME and DISTANCE.
 */
package app.guidance;

public enum WeightMode {
	TIME,
	DISTANCE
}
