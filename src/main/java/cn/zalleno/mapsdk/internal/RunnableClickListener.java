/*
 * Click listener that runs its Runnable on every click; both branches do the same thing, so the
 * action value changes nothing.
 */
package cn.zalleno.mapsdk.internal;

import android.view.View;

public final class RunnableClickListener implements View.OnClickListener {
    public final int action;
    public final Runnable task;

    public RunnableClickListener(Runnable task, int action) {
        this.action = action;
        this.task = task;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0 -> task.run();
            default -> task.run();
        }
    }
}
