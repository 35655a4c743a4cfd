/*
 * Contract for components that need the engine context, as filters and filter chains do.
 */
package org.beltavex.sdp.appengine.cmp;

import org.beltavex.sdp.appengine.transaction.exception.AppEngineException;

public interface BasicLifecycle {
	public void init(AppEngineContext context) throws AppEngineException;
}
