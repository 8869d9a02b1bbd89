package app.navigation2;

import app.maps.core.ResultCallback;
import app.maps.core.ServiceException;
import app.navigation4.SizeListener;

/**
 * Listener for a POI search request.
 *
 * <p>Receives size-change progress updates and the final search result. On success
 * renders the result panel; on failure shows the message "搜索暂未完成，请稍后重试".</p>
 *
 * <p>Callbacks whose {@code reqId} no longer matches
 * {@link NavigationFragment#currentStepIndex} are ignored.</p>
 */
public final class SearchCallback implements SizeListener, ResultCallback {

    public final NavigationFragment fragment;
    public final int reqId;

    public SearchCallback(NavigationFragment fragment, int reqId) {
        this.fragment = fragment;
        this.reqId    = reqId;
    }

    /** {@link SizeListener#onSizeChanged(int, int)} callback -- size change progress. */
    @Override
    public void onSizeChanged(int code, int errno) {
        // Progress is posted to uiHandler rather than handled on the calling thread.
        fragment.uiHandler.post(new DownloadProgressTask(fragment, reqId, code, errno));
    }

    /** {@link ResultCallback#onResult} -- search finished, with or without an error. */
    @Override
    public void onResult(Object data, ServiceException error) {
        RouteData hits = (RouteData) data;
        // Results of any other request are dropped. Only a request whose id still equals
        // currentStepIndex gets through.
        if (reqId != fragment.currentStepIndex) return;
        // Cleared before the panel checks, so the current request clears it even when the fragment
        // is no longer added.
        fragment.lastSearchQuery = null;
        if (fragment.bottomPanel3 == null || !fragment.isAdded()) return;
        if (error != null) {
            // The panel is emptied and holds a single message view, padded 14 dp horizontally and
            // 12 dp vertically.
            fragment.bottomPanel3.removeAllViews();
            android.widget.TextView errorView = new android.widget.TextView(fragment.requireContext());
            errorView.setText(fragment.localize("搜索暂未完成，请稍后重试"));
            errorView.setPadding(fragment.dpToPx(14), fragment.dpToPx(12), fragment.dpToPx(14), fragment.dpToPx(12));
            fragment.bottomPanel3.addView(errorView);
            fragment.setPanelVisibility(android.view.View.VISIBLE);
            return;
        }
        fragment.showSearchResults(hits);
    }
}
