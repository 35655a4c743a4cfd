/*
 * Filter that leaves the request untouched; it only prints a line when an instance is created,
 * which makes each instantiation visible on standard output.
 */
package test.org.act.sdp.appengine.cmp;

import org.beltavex.sdp.appengine.filter.Filter;
import org.beltavex.sdp.appengine.messaging.ExchangeContext;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;

public class TestFilter extends Filter {
    
    private Log logger = LogFactory.getLog (TestFilter.class);

    public TestFilter() {
        System.out.println ( "Create a TestFilter instance!" );
    }
    
    @Override
    public void filter (Document request, ExchangeContext context ) {
    }

}
