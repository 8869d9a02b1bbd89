/*
 * Chains the style refresh steps. It wraps layer loading in a LayerLoadTask, passes that task to
 * an ImageLoadTask's constructor, and runs the image task directly. The style, generation and
 * database go to both tasks, so both can be checked against the same style load.
 */
package app.navigation2;

import cn.zalleno.mapsdk.internal.MapDataDatabase;

import app.navigation.NavigationHelper;

import java.util.List;

import org.maplibre.android.maps.Style;

public final class StyleUpdateTask implements Runnable {
  public final NavigationFragment fragment;
  public final Style style;
  public final List images;
  public final long generation;
  public final MapDataDatabase engine;
  public final String payload;
  public final List primaryLayers;
  public final List secondaryLayers;

  public StyleUpdateTask(NavigationFragment fragment, Style style, List images, long generation,
          MapDataDatabase engine,
          String payload,
          List primaryLayers,
          List secondaryLayers) {
    this.fragment = fragment;
    this.style = style;
    this.images = images;
    this.generation = generation;
    this.engine = engine;
    this.payload = payload;
    this.primaryLayers = primaryLayers;
    this.secondaryLayers = secondaryLayers;
  }

  @Override
  public final void run() {
    NavigationHelper[] poiCategories = NavigationFragment.POI_CATEGORIES;
    this.fragment.getClass();
    LayerLoadTask layerTask =
        new LayerLoadTask(this.fragment, this.generation, this.engine, this.payload, this.style,
            this.primaryLayers, this.secondaryLayers);
    ImageLoadTask imageTask =
        new ImageLoadTask(this.fragment, this.style, this.generation, this.images, layerTask);
    // Called directly rather than posted, so the chain starts on whatever thread runs this task.
    imageTask.run();
  }
}
