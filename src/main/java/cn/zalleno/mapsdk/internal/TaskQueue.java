/*
 * Holds tasks keyed by priority and hands a task for this queue to the dispatcher, at most once
 * while scheduled stays true.
 */
package cn.zalleno.mapsdk.internal;

import java.util.TreeMap;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * TaskQueue 按优先级键存放待执行的操作，并通过 dispatcher 投递处理任务；
 * 已投递且尚未处理时不会重复投递。
 */
public final class TaskQueue {

    public final TreeMap<Integer, BooleanSupplier> pending = new TreeMap<>();

    public final Consumer dispatcher;
    public boolean paused;
    public boolean scheduled;
    public boolean flushing;
    public boolean closed;
    public int     lastPriority = -1;

    public TaskQueue(Consumer dispatcher) {
        this.dispatcher = dispatcher;
    }

    public final void enqueue(int priority, BooleanSupplier task) {
        if (closed) {
            return;
        }
        // A second task with the same priority replaces the first.
        pending.put(priority, task);
        dispatch();
    }

    public final void dispatch() {
        if (closed || paused || scheduled || pending.isEmpty()) {
            return;
        }
        // Set before the handoff so enqueue calls made meanwhile do not post again; nothing here
        // clears it.
        scheduled = true;
        // 投递处理本队列的任务
        QueueTask task = new QueueTask(15, this);
        dispatcher.accept(task);
    }
}
