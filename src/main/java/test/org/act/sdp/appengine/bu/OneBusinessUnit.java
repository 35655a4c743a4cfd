/*
 * Business unit that answers a request by itself: dispatch logs the session, asks its receiver to
 * build a response document from the exchange context and sends it back through that same
 * receiver, while onReceiveResponse does nothing.
 */
package test.org.act.sdp.appengine.bu;

import org.beltavex.sdp.appengine.cmp.BusinessUnit;
import org.beltavex.sdp.appengine.cmp.Receiver;
import org.beltavex.sdp.appengine.messaging.ExchangeContext;
import org.beltavex.sdp.appengine.transaction.exception.MessageExchangeInvocationException;

public class OneBusinessUnit extends BusinessUnit {

    @Override
    public void dispatch (final ExchangeContext context ) {
        logger.info (new StringBuilder ( "Dispatching the request for the session: " )
                    .append ( context.getSession().getSessionID() ).toString() );
            final Receiver receiver = this.getReceiver();

            try {
                //Default Implementation: call the receiver create the response document, send it back
                receiver.sendResponseMessage (
                        receiver.createResponseDocument ( context ), context );
            }
            catch ( final MessageExchangeInvocationException exception ) {
                // A failure while building or sending the response goes to the inherited handler
                // instead of leaving dispatch as an exception.
                this.handleInvocationException ( exception );
            }
    }

    @Override
    public void onReceiveResponse (final ExchangeContext context ) {
    }

}
