/*
 * Tests the configuration loading in three ways. Two hand-run mains are started in separate JVMs
 * and their printed output is checked. The project's META-INF/appengine.xml is loaded into a
 * manager to check how units, receivers and invokers are wired together. An inline filter chain
 * checks the order and initialisation of filters. ContextFilter records every instance it creates,
 * so the test can see which context each filter received.
 */
package org.beltavex.sdp.appengine.cmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.beltavex.sdp.appengine.Mains;
import org.beltavex.sdp.appengine.filter.Filter;
import org.beltavex.sdp.appengine.filter.FilterChain;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import test.org.act.sdp.appengine.bu.OneBusinessUnit;
import test.org.act.sdp.appengine.bu.OneReceiver;
import test.org.act.sdp.appengine.cmp.TestAppEngineContextManager;
import test.org.act.sdp.appengine.cmp.TestBusinessUnitManager;
import test.org.act.sdp.appengine.cmp.TestFilter;
import test.org.act.sdp.appengine.cmp.TestInvoker;
import test.org.act.sdp.appengine.cmp.TestReceiver;

public class AppEngineContextManagerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	
	public static class ContextFilter extends Filter {
		/**
		 * Static, so it is shared by all tests in the class; only the filter-chain test creates
		 * instances.
		 */
		static List<ContextFilter> created = new ArrayList<ContextFilter>();
		
		public ContextFilter() {
			created.add(this);
		}
		
		/**
		 * Exposes the inherited context field to the test.
		 */
		AppEngineContext context() {
			return context;
		}
	}
	
	@Test
	public void loadsFilterChainMain() throws Exception {
		// The main runs in the project folder, where META-INF/appengine.xml exists.
		String out = Mains.run(new File("."), TestAppEngineContextManager.class);
		assertTrue(out, out.contains("Create a TestFilter instance!\n"));
		assertTrue(out, out.contains("The filter chain(1)}[\n\tThe filter: TestFilter\n]"));
	}
	
	@Test
	public void findsUnitElementsMain() throws Exception {
		// In the project folder the main prints nothing.
		assertEquals("", Mains.run(new File("."), TestBusinessUnitManager.class));
		File config = new File(folder.newFolder("META-INF"), "appengine.xml");
		// A configuration with no unit element makes the main report that the unit element is
		// missing.
		Files.writeString(config.toPath(), "<appengine><filterChain/></appengine>");
		assertEquals("The unit element is null!\n", Mains.run(folder.getRoot(), TestBusinessUnitManager.class));
		config.delete();
		// Once the file is deleted, the main reports an IOException about the configuration file.
		String out = Mains.run(folder.getRoot(), TestBusinessUnitManager.class);
		assertTrue(out, out.startsWith("java.io.IOException: The AppEngine Configuration file ("));
	}
	
	@Test
	public void loadsBusinessUnits() throws Exception {
		AppEngineContext context = new AppEngineContext();
		AppEngineContextManager manager = new AppEngineContextManager();
		manager.setAppEngineContext(context);
		manager.addBusinessUnitsByConfigFile(new File("META-INF/appengine.xml"));
		// The names come out in document order because the manager keeps units in a LinkedHashMap.
		assertEquals("[TestBusinessUnit, OneBusinessUnit]", manager.getBusinessUnits().keySet().toString());
		BusinessUnit test = manager.getBusinessUnits().get("TestBusinessUnit");
		assertSame(context, test.context);
		assertTrue(test.getReceiver() instanceof TestReceiver);
		assertSame(test, test.getReceiver().unit);
		assertSame(context, test.getReceiver().context);
		Invoker invoker = test.getInvokers().get("TestInvoker");
		assertTrue(invoker instanceof TestInvoker);
		assertSame(test, invoker.unit);
		assertSame(context, invoker.context);
		assertEquals("OneBusinessUnit", invoker.service);
		BusinessUnit one = manager.getBusinessUnits().get("OneBusinessUnit");
		assertTrue(one instanceof OneBusinessUnit && one.getReceiver() instanceof OneReceiver);
		assertSame(one, one.getReceiver().unit);
		assertTrue(one.getInvokers().isEmpty());
		assertEquals(1, manager.getFilterChain().getFilterChainSize());
		
		// as TestBusinessUnitManager.testLoadBusinessUnit does it: no context set
		AppEngineContextManager bare = new AppEngineContextManager();
		// With no context the manager loads classes through its own class loader, and every init
		// receives null.
		bare.addBusinessUnitsByConfigFile(new File("META-INF/appengine.xml"));
		assertEquals(2, bare.getBusinessUnits().size());
	}
	
	@Test
	public void filterChainKeepsOrderAndInitialisesFilters() throws Exception {
		String filter = ContextFilter.class.getName();
		Element chainElement = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(
				new StringReader("<filterChain><filter class='" + filter + "'/><filter class='"
						+ TestFilter.class.getName() + "'/><filter class='" + filter + "'/></filterChain>")))
				.getDocumentElement();
		AppEngineContext context = new AppEngineContext();
		AppEngineContextManager manager = new AppEngineContextManager();
		manager.setAppEngineContext(context);
		FilterChain chain = manager.loadFilterChain(chainElement);
		// toString lists the filters in document order, duplicates included.
		assertEquals("The filter chain(3)}[\n\tThe filter: ContextFilter\n\tThe filter: TestFilter\n"
				+ "\tThe filter: ContextFilter\n]", chain.toString());
		// The two ContextFilter elements create exactly two instances; TestFilter is another class
		// and is not counted.
		assertEquals(2, ContextFilter.created.size());
		for (ContextFilter created : ContextFilter.created) {
			assertSame(context, created.context());
		}
	}
}
