/*
 * Starts a new java process with the current runtime and class path and logging turned off, then
 * returns its combined output once the process exits.
 */
package org.beltavex.sdp.appengine;

import java.io.File;

/**
 * Runs a hand-run main in its own JVM, in the given folder, and returns what it printed.
 */
public class Mains {
	public static String run(File dir, Class<?> main) throws Exception {
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-Dlog4j.rootLogger=OFF", "-cp", System.getProperty("java.class.path"), main.getName())
				.directory(dir).redirectErrorStream(true).start();
		// The output is read to the end before waitFor, so a child that prints a lot cannot block
		// on a full pipe; stderr is merged in, so exceptions appear in the returned text.
		String out = new String(process.getInputStream().readAllBytes());
		process.waitFor();
		return out;
	}
}
