/*
 * Starts a ServiceMix container from servicemix.xml, which deploys the engine, adds a Replier
 * service next to it, and sends InOut requests through a client to the engine's units. The tests
 * check the answers, the size of the filter chain, and that every session is removed afterwards.
 * failures changes TestBusinessUnit's invoker map and the invoker's target in place and restores
 * them in finally blocks, because all tests share one container.
 */
package org.beltavex.sdp.appengine.cmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.jbi.messaging.ExchangeStatus;
import javax.jbi.messaging.InOut;
import javax.jbi.messaging.MessageExchange;
import javax.jbi.messaging.MessagingException;
import javax.jbi.messaging.NormalizedMessage;
import javax.xml.namespace.QName;

import org.apache.servicemix.MessageExchangeListener;
import org.apache.servicemix.client.DefaultServiceMixClient;
import org.apache.servicemix.components.util.ComponentSupport;
import org.apache.servicemix.jbi.container.ActivationSpec;
import org.apache.servicemix.jbi.container.JBIContainer;
import org.apache.servicemix.jbi.jaxp.SourceTransformer;
import org.apache.servicemix.jbi.jaxp.StringSource;
import org.apache.xbean.spring.context.ClassPathXmlApplicationContext;
import org.beltavex.sdp.appengine.EngineConstants;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The engine as servicemix.xml starts it, called by a ServiceMix client.
 */
public class AppEngineComponentTest {
	private static ClassPathXmlApplicationContext spring;
	
	private static DefaultServiceMixClient client;
	
	private static AppEngineComponent engine;
	
	private static Replier replier = new Replier();
	
	/**
	 * Another service on the bus; answers with its reply, or with ERROR when it has none.
	 */
	public static class Replier extends ComponentSupport implements MessageExchangeListener {
		/**
		 * Null makes the replier answer with ERROR; failures sets it to an exception document for
		 * its last call.
		 */
		String reply;
		
		public void onMessageExchange(MessageExchange me) throws MessagingException {
			// The DONE or ERROR that ends an exchange needs no answer.
			if (me.getStatus() != ExchangeStatus.ACTIVE) {
				return;
			}
			if (reply == null) {
				fail(me, new Exception("The replier failed"));
				return;
			}
			NormalizedMessage out = me.createMessage();
			out.setContent(new StringSource(reply));
			answer(me, out);
		}
	}
	
	@BeforeClass
	public static void startContainer() throws Exception {
		// as org.apache.servicemix.Main loads it
		spring = new ClassPathXmlApplicationContext(new String[] {"servicemix.xml"}, false);
		// The context was created without refreshing, so validation can be turned off before the
		// XML is read.
		spring.setValidating(false);
		spring.refresh();
		JBIContainer container = (JBIContainer) spring.getBean("jbi");
		// The engine instance is taken from the container so the tests can read its sessions and
		// manager directly.
		engine = (AppEngineComponent) container.getComponent("appengine").getComponent();
		ActivationSpec spec = new ActivationSpec("replier", replier);
		// Registered in the default namespace, so an invoker whose service is set to Replier
		// reaches it.
		spec.setService(new QName(EngineConstants.DEFAULT_NAMESPACE, "Replier"));
		container.activateComponent(spec);
		client = new DefaultServiceMixClient(container);
	}
	
	@AfterClass
	public static void stopContainer() {
		spring.close();
	}
	
	private InOut call(String unit) throws Exception {
		InOut me = client.createInOutExchange();
		me.setService(new QName(EngineConstants.DEFAULT_NAMESPACE, unit));
		me.getInMessage().setContent(new StringSource("<request>any</request>"));
		// sendSync returns once the engine answers with an out message or sets ERROR.
		client.sendSync(me);
		return me;
	}
	
	private String answer(InOut me) throws Exception {
		assertEquals(ExchangeStatus.ACTIVE, me.getStatus());
		String out = new SourceTransformer().contentToString(me.getOutMessage());
		client.done(me);
		// Anything before the response element, such as the XML declaration, is dropped so only
		// the element is compared.
		return out.substring(out.indexOf("<response"));
	}
	
	private void assertSessionsEnd() throws InterruptedException {
		// the consumer's DONE reaches the engine after sendSync returned
		for (int i = 0; i < 500 && !engine.context.sessions.isEmpty(); i++) {
			Thread.sleep(20);
		}
		assertTrue(engine.context.sessions.isEmpty());
	}
	
	@Test
	public void servesRequest() throws Exception {
		assertEquals("<response>testuser</response>", answer(call("OneBusinessUnit")));
		assertEquals(1, engine.manager.getFilterChain().getFilterChainSize());
		assertSessionsEnd();
	}
	
	@Test
	public void compositeCall() throws Exception {
		assertEquals("<response>Hello !testuser</response>", answer(call("TestBusinessUnit")));
		assertSessionsEnd();
	}
	
	private void assertFails(String message) throws Exception {
		InOut me = call("TestBusinessUnit");
		assertEquals(ExchangeStatus.ERROR, me.getStatus());
		assertEquals(message, me.getError().getMessage());
		assertSessionsEnd();
	}
	
	@Test
	public void failures() throws Exception {
		BusinessUnit unit = engine.manager.getBusinessUnits().get("TestBusinessUnit");
		// Without TestInvoker the unit fails with the expected message; the invoker is put back in
		// finally so later tests still find it.
		Invoker invoker = unit.getInvokers().remove("TestInvoker");
		try {
			assertFails("Missing the Test Invoker!");
		} finally {
			unit.getInvokers().put("TestInvoker", invoker);
		}
		// Pointing the invoker at Replier routes its call to the test service. First there is no
		// reply, so the call comes back as an ERROR exchange; then the reply is an exception
		// document. In both cases the engine's exchange must end with the given message.
		invoker.service = "Replier";
		try {
			assertFails("The replier failed");
			replier.reply = "<exception>Out of names</exception>";
			assertFails("Out of names");
		} finally {
			invoker.service = "OneBusinessUnit";
		}
	}
}
