/*
 * Callback that the event bus invokes with each posted event object.
 */
package com.taldato.eventbus;

public interface EventAction {
    public void execute( Object eventObject );
}
