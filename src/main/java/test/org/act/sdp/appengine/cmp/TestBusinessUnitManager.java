/*
 * Manual checks against META-INF/appengine.xml, resolved from the working directory.
 * testLoadBusinessUnit hands the whole file to a fresh context manager to register its business
 * units. testFindElement only parses the file, looks up the elements carrying the manager's unit
 * tag name and prints a notice when there are none. Both throw IOException when the file is
 * missing and print, rather than rethrow, parser and SAX errors. main runs only testFindElement.
 */
package test.org.act.sdp.appengine.cmp;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.beltavex.sdp.appengine.cmp.AppEngineContextManager;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class TestBusinessUnitManager {
    
    
    public void testLoadBusinessUnit () throws IOException  {
        String configPath = "META-INF/appengine.xml";
        File configFile = new File ( configPath );
        if ( !configFile.exists ()) {
            // The message carries the absolute path, which shows which working directory the
            // relative path was resolved against.
            throw new IOException (new StringBuilder ("The AppEngine Configuration file (" )
                .append ( configFile.getAbsolutePath () ).append (") doesn't exist!" ).toString() );
        }
        AppEngineContextManager manager = new AppEngineContextManager ();
        try {
            // The manager gets no application context here; only the configuration file is passed
            // in.
            manager.addBusinessUnitsByConfigFile ( configFile );
        }
        catch ( ParserConfigurationException e ) {
            e.printStackTrace ();
        }
        catch ( SAXException e ) {
            e.printStackTrace ();
        }
    }
    
    
    public void testFindElement () throws IOException {
        String configPath = "META-INF/appengine.xml";
        File configFile = new File ( configPath );
        if ( !configFile.exists ()) {
            throw new IOException (new StringBuilder ("The AppEngine Configuration file (" )
                .append ( configFile.getAbsolutePath () ).append (") doesn't exist!" ).toString() );
        }
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance ();
        try {
            DocumentBuilder builder = f.newDocumentBuilder ();
            Document doc = builder.parse ( configFile );
            // The tag name comes from the manager's UNIT_ELEMENT constant, so this lookup follows
            // any change to that constant.
            NodeList unitNodes = doc.getElementsByTagName ( AppEngineContextManager.UNIT_ELEMENT );
            if ( unitNodes != null && unitNodes.getLength () > 0 ) {
                for ( int i = 0; i < unitNodes.getLength (); i++ ) {
                    
                }
            }
            else {
                System.out.println ( "The unit element is null!" );
            }
        }
        catch ( ParserConfigurationException e ) {
            e.printStackTrace ();
        }
        catch ( SAXException e ) {
            e.printStackTrace ();
        }
        
    }
    
    public static void main (String[] args) {
        TestBusinessUnitManager test = new TestBusinessUnitManager ();
        try {
            test.testFindElement ();
        }
        catch ( IOException e ) {
            e.printStackTrace ();
        }

    }
    
    

}
