package org.beltavex.sdp.appengine;

/**
 * This is a constant class
 * 
 *
 */
public class EngineConstants {
	public static final String DEFAULT_NAMESPACE = "http://appengine.example/servicecloud";
	
	/**
	 * Resource path of the engine configuration file; the leading slash marks it as a root path.
	 */
	public static final String appEngineConfig = "/META-INF/appengine.xml";
}
