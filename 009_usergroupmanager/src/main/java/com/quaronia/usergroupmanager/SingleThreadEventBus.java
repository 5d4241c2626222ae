/*
 * Buffers user-group events in a bounded queue and delivers them to registered listeners on one
 * background thread that the constructor starts. pushEvent only enqueues; the dispatcher takes
 * events in arrival order and hands each one to every listener, so listeners run off the caller's
 * thread. shutdown interrupts that thread, which ends the loop.
 */
package com.quaronia.usergroupmanager;

import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 *  Event bus implementation with queue of events and runnable dispatching event to event listeners.
 */
public class SingleThreadEventBus implements EventBus {

    private final BlockingQueue<UserGroupEvent> eventQueue;
    private final ExecutorService executor;
    private final Set<UserGroupEventListener> listenerSet;

    SingleThreadEventBus(int eventQueueSize) {
        eventQueue = new ArrayBlockingQueue<UserGroupEvent>(eventQueueSize);
        executor = Executors.newFixedThreadPool(1);
        // A copy-on-write set lets listeners be added or removed while the dispatcher iterates
        // over a snapshot, and adding one listener twice keeps a single entry.
        listenerSet = new CopyOnWriteArraySet<UserGroupEventListener>();
        executor.execute(new EventDispatcher());
    }

    @Override
    public boolean pushEvent(UserGroupEvent event) {
        // offer returns false at once instead of waiting when eventQueueSize events are already
        // queued, and the event is then dropped.
        return eventQueue.offer(event);
    }

    @Override
    public void addListener(UserGroupEventListener listener) {
        listenerSet.add(listener);
    }

    @Override
    public void removeListener(UserGroupEventListener listener) {
        listenerSet.remove(listener);
    }

    private class EventDispatcher implements Runnable {

        @Override
        public void run() {
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    UserGroupEvent event = eventQueue.take();
                    for (UserGroupEventListener listener : listenerSet) {
                        try {
                            // A failing listener is logged and skipped, so later listeners still
                            // get the event and the thread survives.
                            listener.handleEvent(event);
                        } catch (Throwable t) {
                            getLog().error("Error dispatching the event " + event,t);
                        }
                    }
                }
            } catch (InterruptedException exc) {
                getLog().info("EventDispatcher thread has been interrupted.");
            }
        }

        private XLogger getLog() {
            return XLoggerFactory.getXLogger(getClass());
        }
    }

    @Override
    public void shutdown() {
        executor.shutdownNow();
    }
}
