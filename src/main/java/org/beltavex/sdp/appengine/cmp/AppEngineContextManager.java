/*
 * Builds the engine's objects from the XML configuration. It parses the document, replaces the
 * engine's filter chain with one built from the first filterChain element, and for each unit
 * element creates the unit, its first receiver and all its invokers by reflection from their class
 * attributes. Each object is initialised with the shared AppEngineContext, so setAppEngineContext
 * must come before loading for the objects to get a context; without it they get null, and classes
 * load through this class's own loader. Loaded units are kept in configuration order, keyed by
 * name.
 */
package org.beltavex.sdp.appengine.cmp;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.beltavex.sdp.appengine.filter.Filter;
import org.beltavex.sdp.appengine.filter.FilterChain;
import org.beltavex.sdp.appengine.transaction.exception.AppEngineException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads the engine configuration (META-INF/appengine.xml): the filter chain and the business units
 * with their receivers and invokers.
 */
public class AppEngineContextManager {
	public static final String UNIT_ELEMENT = "unit";
	
	public static final String FILTER_CHAIN_ELEMENT = "filterChain";
	
	public static final String FILTER_ELEMENT = "filter";
	
	public static final String RECEIVER_ELEMENT = "receiver";
	
	public static final String INVOKER_ELEMENT = "invoker";
	
	private Log logger = LogFactory.getLog(AppEngineContextManager.class);
	
	private AppEngineContext context;
	
	/**
	 * LinkedHashMap keeps the order of the unit elements; a later unit with the same name replaces
	 * the earlier one but keeps its position.
	 */
	private Map<String, BusinessUnit> units = new LinkedHashMap<String, BusinessUnit>();
	
	/**
	 * An empty chain until a configuration with a filterChain element is loaded.
	 */
	private FilterChain filterChain = new FilterChain();
	
	public void setAppEngineContext(AppEngineContext context) {
		this.context = context;
	}
	
	/**
	 * The loaded units keyed by their names.
	 */
	public Map<String, BusinessUnit> getBusinessUnits() {
		return units;
	}
	
	public FilterChain getFilterChain() {
		return filterChain;
	}
	
	/**
	 * Builds a chain with one filter per filter element, in document order, and initialises it.
	 */
	public FilterChain loadFilterChain(Element chainElement) throws SAXException {
		FilterChain chain = new FilterChain();
		// getElementsByTagName searches all descendants, so nested filter elements count too, in
		// document order.
		NodeList filters = chainElement.getElementsByTagName(FILTER_ELEMENT);
		for (int i = 0; i < filters.getLength(); i++) {
			chain.addFilter((Filter) createInstance((Element) filters.item(i)));
		}
		// createInstance sets nothing on the filters, so the filters receive the context only
		// through this initialisation of the chain.
		init(chain);
		return chain;
	}
	
	public void addBusinessUnitsByConfigFile(File file) throws ParserConfigurationException, SAXException, IOException {
		addBusinessUnitsByConfig(new InputSource(file.toURI().toString()));
	}
	
	/**
	 * Loads every unit of the configuration, and its filter chain as the engine's chain.
	 */
	public void addBusinessUnitsByConfig(InputSource config) throws ParserConfigurationException, SAXException, IOException {
		// The factory is not namespace-aware by default, so elements are matched by their plain
		// tag names anywhere in the document.
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(config);
		NodeList chains = doc.getElementsByTagName(FILTER_CHAIN_ELEMENT);
		// Only the first filterChain element is used; without one, the current chain stays.
		if (chains.getLength() > 0) {
			filterChain = loadFilterChain((Element) chains.item(0));
		}
		NodeList unitNodes = doc.getElementsByTagName(UNIT_ELEMENT);
		// Units are added to those already loaded, so a second configuration merges into the same
		// map.
		for (int i = 0; i < unitNodes.getLength(); i++) {
			BusinessUnit unit = loadBusinessUnit((Element) unitNodes.item(i));
			units.put(unit.getName(), unit);
		}
	}
	
	private BusinessUnit loadBusinessUnit(Element unitElement) throws SAXException {
		BusinessUnit unit = (BusinessUnit) createInstance(unitElement);
		unit.setName(unitElement.getAttribute("name"));
		NodeList receivers = unitElement.getElementsByTagName(RECEIVER_ELEMENT);
		// A unit without a receiver element fails the whole load; only the first receiver element
		// is used.
		if (receivers.getLength() == 0) {
			throw new SAXException("The unit " + unit.getName() + " has no receiver!");
		}
		Receiver receiver = (Receiver) createInstance((Element) receivers.item(0));
		// The unit and its receiver are linked both ways before either is initialised, so each
		// init can reach the other.
		receiver.unit = unit;
		unit.setReceiver(receiver);
		init(unit);
		init(receiver);
		NodeList invokers = unitElement.getElementsByTagName(INVOKER_ELEMENT);
		for (int i = 0; i < invokers.getLength(); i++) {
			Element invokerElement = (Element) invokers.item(i);
			Invoker invoker = (Invoker) createInstance(invokerElement);
			invoker.name = invokerElement.getAttribute("name");
			// The invoker's unit attribute names the unit it calls; sendRequestExchange uses it as
			// the service local part.
			invoker.service = invokerElement.getAttribute(UNIT_ELEMENT);
			invoker.unit = unit;
			init(invoker);
			// Invokers are keyed by their name attribute, which process later reads back from the
			// exchange property; a duplicate name replaces the earlier invoker.
			unit.getInvokers().put(invoker.name, invoker);
		}
		logger.info("Load the business unit: " + unit.getName());
		return unit;
	}
	
	/**
	 * Creates the class named by the element's class attribute through the context's class loader,
	 * or this class's own when no context is set.
	 */
	private Object createInstance(Element element) throws SAXException {
		String className = element.getAttribute("class");
		// Falls back to this class's loader when no context or no loader is set, as for a manager
		// used without setAppEngineContext.
		ClassLoader loader = context != null && context.getClassLoader() != null
				? context.getClassLoader() : AppEngineContextManager.class.getClassLoader();
		try {
			// The class needs an accessible no-argument constructor; any reflective failure
			// becomes a SAXException naming the element and the class.
			return loader.loadClass(className).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new SAXException("Can't create the " + element.getTagName() + " " + className, e);
		}
	}
	
	private void init(BasicLifecycle component) throws SAXException {
		try {
			// An AppEngineException from init is turned into a SAXException, so loading stops the
			// same way a parse error does.
			component.init(context);
		} catch (AppEngineException e) {
			throw new SAXException("Can't initialise " + component.getClass().getName(), e);
		}
	}
}
