/*
 * Paging step for a CollectionPageView2. Action 0 runs the search again. Action 1 goes back one
 * page but never below 0. Any other action moves forward one page, with no upper limit checked
 * here, and reloads.
 */
package cn.zalleno.mapsdk.internal;

public final class StepRunnable implements Runnable {
    public final int action;
    public final CollectionPageView2 host;

    public StepRunnable(CollectionPageView2 host, int action) {
        this.action = action;
        this.host = host;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0 -> host.onSearch();
            case 1 -> {
                // On page 0 this does nothing, and no reload happens.
                if (host.page > 0) {
                    host.page--;
                    host.loadPage();
                }
            }
            default -> {
                host.page++;
                host.loadPage();
            }
        }
    }
}
