package org.beltavex.sdp.appengine.transaction.exception;

/**
 * The base exception for the Appengine application.
 */
public class AppEngineException extends Exception {

    /**
     * Checked exception whose only detail is the message text.
     */
    public AppEngineException (final String message) {
        super (message);
    }

}
