/*
 * Base class for a business unit: it keeps the unit's name, its single Receiver, its named
 * Invokers and the context set by init. The manager fills in the name, receiver and invokers while
 * loading. Subclasses supply dispatch and onReceiveResponse, and handleInvocationException is the
 * shared way a failed call ends the unit's session.
 */
package org.beltavex.sdp.appengine.cmp;

import java.util.HashMap;
import java.util.Map;

import javax.jbi.messaging.MessageExchange;
import javax.jbi.messaging.MessagingException;

import org.beltavex.sdp.appengine.messaging.ExchangeContext;
import org.beltavex.sdp.appengine.messaging.MessageSession;
import org.beltavex.sdp.appengine.transaction.exception.AppEngineException;
import org.beltavex.sdp.appengine.transaction.exception.MessageExchangeInvocationException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A business unit: its Receiver is the unit's service endpoint, its Invokers call other services.
 */
public abstract class BusinessUnit implements BasicLifecycle {
	protected Log logger = LogFactory.getLog(getClass());
	
	protected AppEngineContext context;
	
	private String name;
	
	private Receiver receiver;
	
	/**
	 * Keyed by invoker name; the map itself is handed out, so callers change it in place.
	 */
	private Map<String, Invoker> invokers = new HashMap<String, Invoker>();
	
	public BusinessUnit() {
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public Receiver getReceiver() {
		return receiver;
	}
	
	public void setReceiver(Receiver receiver) {
		this.receiver = receiver;
	}
	
	/**
	 * The invokers keyed by their names.
	 */
	public Map<String, Invoker> getInvokers() {
		return invokers;
	}
	
	public abstract void dispatch(ExchangeContext context);
	
	public abstract void onReceiveResponse(ExchangeContext context);
	
	/**
	 * Ends the root exchange of the failed session with status ERROR and the exception's message;
	 * no reply comes back to an ERROR, so the session ends here.
	 */
	public void handleInvocationException(MessageExchangeInvocationException exception) {
		logger.error("The invocation failed at " + exception.getSender() + ": " + exception.getMessage());
		// The session comes from the exception's context, so the exception must carry the context
		// of the failing session.
		MessageSession session = exception.getContext().getSession();
		MessageExchange root = session.getRootExchange();
		try {
			// The root exchange gets a new Exception holding only the message text, which the
			// consumer then reads as the error message.
			root.setError(new Exception(exception.getMessage()));
			context.getDeliveryChannel().send(root);
		} catch (MessagingException e) {
			logger.error("Can't send the error of the session " + session.getSessionID(), e);
		}
		// The session is removed even when sending the error fails.
		context.removeSession(session);
	}
	
	public void init(AppEngineContext context) throws AppEngineException {
		this.context = context;
	}
}
