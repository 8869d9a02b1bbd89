/*
 * Handles taps on search history rows and on a details item, with `mode` deciding what happens.
 * Mode 0 reruns a saved search, using a stored place id to fetch the place directly when there is
 * one and a text search otherwise. Mode 1 deletes the entry and redraws the list. Any other mode
 * shows `text` in an information dialog.
 */
package app.navigation2;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.View;

import java.util.ArrayList;

import org.json.JSONArray;

public final class SearchHistoryClickListener implements View.OnClickListener {
    public final int mode;
    public final NavigationFragment owner;
    public final String text;

    public SearchHistoryClickListener(NavigationFragment owner, String text, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.text = text;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0: {
                // The entry is saved to history again before searching.
                owner.saveSearchHistory(text);
                owner.searchInput.setText(text);
                // Moves the cursor to the end of the text that was put in the input.
                owner.searchInput.setSelection(text.length());
                // The previous search and any pending dismiss callback are cancelled first, so
                // they cannot act after the new query starts.
                if (owner.searchTask != null) {
                    owner.searchTask.cancel();
                }
                if (owner.pendingDismissAction != null) {
                    owner.uiHandler.removeCallbacks(owner.pendingDismissAction);
                }
                owner.lastSearchQuery = null;
                // The pre-increment gives each tap a new id, for example 4 and then 5, and that id
                // is passed to the result handler with the query.
                int requestId = ++owner.currentStepIndex;
                if (owner.mapController == null) {
                    owner.showStatusMessage(owner.localize("地图尚未连接，请稍后重试"), false);
                } else {
                    SharedPreferences sharedPreference = owner
                            .requireContext()
                            .getSharedPreferences("zalleno-search-history", 0);
                    // Long.MIN_VALUE marks a missing "place:" key, so a place id stored with that
                    // exact value would be treated as missing.
                    long placeId = sharedPreference.getLong("place:" + text,
                            Long.MIN_VALUE);
                    if (placeId != Long.MIN_VALUE) {
                        // Handler mode 0 handles a direct place lookup and mode 1 handles a text
                        // search.
                        owner.searchTask = owner.mapController.submitAsync(
                                new PoiRequest(placeId, owner.mapController),
                                new SearchResultHandler(owner, requestId, text, 0));
                    } else {
                        owner.search(text, new SearchResultHandler(owner, requestId, text, 1));
                    }
                }
                break;
            }
            case 1: {
                ArrayList<String> searchHistory = owner.getSearchHistory();
                // remove(Object) deletes only the first matching entry, and the list is then
                // rewritten under "recent" in the same preferences file.
                searchHistory.remove(text);
                owner
                        .requireContext()
                        .getSharedPreferences("zalleno-search-history", 0)
                        .edit()
                        .putString("recent", new JSONArray(searchHistory).toString())
                        .apply();
                owner.showSearchHistory();
                break;
            }
            default: {
                new AlertDialog.Builder(this.owner.requireContext())
                        .setTitle(this.owner.localize("地图加载详情"))
                        .setMessage(text)
                        .setPositiveButton(this.owner.localize("知道了"), null)
                        .show();
                break;
            }
        }
    }
}
