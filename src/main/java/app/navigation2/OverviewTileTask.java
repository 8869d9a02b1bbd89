/*
 * Loads an overview tile manifest from the given source, target, scale and cache directory. It
 * then hands the outcome to the fragment's handler. On success, a kind-0 TaskRunnable receives the
 * style and the manifest. On any exception, a kind-4 DispatchRunnable receives only the style, so
 * the fragment can go on without overview tiles.
 */
package app.navigation2;

import android.os.Handler;
import android.util.Log;

import cn.zalleno.mapsdk.internal.OverviewManifest;

import app.offline2.DispatchRunnable;

import java.io.File;

import org.maplibre.android.maps.Style;

public final class OverviewTileTask implements Runnable {
  public final NavigationFragment fragment;
  public final String source;
  public final String target;
  public final float scale;
  public final File cacheDir;
  public final Style style;

  public OverviewTileTask(NavigationFragment fragment, String source, String target, float scale, File cacheDir,
          Style style) {
    this.fragment = fragment;
    this.source = source;
    this.target = target;
    this.scale = scale;
    this.cacheDir = cacheDir;
    this.style = style;
  }

  @Override
  public final void run() {
    String source = this.source;
    String target = this.target;
    float scale = this.scale;
    File cacheDir = this.cacheDir;
    Style style = this.style;
    NavigationFragment fragment = this.fragment;
    Handler uiHandler = fragment.uiHandler;

    // Catching Exception rather than a narrower type means any load failure, including a runtime
    // one, still posts a follow-up.
    try {
      OverviewManifest manifest = OverviewManifest.load(source, target, scale, cacheDir);
      uiHandler.post(new TaskRunnable(fragment, style, manifest, 0));
    } catch (Exception e) {
      Log.w("MapOverview", "Overview tiles unavailable", e);
      uiHandler.post(new DispatchRunnable(fragment, 4, style));
    }

  }
}
