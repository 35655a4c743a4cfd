/*
 * Business unit that forwards each request to the invoker registered under "TestInvoker" and
 * replies through its own receiver once that invoker reports back. dispatch and onReceiveResponse
 * are two halves of one exchange: the first sends the outgoing request, and the second runs after
 * the response has put a "name" value into the context. Errors in either half go to the inherited
 * invocation-exception handler. A missing name instead makes the receiver send an exception
 * message.
 */
package test.org.act.sdp.appengine.cmp;

import org.beltavex.sdp.appengine.cmp.BusinessUnit;
import org.beltavex.sdp.appengine.cmp.Invoker;
import org.beltavex.sdp.appengine.cmp.Receiver;
import org.beltavex.sdp.appengine.messaging.ExchangeContext;
import org.beltavex.sdp.appengine.transaction.exception.MessageExchangeInvocationException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;

/**
 * The test business unit
 */
public class TestBusinessUnit extends BusinessUnit {

    private final Log logger = LogFactory.getLog (TestBusinessUnit.class);
    
    @Override
    public void dispatch (ExchangeContext context ) {
        logger.info ("Dispatching the request to the TestInvoker");
        // A missing invoker is reported with the receiver's endpoint as sender, and dispatch
        // returns, so no request is sent.
        if ( this.getInvokers ().get ("TestInvoker") == null ) {
            logger.error ( "Missing the Test Invoker!" );
            MessageExchangeInvocationException ep =  new MessageExchangeInvocationException ("Missing the Test Invoker!", context );
            ep.setSender ( this.getReceiver ().getEndpoint () );
            this.handleInvocationException ( ep );
            return;
        }
        Invoker invoker = this.getInvokers ().get ("TestInvoker" );
        try {
            invoker.sendRequestExchange (context );
        }
        catch ( MessageExchangeInvocationException e ) {
            this.handleInvocationException (e);
        }
    }

    @Override
    public void onReceiveResponse (final ExchangeContext context ) {
        logger.info ("Receiving the response from One BusinessUnit");
        if ( context.getData ( "name" ) == null ) {
            logger.error ("The name data is missing for the TestBusinessUnit");
            this.getReceiver ().sendExceptionMessage ( "Can't finished the exception because the data missing!", context );
            return;
        }
        Receiver receiver = this.getReceiver ();
        try {
            Document resp = receiver.createResponseDocument ( context );
            receiver.sendResponseMessage ( resp, context );
        }
        catch ( MessageExchangeInvocationException e ) {
            this.handleInvocationException (e);
        }
        
    }

}
