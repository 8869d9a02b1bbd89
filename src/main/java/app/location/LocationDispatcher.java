/*
 * Shared by all clients: registered listeners, which each client snapshots per accepted fix, and a
 * one-thread executor with an eight-slot queue that silently drops tasks when full.
 */
package app.location;

import app.navigation2.NamedThreadFactory;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class LocationDispatcher {
   public static final CopyOnWriteArrayList<ListenerInfo> listeners = new CopyOnWriteArrayList<>();
   public static final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<>(8), new NamedThreadFactory(2), new ThreadPoolExecutor.DiscardPolicy());
}
