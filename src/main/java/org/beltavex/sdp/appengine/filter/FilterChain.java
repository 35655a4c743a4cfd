/*
 * Holds filters in insertion order and applies each one to a request document in that order. init
 * stores the context and passes it to every filter already added. A filter added after init is
 * therefore not initialised by the chain.
 */
package org.beltavex.sdp.appengine.filter;

import java.util.ArrayList;
import java.util.List;

import org.beltavex.sdp.appengine.cmp.AppEngineContext;
import org.beltavex.sdp.appengine.cmp.BasicLifecycle;
import org.beltavex.sdp.appengine.messaging.ExchangeContext;
import org.beltavex.sdp.appengine.transaction.exception.AppEngineException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;

public class FilterChain implements BasicLifecycle {
	private Log logger = LogFactory.getLog(FilterChain.class);
	
	private List<Filter> filters = new ArrayList<Filter>();
	
	protected AppEngineContext context;
	
	/**
	 * Filters run one after another on the same Document, so changes one filter makes are seen by
	 * the next; an empty chain only logs.
	 */
	public void filterRequest(Document request, ExchangeContext context) {
		logger.info("Filter the request through the filter chain");
		for (Filter filter : filters) {
			filter.filter(request, context);
		}
	}
	
	public void addFilter(Filter filter) {
		logger.info("Add a filter : " + filter.getClass().getSimpleName());
		filters.add(filter);
	}
	
	public int getFilterChainSize() {
		return filters.size();
	}
	
	public String toString() {
		// With two filters A and B this yields "The filter chain(2)}[", one tab-indented line per
		// filter, then "]".
		String str = "The filter chain(" + getFilterChainSize() + ")}[\n";
		for (Filter filter : filters) {
			str += "\tThe filter: " + filter.getClass().getSimpleName() + "\n";
		}
		str += "]";
		return str;
		
	}

	/**
	 * If a filter's init throws, the loop stops, later filters stay uninitialised and the
	 * exception reaches the caller.
	 */
	public void init(AppEngineContext context) throws AppEngineException {
		this.context = context;
		for (Filter filter : filters) {
			filter.init(context);
		}
	}
	
}
