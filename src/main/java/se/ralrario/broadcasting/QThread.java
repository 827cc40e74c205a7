/*
 * A worker thread that is its own event queue. enqueue and execute add Runnables to an unbounded
 * blocking queue, and run takes and runs them one at a time, in order. Exceptions from a task are
 * printed and the loop continues. interrupt stops the loop even if tasks are still queued, while
 * interruptSmoothly lets the tasks already queued finish first. Once stopped, the queue is cleared
 * and further submissions are refused.
 */
package se.ralrario.broadcasting;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;

public class QThread extends Thread implements Executor, Queueable {
    
    private static final String TAG = QThread.class.getSimpleName();
    
    private final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
    /**
     * Volatile so that submitting threads see the refusal as soon as a stop begins.
     */
    private volatile boolean queuingAllowed = true;
    
    public QThread() {
        super();
    }
    
    public QThread(String name) {
        super(name);
    }
    
    @Override
    public void run() {
        while (true) {
            try {
                // take blocks while the queue is empty. An interrupt during the wait ends the loop
                // through InterruptedException.
                queue.take().run();
            } catch (InterruptedException e) {
                break;
            } catch (Quit e) {
                break;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Anything still queued, such as tasks left behind by a hard interrupt, is dropped here.
        queuingAllowed = false;
        queue.clear();
    }
    
    @Override
    public void enqueue(Runnable r) {
        // On refusal, enqueue only logs, whereas execute throws.
        if (queuingAllowed) {
            queue.add(r);
        } else {
            System.err.println(new StringBuilder("Tried to enqueue a runnable (")
                .append(r).append(") on a interrupted ").append(TAG).append(" (id=")
                .append(getId()).append(", name=").append(getName()).append(")").toString());
        }
    }
    
    @Override
    public void execute(Runnable command) {
        if (queuingAllowed) {
            queue.add(command);
        } else {
            throw new RejectedExecutionException(getName() + " is interrupted.");
        }
    }

    public int queueSize() {
        return queue.size();
    }
    
    @Override
    public void interrupt() {
        queuingAllowed = false;
        super.interrupt();
    }
    
    public void interruptSmoothly() {
        // Repeated calls add no second sentinel.
        if (!queuingAllowed) {
            return;
        }
        queuingAllowed = false;
        // Let already queued events finish, then stop the loop via the Quit sentinel
        queue.add(new Runnable() {
            @Override
            public void run() {
                // Quit escapes the sentinel task and is caught by the Quit clause in run, which
                // sits before the general Exception clause.
                throw new Quit();
            }
        });
    }
    
    static class Quit extends RuntimeException {
        private static final long serialVersionUID = 1L;
    }
    
}
