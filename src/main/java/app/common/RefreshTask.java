package app.common;

import app.location.LocationClient;

import java.util.ArrayList;

/**
 * A posted task picked by kind. Kind 3: the location client drains the fixes its relays queued
 * (LocationClient.timeoutCallback), letting the next queued fix post it again.
 */
public final class RefreshTask implements Runnable {
    public final int kind;
    public final Object target;

    public RefreshTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        LocationClient client = (LocationClient) target;
        ArrayList<Runnable> tasks;
        synchronized (client.lock) {
            client.started = false;
            tasks = new ArrayList<>(client.pendingQueue);
            client.pendingQueue.clear();
        }
        for (Runnable task : tasks) task.run();
    }
}
