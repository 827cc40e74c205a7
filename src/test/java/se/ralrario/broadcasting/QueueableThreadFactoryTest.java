/*
 * Checks that threads made by QueueableThreadFactory forward events to the factory's current
 * executor. That executor can be swapped, or cleared to null so that hand-offs fail. The tests
 * also check how the factory names its threads.
 */
package se.ralrario.broadcasting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static se.ralrario.broadcasting.Recorder.registering;
import static se.ralrario.broadcasting.Recorder.runOn;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Test;

public class QueueableThreadFactoryTest {

    private final QThread shared = new QThread("shared");
    private final QThread replacement = new QThread("replacement");
    private final QueueableThreadFactory factory = new QueueableThreadFactory(shared);
    /**
     * A single-thread pool keeps the registration on one factory-made thread.
     */
    private final ExecutorService pool = Executors.newSingleThreadExecutor(factory);

    @After
    public void stop() {
        pool.shutdownNow();
        shared.interrupt();
        replacement.interrupt();
    }

    @Test
    public void poolThreadForwardsEventsToTheFactorysExecutor() throws Exception {
        shared.start();
        replacement.start();
        Broadcaster<Recorder> broadcaster = new Broadcaster<Recorder>();
        Recorder listener = new Recorder();
        runOn(pool, registering(broadcaster, listener));
        assertEquals(0, broadcaster.broadcast(Recorder.EVENT));
        // The event runs on shared, the factory's executor, not on the pool thread that
        // registered.
        assertSame(shared, listener.next());

        factory.setExecutor(replacement);
        assertEquals(0, broadcaster.broadcast(Recorder.EVENT));
        assertSame(replacement, listener.next());

        // With no executor the forward fails, so the broadcast reports one failure.
        factory.setExecutor(null);
        assertEquals(1, broadcaster.broadcast(Recorder.EVENT));
    }

    @Test
    public void threadNamesFollowThePrefixOrThePoolNumber() {
        Runnable idle = new Runnable() {
            @Override
            public void run() {
            }
        };
        // With the prefix io the first thread is named io-1; without one the name follows
        // exec-pool-N-thread-1.
        assertEquals("io-1", new QueueableThreadFactory(shared, true, "io").newThread(idle).getName());
        String name = new QueueableThreadFactory(shared).newThread(idle).getName();
        assertTrue(name, name.matches("exec-pool-\\d+-thread-1"));
    }
}
