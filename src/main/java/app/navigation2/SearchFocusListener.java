/*
 * Refreshes search results when the search field gains focus by scheduling a search on its current
 * text with a delay argument of 180, where the action key uses 0. Losing focus does nothing.
 */
package app.navigation2;

import android.view.View;

import app.navigation.NavigationHelper;

public final class SearchFocusListener implements View.OnFocusChangeListener {
  public final NavigationFragment fragment;

  public SearchFocusListener(NavigationFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public final void onFocusChange(View view, boolean hasFocus) {
    NavigationFragment fragment = this.fragment;
    if (hasFocus) {
      fragment.scheduleSearch(180L, fragment.searchInput.getText().toString());
    } else {
      NavigationHelper[] poiCategories = NavigationFragment.POI_CATEGORIES;
      fragment.getClass();
    }

  }
}
