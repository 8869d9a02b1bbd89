/*
 * Click listener for a CollectionPageView2. Action 0 clears the search text, selects the first
 * filter entry and runs the search again. Any other action reloads the current page.
 */
package cn.zalleno.mapsdk.internal;

import android.view.View;

public final class SearchClickListener implements View.OnClickListener {
    public final int action;
    public final CollectionPageView2 host;

    public SearchClickListener(CollectionPageView2 host, int action) {
        this.action = action;
        this.host = host;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0 -> {
                // The input and filter are reset before onSearch, so the search runs on the
                // cleared values.
                host.searchInput.setText("");
                host.filterSpinner.setSelection(0);
                host.onSearch();
            }
            default -> host.loadPage();
        }
    }
}
