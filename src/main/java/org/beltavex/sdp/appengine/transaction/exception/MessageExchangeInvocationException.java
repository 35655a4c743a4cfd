/*
 * Carries the message of a failed invocation together with the ExchangeContext of its session and
 * the endpoint that reported the failure. BusinessUnit.handleInvocationException uses that context
 * to reach the session and end it.
 */
package org.beltavex.sdp.appengine.transaction.exception;

import javax.jbi.servicedesc.ServiceEndpoint;

import org.beltavex.sdp.appengine.messaging.ExchangeContext;

/**
 * The exception will be thrown, when a business unit fails to handle or invoke a message exchange.
 * It carries the exchange context of the failed session and the endpoint that reports the failure.
 */
public class MessageExchangeInvocationException extends AppEngineException {

    private final ExchangeContext context;

    /**
     * Null until setSender is called; BusinessUnit writes it into its log message.
     */
    private ServiceEndpoint sender;

    public MessageExchangeInvocationException (final String message, final ExchangeContext context ) {
        super (message);
        this.context = context;
    }

    public ExchangeContext getContext () {
        return context;
    }

    public ServiceEndpoint getSender () {
        return sender;
    }

    public void setSender (final ServiceEndpoint sender ) {
        this.sender = sender;
    }
}
