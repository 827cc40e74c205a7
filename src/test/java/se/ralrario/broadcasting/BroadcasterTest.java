/*
 * Exercises Broadcaster delivery for listeners registered from QThreads, the AWT dispatch thread,
 * a compat-mode caller and a Queueable thread, plus the one-shot send API. Each test registers
 * through a chosen thread, broadcasts Recorder.EVENT, and checks which thread the listener's event
 * recorded. JUnit builds fresh fields per test, each test starts only the threads it needs, and
 * stopThreads interrupts both afterwards.
 */
package se.ralrario.broadcasting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static se.ralrario.broadcasting.Recorder.registering;
import static se.ralrario.broadcasting.Recorder.runOn;

import java.awt.EventQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

public class BroadcasterTest {

    private final QThread first = new QThread("first");
    private final QThread second = new QThread("second");
    private final Broadcaster<Recorder> broadcaster = new Broadcaster<Recorder>();
    private final Recorder a = new Recorder();
    private final Recorder b = new Recorder();

    @After
    public void stopThreads() {
        // Interrupting a thread that was never started does nothing, so this is harmless for tests
        // that leave first or second unused.
        first.interrupt();
        second.interrupt();
    }

    @Test
    public void executorListenersGetEventsOnTheirOwnThreads() throws Exception {
        first.start();
        second.start();
        runOn(first, registering(broadcaster, a));
        runOn(second, registering(broadcaster, b));
        assertEquals(0, broadcaster.broadcast(Recorder.EVENT));
        assertSame(first, a.next());
        assertSame(second, b.next());

        // Registering a again from second leaves the count at 2, so a repeat registration replaces
        // a's entry and moves its delivery to second.
        runOn(second, registering(broadcaster, a));
        assertEquals(2, broadcaster.numListeners());
        broadcaster.broadcast(Recorder.EVENT);
        assertSame(second, a.next());

        // unregister returns the broadcaster, allowing the chained broadcast; a must then record
        // nothing within 200 ms.
        broadcaster.unregister(a).broadcast(Recorder.EVENT);
        assertNull(a.threads.poll(200, TimeUnit.MILLISECONDS));
        try {
            // The test thread has no queue, so outside compat mode register must throw.
            broadcaster.register(a);
            fail("registered from a plain thread outside compat mode");
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void awtListenerGetsEventOnDispatchThread() throws Exception {
        EventQueue.invokeAndWait(registering(broadcaster, a));
        assertEquals(0, broadcaster.broadcast(Recorder.EVENT));
        // Runs b's event on the dispatch thread too, so both recorders must hold that same thread.
        EventQueue.invokeAndWait(Recorder.EVENT.makeEvent(b));
        assertSame(b.next(), a.next());
    }

    @Test
    public void compatListenerRunsInlineAndFailuresAreCounted() {
        Broadcaster<Recorder> compat = new Broadcaster<Recorder>(true).register(a).register(b);
        int fails = compat.broadcast(new EventCreator<Recorder>() {
            @Override
            public Runnable makeEvent(Recorder listener) {
                // A creator that throws for a counts as one failure, yet b still gets its event,
                // run inline on the calling thread.
                if (listener == a) {
                    throw new IllegalStateException("no event for this one");
                }
                return Recorder.EVENT.makeEvent(listener);
            }
        });
        assertEquals(1, fails);
        assertSame(Thread.currentThread(), b.threads.poll());
        assertTrue(a.threads.isEmpty());
    }

    @Test
    public void sendDeliversOneEventToItsTarget() throws Exception {
        first.start();
        final Object[] target = new Object[1];
        runOn(first, new Runnable() {
            @Override
            public void run() {
                // The target has to be created on first itself; the array carries it out of the
                // anonymous class.
                target[0] = Broadcaster.createTarget();
            }
        });
        Broadcaster.send(target[0], Recorder.EVENT.makeEvent(a));
        assertSame(first, a.next());
        // A compat target made on the test thread runs the event inline, so it is recorded before
        // sendCompat returns.
        Broadcaster.sendCompat(Broadcaster.createTargetCompat(), Recorder.EVENT.makeEvent(a));
        assertSame(Thread.currentThread(), a.threads.poll());

        try {
            Broadcaster.send(Broadcaster.NO_TARGET, Recorder.EVENT.makeEvent(a));
            fail("NO_TARGET accepted outside compat mode");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().startsWith("Invalid broadcasting target."));
        }
        try {
            Broadcaster.send(target[0], null);
            fail("null event accepted");
        } catch (NullPointerException expected) {
        }
    }

    @Test
    public void queueableThreadGetsEventsThroughEnqueue() throws Exception {
        // A thread that registers from run and implements Queueable; its enqueue runs events at
        // once on the caller. The event is therefore recorded on the test thread, even though the
        // thread has already ended.
        class OwnThread extends Thread implements Queueable {
            @Override
            public void run() {
                broadcaster.register(a);
            }
            @Override
            public void enqueue(Runnable event) {
                event.run();
            }
        }
        OwnThread own = new OwnThread();
        own.start();
        own.join(5000);
        assertEquals(0, broadcaster.broadcast(Recorder.EVENT));
        assertSame(Thread.currentThread(), a.threads.poll());
    }
}
