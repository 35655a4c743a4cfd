/*
 * Manual check, run from main, that the context manager can build a filter chain from the first
 * filterChain element of META-INF/appengine.xml. The constructor gives the manager a context whose
 * class loader is the current thread's context loader. The check parses the file relative to the
 * working directory and prints either the resulting chain or a notice when the file or element is
 * absent. Parser and I/O exceptions reach main, which prints their stack traces.
 */
package test.org.act.sdp.appengine.cmp;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.beltavex.sdp.appengine.cmp.AppEngineContext;
import org.beltavex.sdp.appengine.cmp.AppEngineContextManager;
import org.beltavex.sdp.appengine.filter.FilterChain;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class TestAppEngineContextManager {
    
    private AppEngineContextManager target;
    
    public TestAppEngineContextManager(){
        target = new AppEngineContextManager();
        
        AppEngineContext context = new AppEngineContext();
        // The context and its class loader are installed here in the constructor, so they are in
        // place before testLoadFilterChain runs.
        context.setClassLoader ( Thread.currentThread ().getContextClassLoader () );
        target.setAppEngineContext ( context );
    }

    public void testLoadFilterChain () throws ParserConfigurationException, SAXException, IOException  {
        
        File config = new File ("META-INF/appengine.xml");
        // A missing file only prints its absolute path and returns, so running from another
        // directory ends without an error.
        if ( !config.exists () ) {
            System.out.println ( new StringBuilder ( "The config file doesn't exist: " )
                                    .append ( config.getAbsolutePath () ).toString () );
            return;
        }
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = f.newDocumentBuilder ();
        Document doc = builder.parse ( config );
        // Only the first matching element is used; any further filterChain elements are ignored.
        if ( doc.getElementsByTagName ( "filterChain" ) != null 
                && doc.getElementsByTagName ( "filterChain" ).getLength () > 0  ) {
            Element chainElement = (Element) doc.getElementsByTagName (
                                            "filterChain" ).item ( 0 );
            FilterChain filterChain = target.loadFilterChain (chainElement);
            System.out.println ( filterChain.toString () );
        }
        else {
            System.out.println ("There is no filter to be loaded!");
        }
    }
    
    
    
    public static void main (String[] args) {
        TestAppEngineContextManager manager = new TestAppEngineContextManager ();
        try {
            manager.testLoadFilterChain ();
        }
        catch ( ParserConfigurationException e ) {
            e.printStackTrace ();
        }
        catch ( SAXException e ) {
            e.printStackTrace ();
        }
        catch ( IOException e ) {
            e.printStackTrace ();
        }
    }
}
