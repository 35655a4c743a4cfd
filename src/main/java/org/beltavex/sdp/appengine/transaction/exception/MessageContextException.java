package org.beltavex.sdp.appengine.transaction.exception;

/**
 * The exception will be thrown, when the system tries to do some context operations failed.
 */
public class MessageContextException extends Exception {
    /**
     * Checked, so callers of failing context operations must catch or declare it.
     */
    public MessageContextException (final String message ) {
        super (message);
    }
}
