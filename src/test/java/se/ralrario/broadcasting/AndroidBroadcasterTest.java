/*
 * Under Robolectric, makes the runtime name read as Android before Broadcaster loads. It then
 * checks that a listener registered on a HandlerThread's looper receives the event on that thread.
 * After the looper quits, the same broadcast must report one failed hand-off.
 */
package se.ralrario.broadcasting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static se.ralrario.broadcasting.Recorder.registering;
import static se.ralrario.broadcasting.Recorder.runOn;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.concurrent.Executor;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidBroadcasterTest {

    private static String runtimeName;

    /** Reads as Android itself does, before Broadcaster is first loaded in the sandbox. */
    @BeforeClass
    public static void runAsAndroid() {
        // setProperty returns the previous value, which is kept so restoreRuntime can put it back.
        runtimeName = System.setProperty("java.runtime.name", "Android Runtime");
    }

    @AfterClass
    public static void restoreRuntime() {
        // Restores the name so later test classes in the same JVM do not see the Android value.
        System.setProperty("java.runtime.name", runtimeName);
    }

    @Test
    public void looperListenerGetsEventThroughHandler() throws Exception {
        HandlerThread looperThread = new HandlerThread("looper");
        looperThread.start();
        final Handler handler = new Handler(looperThread.getLooper());
        // Adapts the looper's Handler to an Executor so runOn can register the listener on the
        // looper thread and the test can wait for it.
        Executor onLooper = new Executor() {
            @Override
            public void execute(Runnable r) {
                handler.post(r);
            }
        };
        Broadcaster<Recorder> broadcaster = new Broadcaster<Recorder>();
        Recorder listener = new Recorder();
        runOn(onLooper, registering(broadcaster, listener));
        assertEquals(0, broadcaster.broadcast(Recorder.EVENT));
        assertSame(looperThread, listener.next());

        looperThread.quit();
        looperThread.join(5000);
        // The listener is still registered, but its quit looper takes no more posts, so the
        // hand-off is counted as one failure.
        assertEquals(1, broadcaster.broadcast(Recorder.EVENT));
    }
}
