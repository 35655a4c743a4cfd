/*
 * Base filter that keeps the engine context handed to init. Its filter hook does nothing, so
 * subclasses override it to act on the request document.
 */
package org.beltavex.sdp.appengine.filter;

import org.beltavex.sdp.appengine.cmp.AppEngineContext;
import org.beltavex.sdp.appengine.cmp.BasicLifecycle;
import org.beltavex.sdp.appengine.messaging.ExchangeContext;
import org.beltavex.sdp.appengine.transaction.exception.AppEngineException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;

public class Filter implements BasicLifecycle {
	private Log logger = LogFactory.getLog(Filter.class);

	protected AppEngineContext context;
	
	/**
	 * The default is a no-op, so a plain Filter in a chain leaves the request untouched; the
	 * context parameter hides the field of the same name.
	 */
	public void filter(Document request, ExchangeContext context) {
		
	}

	public void init(AppEngineContext context) throws AppEngineException {
		this.context = context;
	}
}
