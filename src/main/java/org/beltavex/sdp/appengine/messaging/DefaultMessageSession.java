/*
 * One message session: the root exchange that opened it, the request exchanges its invokers sent
 * keyed by exchange id, a random id, its start time and the ExchangeContext passed to every step.
 * isBelongs lets AppEngineContext match an incoming exchange to its session by exchange id.
 */
package org.beltavex.sdp.appengine.messaging;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.jbi.messaging.MessageExchange;

public class DefaultMessageSession implements MessageSession {
	/**
	 * A random UUID, so each session gets its own key in AppEngineContext's map.
	 */
	private final String sessionID = UUID.randomUUID().toString();
	
	private final Date startDate = new Date();
	
	private final ExchangeContext context = new ExchangeContext(this);
	
	/**
	 * A plain HashMap; entries are added and never removed while the session lives.
	 */
	private final Map<String, MessageExchange> requests = new HashMap<String, MessageExchange>();
	
	private MessageExchange root;
	
	public void setRootExchange(MessageExchange root) {
		this.root = root;
	}
	
	public void addRequestExchange(String id, MessageExchange request) {
		requests.put(id, request);
	}
	
	public MessageExchange getRootExchange() {
		return root;
	}
	
	public MessageExchange getRequestExchange(String ID) {
		return requests.get(ID);
	}
	
	public Date getStartDate() {
		return startDate;
	}
	
	public boolean isBelongs(MessageExchange me) {
		String id = me.getExchangeId();
		// Matches by exchange id alone, whether the exchange is the root or one of the requests;
		// the role check is left to AppEngineContext.getSession.
		return (root != null && root.getExchangeId().equals(id)) || requests.containsKey(id);
	}
	
	public ExchangeContext getContext() {
		return context;
	}
	
	public String getSessionID() {
		return sessionID;
	}
}
