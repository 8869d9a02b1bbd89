/*
 * Runs one of two search steps, chosen by the order of the constructor arguments. Mode 0 (id
 * before query) serves a cached result while the request is still current, and otherwise schedules
 * a search with no delay. Mode 1 (query before id) records the query as the last one and starts a
 * search whose callback is tagged with the id.
 */
package app.navigation2;

public final class SearchTask implements Runnable {
  public final int mode;
  public final NavigationFragment fragment;
  public final int requestId;
  public final String query;

  public SearchTask(NavigationFragment fragment, int requestId, String query) {
    this.mode = 0;
    this.fragment = fragment;
    this.requestId = requestId;
    this.query = query;
  }

  public SearchTask(NavigationFragment fragment, String query, int requestId) {
    this.mode = 1;
    this.fragment = fragment;
    this.query = query;
    this.requestId = requestId;
  }

  @Override
  public final void run() {
      switch (this.mode) {
          case 0: {
              NavigationFragment fragment = this.fragment;
              // If the id no longer matches currentStepIndex, or the fragment is detached, the
              // task does nothing.
              if (this.requestId == fragment.currentStepIndex && fragment.isAdded()) {
                  String query = this.query;
                  final RouteData cachedResult = fragment.getCachedSearch(query);
                  if (cachedResult != null) {
                      // A cached result is merged with the matching collection store items before
                      // it is shown.
                      fragment.showSearchResults(fragment.mergeSearchResults(cachedResult, fragment.collectionStore.searchItems(query)));
                  } else {
                      fragment.scheduleSearch(0L, query);
                  }
              }
              break;
          }
          default: {
              NavigationFragment fragment = this.fragment;
              fragment.lastSearchQuery = this.query;
              fragment.search(this.query, new SearchCallback(fragment, this.requestId));
              break;
          }
      }
  }
}
