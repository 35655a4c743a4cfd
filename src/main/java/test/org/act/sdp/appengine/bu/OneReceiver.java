/*
 * Receiver that logs an incoming request document, stores the fixed value "testuser" under the
 * "name" key of the exchange context and hands the context to its business unit. When asked for
 * the reply, it reads that same key back and wraps it in a one-element "response" document.
 * handlRequest must therefore have run on the context first; otherwise createResponseDocument
 * throws an invocation exception with ENDPOINT as sender.
 */
package test.org.act.sdp.appengine.bu;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.beltavex.sdp.appengine.cmp.Receiver;
import org.beltavex.sdp.appengine.messaging.ExchangeContext;
import org.beltavex.sdp.appengine.messaging.util.XMLUtils;
import org.beltavex.sdp.appengine.transaction.exception.MessageExchangeInvocationException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class OneReceiver extends Receiver {

    @Override
    public void handlRequest (final Document doc, final ExchangeContext context ) {
        logger.info ("Handling the request" );
        String cnt = XMLUtils.retrieveDocumentAsString ( doc );
        logger.info ( new StringBuilder ("The request document: " ).append ( cnt ).toString () );
        // This is the key createResponseDocument checks, and it is set before dispatch so the unit
        // can build the reply at once.
        context.storeData ( "name", "testuser" );
        this.unit.dispatch ( context );
    }

    @Override
    public Document createResponseDocument (final ExchangeContext context ) throws MessageExchangeInvocationException {
        if ( context.getData ( "name" ) == null ) {
            MessageExchangeInvocationException e =  new MessageExchangeInvocationException ("Can't get the name value from invoker", context );
            e.setSender ( ENDPOINT );
            throw e;
        }
        String name = (String)context.getData ( "name" );
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance ();
        try {
            DocumentBuilder builder = f.newDocumentBuilder ();
            Document doc = builder.newDocument ();
            Element element = doc.createElement ( "response" );
            // For the stored value "testuser" the result is <response>testuser</response>.
            element.setTextContent ( name );
            doc.appendChild ( element );
            return doc;
        }
        catch ( ParserConfigurationException e ) {
            MessageExchangeInvocationException ep =  new MessageExchangeInvocationException ("Can't create the document!", context );
            ep.setSender ( ENDPOINT );
            throw ep;
        }
    }

}
