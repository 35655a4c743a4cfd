/*
 * Hosts the engine as a JBI component: init builds the shared context and the manager, then loads
 * the units from the configuration resource. start activates one endpoint per unit, named after
 * that unit, and then starts a worker thread; stop ends that thread before it deactivates the
 * endpoints. The worker takes each exchange from the delivery channel, and process sorts it. An
 * ACTIVE exchange this engine provides opens a session through handleRequest, and a reply to an
 * invoker's request is matched to its session and passed to the invoker named in the exchange
 * property. Sessions live in AppEngineContext and are removed when their root exchange ends.
 */
package org.beltavex.sdp.appengine.cmp;

import javax.jbi.JBIException;
import javax.jbi.component.Component;
import javax.jbi.component.ComponentContext;
import javax.jbi.component.ComponentLifeCycle;
import javax.jbi.component.ServiceUnitManager;
import javax.jbi.messaging.ExchangeStatus;
import javax.jbi.messaging.MessageExchange;
import javax.jbi.messaging.MessagingException;
import javax.jbi.messaging.NormalizedMessage;
import javax.jbi.servicedesc.ServiceEndpoint;
import javax.management.ObjectName;
import javax.xml.namespace.QName;

import org.beltavex.sdp.appengine.EngineConstants;
import org.beltavex.sdp.appengine.messaging.DefaultMessageSession;
import org.beltavex.sdp.appengine.messaging.ExchangeContext;
import org.beltavex.sdp.appengine.messaging.MessageSession;
import org.beltavex.sdp.appengine.messaging.util.XMLUtils;
import org.beltavex.sdp.appengine.transaction.exception.MessageExchangeInvocationException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.xml.sax.InputSource;

/**
 * The JBI component that hosts the engine: it loads the units from the configuration, activates one
 * endpoint per unit, and routes each exchange taken from the delivery channel.
 */
public class AppEngineComponent implements Component, ComponentLifeCycle, Runnable {
	private Log logger = LogFactory.getLog(AppEngineComponent.class);
	
	AppEngineContext context;
	
	AppEngineContextManager manager;
	
	/**
	 * Volatile so the loop in run sees stop clear it; the loop keeps going only while this field
	 * holds the running thread itself.
	 */
	private volatile Thread worker;
	
	public ComponentLifeCycle getLifeCycle() {
		return this;
	}
	
	public ServiceUnitManager getServiceUnitManager() {
		return null;
	}
	
	public Document getServiceDescription(ServiceEndpoint endpoint) {
		return null;
	}
	
	public boolean isExchangeWithConsumerOkay(ServiceEndpoint endpoint, MessageExchange exchange) {
		return true;
	}
	
	public boolean isExchangeWithProviderOkay(ServiceEndpoint endpoint, MessageExchange exchange) {
		return true;
	}
	
	public ServiceEndpoint resolveEndpointReference(DocumentFragment epr) {
		return null;
	}
	
	public ObjectName getExtensionMBeanName() {
		return null;
	}
	
	public void init(ComponentContext componentContext) throws JBIException {
		context = new AppEngineContext();
		context.setComponentContext(componentContext);
		// The units, receivers, invokers and filters named in the configuration are all created
		// through this loader.
		context.setClassLoader(AppEngineComponent.class.getClassLoader());
		manager = new AppEngineContextManager();
		manager.setAppEngineContext(context);
		try {
			// The configuration is read as a class-path resource relative to this class, and any
			// failure while loading it is wrapped in the JBIException below.
			manager.addBusinessUnitsByConfig(new InputSource(
					AppEngineComponent.class.getResource(EngineConstants.appEngineConfig).toString()));
		} catch (Exception e) {
			throw new JBIException("Can't load the configuration " + EngineConstants.appEngineConfig, e);
		}
	}
	
	public void start() throws JBIException {
		for (BusinessUnit unit : manager.getBusinessUnits().values()) {
			// Each unit's service is the default namespace plus the unit name, and the unit name
			// is also the endpoint name; process and handleRequest look units up by that same
			// local part.
			unit.getReceiver().ENDPOINT = context.getComponentContext().activateEndpoint(
					new QName(EngineConstants.DEFAULT_NAMESPACE, unit.getName()), unit.getName());
			logger.info("Activate the endpoint of the unit " + unit.getName());
		}
		// Only this thread takes exchanges from the channel, one at a time, so process is never
		// run by two threads at once for this component.
		worker = new Thread(this, "AppEngine");
		worker.start();
	}
	
	public void stop() throws JBIException {
		// The field is cleared first so the loop exits once its current accept returns, which is
		// at most about a second later; join then waits for it, so endpoints are deactivated only
		// after exchange processing has stopped.
		Thread running = worker;
		worker = null;
		if (running != null) {
			try {
				running.join();
			} catch (InterruptedException e) {
				// Restores the interrupt flag; the endpoints are still deactivated below.
				Thread.currentThread().interrupt();
			}
		}
		for (BusinessUnit unit : manager.getBusinessUnits().values()) {
			// The null check makes a second stop, such as shutDown after stop, leave the endpoints
			// alone.
			if (unit.getReceiver().ENDPOINT != null) {
				context.getComponentContext().deactivateEndpoint(unit.getReceiver().ENDPOINT);
				unit.getReceiver().ENDPOINT = null;
			}
		}
	}
	
	public void shutDown() throws JBIException {
		stop();
	}
	
	/**
	 * Takes the exchanges from the delivery channel until the engine stops.
	 */
	public void run() {
		while (worker == Thread.currentThread()) {
			MessageExchange me = null;
			try {
				// Waits up to 1000 ms, so stop is noticed within about a second even on an idle
				// channel; a null result means the wait timed out.
				me = context.getDeliveryChannel().accept(1000);
				if (me != null) {
					process(me);
				}
			} catch (Exception e) {
				logger.error("Can't process the exchange " + (me == null ? "" : me.getExchangeId()), e);
			}
		}
	}
	
	void process(MessageExchange me) throws Exception {
		if (me.getRole() == MessageExchange.Role.PROVIDER && me.getStatus() == ExchangeStatus.ACTIVE) {
			handleRequest(me);
			return;
		}
		// Other exchanges are matched to an open session by exchange id; getSession uses the role
		// to tell a root exchange from a request exchange.
		MessageSession session = context.getSession(me);
		// A provider exchange that is not ACTIVE is the consumer's DONE or ERROR on a root
		// exchange; it closes its session, and nothing is sent back.
		if (me.getRole() == MessageExchange.Role.PROVIDER) {
			if (session != null) {
				context.removeSession(session);
			}
			return;
		}
		// A consumer exchange that matches no open session is logged and dropped.
		if (session == null) {
			logger.warn("No session for the exchange " + me.getExchangeId());
			return;
		}
		ExchangeContext exchangeContext = session.getContext();
		// The unit is found from the local part of the root exchange's service, the same name
		// start used for the unit's endpoint.
		BusinessUnit unit = manager.getBusinessUnits().get(
				session.getRootExchange().getEndpoint().getServiceName().getLocalPart());
		// The invoker is looked up by the name Invoker.sendRequestExchange stored in this
		// property.
		Invoker invoker = unit.getInvokers().get(me.getProperty(Invoker.INVOKER_PROPERTY));
		// A failed call ends the whole session through the unit, using the error's message, or a
		// default text when the exchange carries no exception.
		if (me.getStatus() == ExchangeStatus.ERROR) {
			MessageExchangeInvocationException e = new MessageExchangeInvocationException(
					me.getError() == null ? "The called service failed" : me.getError().getMessage(), exchangeContext);
			e.setSender(me.getEndpoint());
			unit.handleInvocationException(e);
		} else if (me.getStatus() == ExchangeStatus.ACTIVE) {
			// A fault takes the place of the out message; either one is read into a document
			// before the exchange is closed.
			NormalizedMessage reply = me.getFault() != null ? me.getFault() : me.getMessage("out");
			Document response = XMLUtils.retrieveSourceAsDocument(reply.getContent());
			// DONE is sent back before handleResponse runs, so the request exchange is finished
			// even if the invoker then fails.
			me.setStatus(ExchangeStatus.DONE);
			context.getDeliveryChannel().send(me);
			try {
				invoker.handleResponse(response, exchangeContext);
			} catch (MessageExchangeInvocationException e) {
				unit.handleInvocationException(e);
			}
		}
	}
	
	/**
	 * A new request to a unit opens a session whose root is the request; the filter chain and then
	 * the unit's receiver handle its document.
	 */
	private void handleRequest(MessageExchange me) throws MessagingException {
		DefaultMessageSession session = new DefaultMessageSession();
		session.setRootExchange(me);
		// The session is registered before the filters and the receiver run, so replies to any
		// requests they send can already find it.
		context.addSession(session);
		BusinessUnit unit = manager.getBusinessUnits().get(me.getEndpoint().getServiceName().getLocalPart());
		try {
			Document request = XMLUtils.retrieveSourceAsDocument(me.getMessage("in").getContent());
			// Every request passes the engine's filter chain before it reaches the receiver, and
			// both get the same ExchangeContext.
			manager.getFilterChain().filterRequest(request, session.getContext());
			unit.getReceiver().handlRequest(request, session.getContext());
		} catch (Exception e) {
			logger.error("Can't handle the request to " + unit.getName(), e);
			// The error is sent only while the exchange is still ACTIVE; the session is removed
			// either way.
			if (me.getStatus() == ExchangeStatus.ACTIVE) {
				me.setError(e);
				context.getDeliveryChannel().send(me);
			}
			context.removeSession(session);
		}
	}
}
