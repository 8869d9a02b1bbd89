/*
 * Lets a window's content draw under the system bars by turning off decor fitting.
 */
package cn.zalleno.mapsdk.internal;

import android.view.Window;

public abstract class EdgeToEdgeHelper {
	public static void disableFitSystemWindows(Window window) {
		window.setDecorFitsSystemWindows(false);
	}
}
