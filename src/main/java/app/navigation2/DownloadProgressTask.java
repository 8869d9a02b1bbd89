/*
 * Shows a "done/total" map cache progress message on the navigation fragment, but only if the
 * update still belongs to the current run.
 */
package app.navigation2;

public final class DownloadProgressTask implements Runnable {
    public final NavigationFragment map;
    public final int generation;
    public final int done;
    public final int total;

    public DownloadProgressTask(NavigationFragment map, int generation, int done, int total) {
        this.map = map;
        this.generation = generation;
        this.done = done;
        this.total = total;
    }

    @Override
    public final void run() {
        // The update is dropped if `cancelCount` has changed since this task was built or if the
        // container is gone, so a late update cannot overwrite newer status.
        if (generation != this.map.cancelCount || this.map.containerLayout == null) {
            return;
        }
        this.map.showCacheStatus(this.map.localize("沿线地图 ") + done + "/" + total + this.map.localize(" · 点击检查/暂停"));
    }
}
