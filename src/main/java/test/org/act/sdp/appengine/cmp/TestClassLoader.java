/*
 * Manual check that a class loaded through a separate URLClassLoader over a build lib directory is
 * still recognized as a BusinessUnit. main builds one URL for each file in that directory, loads
 * TestBusinessUnit by name and instantiates it. It then prints whether the instance passes the
 * BusinessUnit instanceof test and can be cast back.
 */
package test.org.act.sdp.appengine.cmp;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

import org.beltavex.sdp.appengine.cmp.BusinessUnit;

public class TestClassLoader {

    public static void main (String[] args) {
        File libDir = new File ("build/servicemix-SAManagerComponent-installer-2010.07/lib" );
        if ( !libDir.exists () ) {
            System.out.println ( new StringBuilder ( "The lib directory does not exist: " )
                                    .append ( libDir.getAbsolutePath () ).toString () );
            return;
        }
       File[] files = libDir.listFiles ();
       // The array is sized to every entry, so a file whose URL can't be formed leaves a null
       // slot.
       URL[] urls = new URL[files.length];
       for ( int i = 0; i < files.length; i++ ) {
           try {
               urls[i] = files[i].toURI ().toURL ();
           }
           catch ( MalformedURLException e ) {
           }
       }
       // The new loader delegates to the system class loader first, so classes already on the
       // application class path share their Class objects with this code, which the later casts
       // rely on.
       URLClassLoader loader = new URLClassLoader (urls);
       
        Class<?> c;
        try {
            c = loader.loadClass ( "test.org.act.sdp.appengine.cmp.TestBusinessUnit" );
            Object subObj = c.newInstance ();
            Class<?> superClass = c.getSuperclass ();
            Object superObj = superClass.cast ( subObj );
            if ( superObj instanceof BusinessUnit  ) {
                BusinessUnit u = (BusinessUnit) superObj;
                System.out.println ( "The object is a type of BusinessUnit" );
                TestBusinessUnit test = (TestBusinessUnit) u;
                System.out.println ( "Can cast back!" );
            }
            else {
                System.out.println ( "The object is not a type of BusinessUnit!" );
            }
        }
        catch ( ClassNotFoundException e ) {
            e.printStackTrace ();
        }
        catch ( IllegalAccessException e ) {
            e.printStackTrace ();
        }
        catch ( InstantiationException e ) {
            e.printStackTrace ();
        }
    }
}
