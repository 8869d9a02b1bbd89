/*
 * Kind 0 reads CollectionPageView2.DEFAULT_INDEX into a local that is then discarded; every other
 * kind does nothing.
 */
package cn.zalleno.mapsdk.internal;

public final class ResetTask implements Runnable {
    public final int kind;

    public ResetTask(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                int sn = CollectionPageView2.DEFAULT_INDEX;
                break;
            default:
                break;
        }
    }
}
