/*
 * Immutable step list plus a truncated flag; the constructor copies the input, so later changes to
 * the caller's list don't show through.
 */
package app.guidance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class RouteSegments {
	public static final RouteSegments EMPTY =
			new RouteSegments(Collections.emptyList(), false);

	public final boolean truncated;
	public final List steps;

	public RouteSegments(List steps, boolean truncated) {
		this.truncated = truncated;
		this.steps = Collections.unmodifiableList(new ArrayList(steps));
	}
}
