/*
 * Handles the keyboard action key of a text field. The search action starts a search on the bound
 * target, and every other action is reported as not handled.
 */
package app.navigation2;

import android.view.KeyEvent;
import android.widget.TextView;

import cn.zalleno.mapsdk.internal.CollectionPageView2;

import app.navigation.NavigationHelper;

/**
 * One listener class serves two kinds of target. Kind 0 expects a NavigationFragment, and any other kind
 * expects a CollectionPageView2; the wrong type throws ClassCastException.
 */
public final class EditorActionListener implements TextView.OnEditorActionListener {
  public final int kind;
  public final Object target;

  public EditorActionListener(int kind, Object target) {
    this.kind = kind;
    this.target = target;
  }

  @Override
  public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
      // A true result tells the TextView the action was consumed, while false lets the default
      // input-method handling continue.
      boolean dispatched;
      switch (this.kind) {
          case 0:
              NavigationFragment fragment = (NavigationFragment)this.target;
              // 3 is the IME search action.
              if (actionId == 3) {
                  dispatched = true;
                  // Reads the current text, stores it in the fragment's search history, and then
                  // schedules a search with a delay argument of 0.
                  String query = fragment.searchInput.getText().toString();
                  fragment.saveSearchHistory(query);
                  fragment.scheduleSearch(0L, query);
              } else {
                  // Any action other than search is left to the TextView.
                  dispatched = false;
                  NavigationHelper[] poiCategories = NavigationFragment.POI_CATEGORIES;
                  fragment.getClass();
              }
              break;
          default:
              CollectionPageView2 collectionPageView = (CollectionPageView2)this.target;
              if (actionId == 3) {
                  dispatched = true;
                  // For any non-zero kind, the search action only delegates to the page's
                  // onSearch.
                  collectionPageView.onSearch();
              } else {
                  dispatched = false;
                  collectionPageView.getClass();
              }
      }

      return dispatched;
  }
}
