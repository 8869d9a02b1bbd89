/*
 * Handles the system back event for the navigation screen in one of two modes chosen at
 * construction. Mode 0 hands the press to the collection page when one exists. Any other mode
 * resets navigation and clears the search field, search state, search visibility and status
 * message.
 */
package app.navigation2;

import cn.zalleno.mapsdk.internal.CollectionPageView;

// 返回按钮回调类，处理主地图界面的返回按钮事件
public final class BackPressCallback extends androidx.activity.OnBackPressedCallback {
    public final int mode;
    public final NavigationFragment owner;

    public BackPressCallback(NavigationFragment owner, int mode) {
        // The callback starts enabled for every mode except 1, so a mode-1 instance gets no back
        // events until it is enabled elsewhere.
        super(mode != 1);
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void handleOnBackPressed() {
        switch (this.mode) {
            case 0:
                CollectionPageView collectionPage = this.owner.collectionPage;
                // Without a collection page the press is still consumed and nothing else happens.
                if (collectionPage != null) {
                    collectionPage.handleBack();
                }
                break;
            default:
                NavigationFragment mapFragment = this.owner;
                mapFragment.resetNavigation();
                if (mapFragment.searchInput != null) {
                    mapFragment.searchInput.setText("");
                    mapFragment.searchInput.clearFocus();
                }
                mapFragment.clearSearchState();
                mapFragment.setSearchVisible(false);
                mapFragment.showStatusMessage("", false);
                break;
        }
    }
}
