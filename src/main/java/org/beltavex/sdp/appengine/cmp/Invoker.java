/*
 * Base class for a unit's outgoing calls: subclasses build the request document and handle the
 * reply, and sendRequestExchange does the sending. The manager sets name, service and unit from
 * the configuration before init supplies the context. A request goes out as an InOut exchange that
 * is tagged with the invoker's name and registered in the session. That lets
 * AppEngineComponent.process find both the session and this invoker when the reply comes back.
 */
package org.beltavex.sdp.appengine.cmp;

import javax.jbi.messaging.DeliveryChannel;
import javax.jbi.messaging.InOut;
import javax.jbi.messaging.MessagingException;
import javax.jbi.messaging.NormalizedMessage;
import javax.xml.namespace.QName;
import javax.xml.transform.dom.DOMSource;

import org.beltavex.sdp.appengine.EngineConstants;
import org.beltavex.sdp.appengine.messaging.ExchangeContext;
import org.beltavex.sdp.appengine.transaction.exception.AppEngineException;
import org.beltavex.sdp.appengine.transaction.exception.MessageExchangeInvocationException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;

/**
 * Calls the service of another unit for its own unit.
 */
public abstract class Invoker implements BasicLifecycle {
	/**
	 * The exchange property that names the invoker which sent a request exchange.
	 */
	public static final String INVOKER_PROPERTY = "org.beltavex.sdp.appengine.invoker";
	
	protected Log logger = LogFactory.getLog(getClass());
	
	protected BusinessUnit unit;
	
	protected AppEngineContext context;
	
	/**
	 * Taken from the invoker element's name attribute; it is also this invoker's key in the unit's
	 * map and the value sent in INVOKER_PROPERTY.
	 */
	String name;
	
	/**
	 * The name of the unit whose service this invoker calls.
	 */
	String service;
	
	public abstract Document createRequestDocument(ExchangeContext context) throws MessageExchangeInvocationException;
	
	public abstract void handleResponse(Document response, ExchangeContext context) throws MessageExchangeInvocationException;
	
	/**
	 * Sends the request as an InOut exchange without waiting; the reply comes back to
	 * handleResponse through the session, which holds the exchange under its id.
	 */
	public void sendRequestExchange(ExchangeContext context) throws MessageExchangeInvocationException {
		// The document is built before any exchange exists, so an exception from
		// createRequestDocument leaves nothing registered in the session.
		Document request = createRequestDocument(context);
		try {
			DeliveryChannel channel = this.context.getDeliveryChannel();
			InOut me = channel.createExchangeFactory().createInOutExchange();
			// The target is addressed by service name alone, in the default namespace, which
			// matches the name start gives each unit's endpoint.
			me.setService(new QName(EngineConstants.DEFAULT_NAMESPACE, service));
			NormalizedMessage in = me.createMessage();
			in.setContent(new DOMSource(request));
			me.setInMessage(in);
			me.setProperty(INVOKER_PROPERTY, name);
			// The exchange is registered before it is sent, so the session already holds it when
			// the reply arrives.
			context.getSession().addRequestExchange(me.getExchangeId(), me);
			channel.send(me);
		} catch (MessagingException e) {
			MessageExchangeInvocationException ep = new MessageExchangeInvocationException(
					"Can't send the request to " + service + ": " + e.getMessage(), context);
			// A send failure is reported as coming from this unit's own endpoint.
			ep.setSender(unit.getReceiver().getEndpoint());
			throw ep;
		}
	}
	
	public void init(AppEngineContext context) throws AppEngineException {
		this.context = context;
	}
}
