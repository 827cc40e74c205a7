/*
 * Registers one printing greeter from each of three threads (a QThread worker, the AWT event
 * dispatch thread and the main thread), broadcasts a single greeting and prints how many hand-offs
 * failed. The registering helper builds a Runnable that registers its listener from whichever
 * thread runs it, so the place it runs picks the listener's thread. The worker is then stopped
 * smoothly and joined so the program can end.
 */
import java.awt.EventQueue;
import java.util.concurrent.FutureTask;

import se.ralrario.broadcasting.Broadcaster;
import se.ralrario.broadcasting.EventCreator;
import se.ralrario.broadcasting.QThread;

/**
 * Registers three listeners, each from its own kind of thread, and broadcasts one event to them.
 * Run after the build: java -cp target/classes example/BroadcastExample.java
 */
public class BroadcastExample {

    interface Greeter {
        void greet(String text);
    }

    static Runnable registering(final Broadcaster<Greeter> broadcaster, final String name) {
        return new Runnable() {
            @Override
            public void run() {
                broadcaster.register(new Greeter() {
                    @Override
                    public void greet(String text) {
                        System.out.println(new StringBuilder(name).append(" listener got \"").append(text)
                                .append("\" on thread ").append(Thread.currentThread().getName()).toString());
                    }
                });
            }
        };
    }

    public static void main(String[] args) throws Exception {
        // Compat mode, so the main thread may register too; its listener runs inline.
        final Broadcaster<Greeter> broadcaster = new Broadcaster<Greeter>(true);
        QThread worker = new QThread("worker");
        worker.start();
        // The FutureTask lets main block in get() until registration has run on the worker;
        // otherwise the broadcast could start before the worker's listener exists.
        FutureTask<Void> onWorker = new FutureTask<Void>(registering(broadcaster, "QThread"), null);
        worker.execute(onWorker);
        onWorker.get();
        EventQueue.invokeAndWait(registering(broadcaster, "AWT"));
        // Runs on the plain main thread, which register accepts only because the broadcaster was
        // built in compat mode.
        registering(broadcaster, "Main").run();

        // The returned count is the number of listeners whose event could not be handed off.
        int fails = broadcaster.broadcast(new EventCreator<Greeter>() {
            @Override
            public Runnable makeEvent(final Greeter listener) {
                return new Runnable() {
                    @Override
                    public void run() {
                        listener.greet("hello");
                    }
                };
            }
        });
        System.out.println("broadcast returned " + fails + " failed hand-offs");

        // Let the worker finish what it holds, then stop; the AWT thread ends by itself when idle.
        worker.interruptSmoothly();
        // Waits for the worker to drain what it held and end before main returns.
        worker.join();
    }
}
