/*
 * Loads classes from a fixed set of URLs. The single-argument loadClass always asks the
 * two-argument form to resolve (link) the class before returning it.
 */
package org.beltavex.sdp.appengine.cmp;

import java.net.URL;
import java.net.URLClassLoader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AppEngineClassLoader extends URLClassLoader {
	private final Log logger = LogFactory.getLog(AppEngineClassLoader.class);
	
	public AppEngineClassLoader(URL[] urls) {
		super(urls);
	}
	
	public Class loadClass(String name) throws ClassNotFoundException {
		return loadClass(name, true);
	}
}
