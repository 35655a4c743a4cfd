/*
 * Holds the state shared by the component, its units and their invokers. That state is the class
 * loader for configured classes, the JBI component context with its delivery channel, and the open
 * message sessions keyed by session id. getSession finds the session an exchange belongs to by
 * scanning all open sessions.
 */
package org.beltavex.sdp.appengine.cmp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.jbi.component.ComponentContext;
import javax.jbi.messaging.DeliveryChannel;
import javax.jbi.messaging.MessageExchange;
import javax.jbi.messaging.MessagingException;

import org.beltavex.sdp.appengine.messaging.MessageSession;

/**
 * What the running units need from the engine: the class loader, the JBI component context with
 * its delivery channel, and the open message sessions.
 */
public class AppEngineContext {
	private ClassLoader classLoader;
	
	private ComponentContext componentContext;
	
	/**
	 * Keyed by session id; a concurrent map, so another thread can read it while the worker thread
	 * adds and removes entries.
	 */
	final Map<String, MessageSession> sessions = new ConcurrentHashMap<String, MessageSession>();
	
	public ClassLoader getClassLoader() {
		return classLoader;
	}
	
	public void setClassLoader(ClassLoader classLoader) {
		this.classLoader = classLoader;
	}
	
	public ComponentContext getComponentContext() {
		return componentContext;
	}
	
	public void setComponentContext(ComponentContext componentContext) {
		this.componentContext = componentContext;
	}
	
	public DeliveryChannel getDeliveryChannel() throws MessagingException {
		return componentContext.getDeliveryChannel();
	}
	
	public void addSession(MessageSession session) {
		sessions.put(session.getSessionID(), session);
	}
	
	public void removeSession(MessageSession session) {
		sessions.remove(session.getSessionID());
	}
	
	/**
	 * An exchange this engine provides is the root of its session; one it consumes is a request
	 * exchange of the session that sent it. A call between two units of this engine is in both.
	 */
	public MessageSession getSession(MessageExchange me) {
		boolean root = me.getRole() == MessageExchange.Role.PROVIDER;
		for (MessageSession session : sessions.values()) {
			// Example: a call from unit A to unit B of this engine is one exchange id seen twice.
			// As a consumer exchange it is a request exchange of A's session; as a provider
			// exchange it is the root of B's new session. Comparing root-ness with the role picks
			// the right session. The scan is linear in the number of open sessions.
			if (session.isBelongs(me) && root == session.getRootExchange().getExchangeId().equals(me.getExchangeId())) {
				return session;
			}
		}
		return null;
	}
}
