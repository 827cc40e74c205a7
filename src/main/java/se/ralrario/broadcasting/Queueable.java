/*
 * Lets a thread accept events to run later on itself.
 */
package se.ralrario.broadcasting;

public interface Queueable {
    
    void enqueue(Runnable event);
    
}
