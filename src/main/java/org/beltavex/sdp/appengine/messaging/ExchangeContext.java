/*
 * A per-session map of named values, shared by the steps that handle one session, plus a link back
 * to that session.
 */
package org.beltavex.sdp.appengine.messaging;

import java.util.HashMap;
import java.util.Map;

/**
 * The data shared by the receiver, the business unit and its invokers during one message session.
 */
public class ExchangeContext {
	private final MessageSession session;
	
	/**
	 * A plain HashMap, not synchronised; a later storeData under the same key replaces the earlier
	 * value.
	 */
	private final Map<String, Object> data = new HashMap<String, Object>();
	
	public ExchangeContext(MessageSession session) {
		this.session = session;
	}
	
	public MessageSession getSession() {
		return session;
	}
	
	public void storeData(String key, Object value) {
		data.put(key, value);
	}
	
	/**
	 * Returns null when nothing is stored under the key.
	 */
	public Object getData(String key) {
		return data.get(key);
	}
}
