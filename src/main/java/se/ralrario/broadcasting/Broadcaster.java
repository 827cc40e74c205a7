/*
 * Delivers events to registered listeners, each on the thread that was current when it registered.
 * Registering captures a target from the calling thread: an Android Handler for its Looper, a
 * marker for the AWT event dispatch thread, the thread itself when it is an Executor or Queueable,
 * or, in compatibility mode, a marker meaning "run in place". broadcast asks the EventCreator for
 * one Runnable per listener and passes it to invoke, which dispatches it according to the kind of
 * target. The static send methods use the same dispatch for a single target.
 */
package se.ralrario.broadcasting;

import android.os.Handler;
import android.os.Looper;

import java.awt.EventQueue;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

public class Broadcaster<I> {
    
    // Detects whether we run on Android (Handler/Looper) or on a desktop JVM (AWT)
    private static final boolean ANDROID = "Android Runtime".equals(System.getProperty("java.runtime.name"));
    
    /**
     * Both are identity markers compared with ==. TARGET_AWT routes events through
     * EventQueue.invokeLater. NO_TARGET runs events on the broadcasting thread, but only when
     * compat is on.
     */
    public static final Object TARGET_AWT = new Object();
    public static final Object NO_TARGET = new Object();
    
    /**
     * The concurrent map lets broadcast iterate while other threads register or unregister.
     * Registering the same listener again replaces its earlier target.
     */
    private final Map<I, Object> listeners = new ConcurrentHashMap<I, Object>();
    /**
     * Fixed at construction. It decides both the fallback default target and whether invoke
     * accepts NO_TARGET.
     */
    private final boolean compat;
    
    public Broadcaster() {
        this(false);
    }
    
    public Broadcaster(boolean useThreadCompatibility) {
        compat = useThreadCompatibility;
    }
    
    /**
     * The target comes from the calling thread, so call this from the thread that should receive
     * the listener's events. It throws if that thread qualifies as no target and compat is off.
     */
    public Broadcaster<I> register(I listener) {
        return register(listener, target(compat));
    }
    
    public Broadcaster<I> register(I listener, Object target) {
        if (listener == null || target == null) {
            throw new NullPointerException("No null listeners or targets allowed.");
        }
        listeners.put(listener, target);
        return this;
    }
    
    public Broadcaster<I> unregister(I listener) {
        listeners.remove(listener);
        return this;
    }
    
    public int numListeners() {
        return listeners.size();
    }
    
    public boolean threadCompatMode() {
        return compat;
    }
    
    /**
     * Counts RuntimeExceptions thrown by makeEvent or by dispatch, such as a Handler refusing a
     * post; the loop carries on past each one. An exception thrown inside an event is counted only
     * when the event runs inline via NO_TARGET.
     */
    public int broadcast(EventCreator<I> creator) {
        int numFails = 0;
        for (Map.Entry<I, Object> e : listeners.entrySet()) {
            try { invoke(e.getValue(), creator.makeEvent(e.getKey()), compat); }
            catch (RuntimeException ex) { numFails++; ex.printStackTrace(); }
        }
        return numFails;
    }
    
    public static Object createTarget() {
        return target(false);
    }
    
    public static Object createTargetCompat() {
        return target(true);
    }
    
    /**
     * With compat false, NO_TARGET is a plain Object that matches no branch in invoke, so it ends
     * in the "Invalid broadcasting target" exception.
     */
    public static void send(Object target, Runnable event) {
        invoke(target, event, false);
    }
    
    public static void sendCompat(Object target, Runnable event) {
        invoke(target, event, true);
    }
    
    /**
     * The order is Looper or AWT first, then the thread's own type, then the compat fallback. For
     * example, a desktop QThread that is not the dispatch thread returns itself.
     */
    private static Object target(boolean compat) {
        if (ANDROID) {        
            Looper l = Looper.myLooper();
            if (l != null) {
                return new Handler(l);
            }
        } else if (EventQueue.isDispatchThread()) {
            return TARGET_AWT;
        }
        Thread t = Thread.currentThread();
        if ((t instanceof Executor) || (t instanceof Queueable)) {
            return t;
        }
        // In compatibility mode events are run directly on the broadcasting thread
        if (compat) {
            return NO_TARGET;
        }
        throw new RuntimeException(
            new StringBuilder("The thread creating a target must implement ")
            .append(Executor.class.getName())
            .append(ANDROID ? " or be associated with a android.os.Looper." : " or be an AWT EventQueue dispatch thread.")
            .toString());
    }
    
    private static void invoke(Object target, Runnable event, boolean compat) {
        if (event == null || target == null) {
            throw new NullPointerException("No null events or targets.");
        }
        if (compat && target == NO_TARGET) {
            event.run();
        } else if (target == TARGET_AWT) {
            // The Handler and Executor checks come before Queueable, so a QThread, which is both
            // Executor and Queueable, goes through execute.
            EventQueue.invokeLater(event);
        } else if (ANDROID && (target instanceof Handler)) {
            // post returns false when the Looper is quitting. That becomes a
            // RejectedExecutionException, which broadcast counts as one failure.
            if (!((Handler) target).post(event)) {
                throw new RejectedExecutionException("Couldn't place event on handler thread. Looper is quitting?");
            }
        } else if (target instanceof Executor) {
            ((Executor) target).execute(event);
        } else if (target instanceof Queueable) {
            ((Queueable) target).enqueue(event);
        } else {
            throw new RuntimeException(
                new StringBuilder("Invalid broadcasting target. ")
                        .append(target.getClass().getName())
                        .append(" not supported.")
                        .toString());
        }
    }

}
