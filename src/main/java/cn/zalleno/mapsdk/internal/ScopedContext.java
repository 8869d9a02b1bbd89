/*
 * Wraps a context and stores in scope the language resolved by NavInstructions.resolveLanguage;
 * all other context behaviour comes from the base.
 */
package cn.zalleno.mapsdk.internal;

import app.storage.NavInstructions;
import android.content.Context;
import android.content.ContextWrapper;

/** Context wrapper carrying the resolved SDK language. */
public final class ScopedContext extends ContextWrapper {
  public final String scope;

  public ScopedContext(Context base, String language) {
    super(base);
    scope = NavInstructions.resolveLanguage(language);
  }
}
