/*
 * A ThreadFactory whose threads are also Executors, so code running on a pool thread can register
 * with Broadcaster. Each such thread forwards events to the executor the factory currently holds.
 * Names come from a prefix plus a per-factory counter, and daemon flag, priority and group are
 * fixed at construction. The executor can be swapped or cleared at any time, and while it is null,
 * forwarded events are rejected.
 */
package se.ralrario.broadcasting;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class QueueableThreadFactory implements ThreadFactory {
    
    /**
     * Shared by all factories so that default prefixes differ. The first unnamed factory uses
     * "exec-pool-1-thread-", and its threads are "...-thread-1", "...-thread-2".
     */
    private static final AtomicInteger poolNumber = new AtomicInteger(1);
    
    private final AtomicReference<Executor> executor = new AtomicReference<Executor>();
    private final String namePrefix;
    private final boolean daemon;
    private final int priority;
    private final ThreadGroup group;
    private final AtomicInteger threadNumber = new AtomicInteger(1);
    
    public QueueableThreadFactory(Executor e) {
        this(e, false);
    }
    
    public QueueableThreadFactory(Executor e, boolean daemon) {
        this(e, daemon, null);
    }
    
    public QueueableThreadFactory(Executor e, boolean daemon, String namePrefix) {
        this(e, daemon, namePrefix, Thread.NORM_PRIORITY);
    }
    
    public QueueableThreadFactory(Executor e, boolean daemon, String namePrefix, int priority) {
        executor.set(e);
        this.daemon = daemon;
        // A given prefix gets a dash appended, so "io" yields threads named "io-1", "io-2".
        this.namePrefix = namePrefix != null ? namePrefix + "-" : "exec-pool-" + poolNumber.getAndIncrement() + "-thread-";
        this.priority = priority;
        SecurityManager s = System.getSecurityManager();
        // Uses the security manager's group if one is installed, otherwise the creating thread's
        // group.
        group = (s != null) ? s.getThreadGroup() : Thread.currentThread().getThreadGroup();
    }
    
    public Executor getExecutor() {
        return executor.get();
    }
    
    public void setExecutor(Executor e) {
        executor.set(e);
    }
    
    public boolean isDaemon() {
        return daemon;
    }
    
    public int getPriority() {
        return priority;
    }
    
    @Override
    public Thread newThread(Runnable r) {
        return new ExecThread(r);
    }
    
    // Pool thread that forwards events sent to it to the factory's current executor
    private class ExecThread extends Thread implements Executor {
        public ExecThread(Runnable r) {
            // A stack size of 0 asks for no particular size.
            super(group, r, namePrefix + threadNumber.getAndIncrement(), 0);
            setDaemon(daemon);
            setPriority(priority);
        }
        @Override
        public void execute(Runnable event) {
            // The executor is read on every call, so setExecutor also affects threads already
            // created. The event runs wherever that executor places it, not necessarily on this
            // thread.
            Executor e = executor.get();
            if (e != null) {
                e.execute(event);
            } else {
                throw new RejectedExecutionException("No associated executor.");
            }
        }
    }
    
}
