/*
 * Builds the Runnable that delivers an event to one listener.
 */
package se.ralrario.broadcasting;

public interface EventCreator<I> {
    
    Runnable makeEvent(I listener);
    
}
