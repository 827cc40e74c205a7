/*
 * Checks QThread's event queue. Events run in order on the thread even past one that throws.
 * interruptSmoothly rejects new work but finishes what is queued, while interrupt stops the thread
 * and drops its queue. The blocker holds the thread busy so that later events stay queued while
 * the test acts.
 */
package se.ralrario.broadcasting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

public class QThreadTest {

    private final QThread thread = new QThread("worker");
    private final List<String> ran = new CopyOnWriteArrayList<String>();
    private final CountDownLatch started = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);

    /** Holds the thread until release, or until it is interrupted. */
    private final Runnable blocker = new Runnable() {
        @Override
        public void run() {
            // Signals that the blocker has been taken off the queue and is running.
            started.countDown();
            try {
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so QThread still sees that it was interrupted.
                Thread.currentThread().interrupt();
            }
        }
    };

    @After
    public void stop() {
        thread.interrupt();
    }

    private Runnable record(final String name) {
        return new Runnable() {
            @Override
            public void run() {
                // The " elsewhere" suffix makes the list comparison also prove the event ran on
                // the QThread.
                ran.add(name + (Thread.currentThread() == thread ? "" : " elsewhere"));
                if (name.equals("throws")) {
                    throw new IllegalStateException("thrown by an event");
                }
            }
        };
    }

    @Test
    public void runsQueuedEventsInOrderPastOneThatThrows() throws Exception {
        thread.start();
        thread.execute(record("a"));
        thread.execute(record("throws"));
        // enqueue feeds the same queue as execute, so b runs after the event that threw.
        thread.enqueue(record("b"));
        thread.interruptSmoothly();
        thread.join(5000);
        assertEquals(Arrays.asList("a", "throws", "b"), ran);
    }

    @Test
    public void interruptSmoothlyFinishesQueuedEventsThenStops() throws Exception {
        thread.start();
        thread.execute(blocker);
        thread.execute(record("queued"));
        thread.interruptSmoothly();
        try {
            // After interruptSmoothly, execute must throw RejectedExecutionException instead of
            // queuing.
            thread.execute(record("late"));
            fail("execute accepted after interruptSmoothly");
        } catch (RejectedExecutionException expected) {
        }
        release.countDown();
        thread.join(5000);
        assertFalse(thread.isAlive());
        // The blocker records nothing, so only the event queued before interruptSmoothly appears.
        assertEquals(Arrays.asList("queued"), ran);
    }

    @Test
    public void interruptStopsAndDropsQueuedEvents() throws Exception {
        thread.start();
        thread.execute(blocker);
        thread.execute(record("queued"));
        // Waits until the blocker is running so the interrupt lands mid-wait and the second event
        // is still queued.
        assertTrue(started.await(5, TimeUnit.SECONDS));
        thread.interrupt();
        thread.join(5000);
        assertFalse(thread.isAlive());
        assertTrue(ran.isEmpty());
        // The queued event was discarded, not left behind.
        assertEquals(0, thread.queueSize());
    }
}
