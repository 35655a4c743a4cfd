/*
 * Base class for a unit's service side: handlRequest receives each request document together with
 * the session's context. The answer goes back on the session's root exchange through
 * sendResponseMessage, or through sendExceptionMessage as an error document. The manager links the
 * receiver to its unit, and AppEngineComponent.start sets ENDPOINT. Sending the out message does
 * not end the session; AppEngineComponent.process removes it when the consumer's DONE or ERROR
 * comes back.
 */
package org.beltavex.sdp.appengine.cmp;

import javax.jbi.messaging.MessageExchange;
import javax.jbi.messaging.MessagingException;
import javax.jbi.messaging.NormalizedMessage;
import javax.jbi.servicedesc.ServiceEndpoint;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.dom.DOMSource;

import org.beltavex.sdp.appengine.messaging.ExchangeContext;
import org.beltavex.sdp.appengine.transaction.exception.AppEngineException;
import org.beltavex.sdp.appengine.transaction.exception.MessageExchangeInvocationException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The service endpoint of a business unit: it takes the unit's requests and answers them.
 */
public abstract class Receiver implements BasicLifecycle {
	protected Log logger = LogFactory.getLog(getClass());
	
	protected BusinessUnit unit;
	
	protected AppEngineContext context;
	
	/**
	 * The endpoint activated for the unit when the engine starts.
	 */
	protected ServiceEndpoint ENDPOINT;
	
	public ServiceEndpoint getEndpoint() {
		return ENDPOINT;
	}
	
	public abstract void handlRequest(Document doc, ExchangeContext context);
	
	public abstract Document createResponseDocument(ExchangeContext context) throws MessageExchangeInvocationException;
	
	/**
	 * Sets the document as the out message of the session's root exchange and sends it back.
	 */
	public void sendResponseMessage(Document doc, ExchangeContext context) {
		// The response is attached to the session's root exchange, never to one of its request
		// exchanges.
		MessageExchange root = context.getSession().getRootExchange();
		try {
			NormalizedMessage out = root.createMessage();
			out.setContent(new DOMSource(doc));
			root.setMessage(out, "out");
			// A send failure is only logged, and the session stays registered.
			this.context.getDeliveryChannel().send(root);
		} catch (MessagingException e) {
			logger.error("Can't send the response of the session " + context.getSession().getSessionID(), e);
		}
	}
	
	/**
	 * Answers with an "exception" document holding the message instead of a response.
	 */
	public void sendExceptionMessage(String message, ExchangeContext context) {
		try {
			// The document is a single exception element with the message as its text, for example
			// <exception>Out of names</exception>; it travels as a normal out message, not as an
			// ERROR status.
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = doc.createElement("exception");
			root.setTextContent(message);
			doc.appendChild(root);
			sendResponseMessage(doc, context);
		} catch (ParserConfigurationException e) {
			logger.error("Can't create the exception document", e);
		}
	}
	
	public void init(AppEngineContext context) throws AppEngineException {
		this.context = context;
	}
}
