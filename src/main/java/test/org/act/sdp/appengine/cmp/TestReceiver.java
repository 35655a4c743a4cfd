/*
 * Receiver at the start of the test exchange. It stores "prefix" = "Hello! " in the context,
 * passes the context to its business unit, and later builds the final reply from the "name" value.
 * createResponseDocument prints the stack trace and returns null when a document builder can't be
 * configured.
 */
package test.org.act.sdp.appengine.cmp;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.beltavex.sdp.appengine.cmp.Receiver;
import org.beltavex.sdp.appengine.messaging.ExchangeContext;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TestReceiver extends Receiver {

    private final Log logger = LogFactory.getLog (TestReceiver.class);
    
    @Override
    public void handlRequest (final Document doc, final ExchangeContext context ){
        logger.info ("Receiving the document!" );
        
        context.storeData ( "prefix", "Hello! " );
        this.unit.dispatch ( context );
    }
    
    @Override
    public Document createResponseDocument (final ExchangeContext context ){
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder builder = f.newDocumentBuilder ();
            Document doc = builder.newDocument ();
            Element root = doc.createElement ( "response" );
            String name = (String)context.getData ( "name" );
            // With name "testuser" the text is "Hello !testuser"; a missing name gives "Hello
            // !null".
            root.setTextContent ( new StringBuilder ( "Hello !" )
                        .append ( name ).toString () );
            doc.appendChild ( root );
            return doc;
        }
        catch ( ParserConfigurationException e ) {
            e.printStackTrace ();
        }
        return null;
    }
}
