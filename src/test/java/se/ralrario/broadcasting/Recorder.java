/*
 * Test listener and helpers. EVENT makes a Runnable that adds the running thread to the listener's
 * queue, and tests read it back with next or poll. runOn and registering together register a
 * listener from a chosen executor's thread and wait until that is done.
 */
package se.ralrario.broadcasting;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Test listener: each event it gets records the thread it ran on.
 */
class Recorder {

    static final EventCreator<Recorder> EVENT = new EventCreator<Recorder>() {
        @Override
        public Runnable makeEvent(final Recorder listener) {
            return new Runnable() {
                @Override
                public void run() {
                    listener.threads.add(Thread.currentThread());
                }
            };
        }
    };

    /**
     * Unbounded and thread-safe: written on delivering threads, read on the test thread.
     */
    final BlockingQueue<Thread> threads = new LinkedBlockingQueue<Thread>();

    /** The thread of the next event, or null when none comes within two seconds. */
    Thread next() throws InterruptedException {
        return threads.poll(2, TimeUnit.SECONDS);
    }

    /** Runs r on the executor's thread and waits for it to finish. */
    static void runOn(Executor executor, Runnable r) throws Exception {
        FutureTask<Void> task = new FutureTask<Void>(r, null);
        executor.execute(task);
        // The five-second timeout turns a stalled executor into a TimeoutException; a failure in r
        // comes back as an ExecutionException.
        task.get(5, TimeUnit.SECONDS);
    }

    static Runnable registering(final Broadcaster<Recorder> broadcaster, final Recorder listener) {
        return new Runnable() {
            @Override
            public void run() {
                // register is called inside run, so the registering thread is whichever thread
                // runs this Runnable.
                broadcaster.register(listener);
            }
        };
    }
}
