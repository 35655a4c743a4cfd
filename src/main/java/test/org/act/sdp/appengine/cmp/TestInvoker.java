/*
 * Invoker that the test business unit uses to call a second unit. createRequestDocument requires a
 * "prefix" value in the exchange context and builds a fixed <request>Get the name!</request>
 * document. handleResponse treats any root element not named response as an error and uses its
 * text as the exception message. Otherwise it stores the root's text under "name" before calling
 * the unit's onReceiveResponse. Exceptions carry the unit's receiver endpoint as sender.
 */
package test.org.act.sdp.appengine.cmp;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.beltavex.sdp.appengine.cmp.Invoker;
import org.beltavex.sdp.appengine.messaging.ExchangeContext;
import org.beltavex.sdp.appengine.messaging.util.XMLUtils;
import org.beltavex.sdp.appengine.transaction.exception.MessageExchangeInvocationException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TestInvoker extends Invoker {
    
    @Override
    public Document createRequestDocument (final ExchangeContext context ) throws MessageExchangeInvocationException{
        logger.info ( "Create the request document for OneBusinessUnit!" );
        // Only the presence of the prefix is checked; the document content does not depend on it.
        if ( context.getData ( "prefix" ) == null ) {
            logger.warn ( "The TestInvoker can't find the prefix data int the exchange context" );
            MessageExchangeInvocationException e = new MessageExchangeInvocationException (
                                        "can't find the prefix data int the exchange context", context );
            e.setSender ( this.unit.getReceiver ().getEndpoint () );
            throw e;
        }
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance ();
        try {
            DocumentBuilder builder = f.newDocumentBuilder ();
            Document doc = builder.newDocument ();
            Element element = doc.createElement ( "request" );
            element.setTextContent ( "Get the name!" );
            doc.appendChild ( element );
            return doc;
        }
        catch ( ParserConfigurationException e ) {
            MessageExchangeInvocationException ep =  new MessageExchangeInvocationException ("Can't create the document!", context );
            ep.setSender ( this.unit.getReceiver ().getEndpoint () );
            throw ep;
        }
    }
    
    @Override
    public void handleResponse (final Document response, final ExchangeContext context ) throws MessageExchangeInvocationException {
        logger.info ("Handling the response from OneBusinessUnit!" );
        String cnt = XMLUtils.retrieveDocumentAsString ( response );
        logger.info ( new StringBuilder ("The response document : " ).append ( cnt ).toString () );
        Element root = response.getDocumentElement ();
        if ( isException ( root ) ) {
            String exceptionMsg = root.getTextContent ();
            MessageExchangeInvocationException e = new MessageExchangeInvocationException ( exceptionMsg, context );
            e.setSender ( this.unit.getReceiver ().getEndpoint () );
            throw e;
        }
        // For the reply <response>testuser</response> built by OneReceiver, the name stored is
        // "testuser".
        String name = root.getTextContent ();
        context.storeData ( "name", name );
        // The name is stored before the callback because TestBusinessUnit.onReceiveResponse sends
        // an exception message when "name" is absent.
        this.unit.onReceiveResponse ( context );
        
    }
    
    private boolean isException (Element root) {
        // The comparison ignores case, so a root named RESPONSE or Response also counts as a
        // normal reply.
        if ( root.getNodeName ().equalsIgnoreCase ( "response" ) ) return false;
        return true;
    }
}
