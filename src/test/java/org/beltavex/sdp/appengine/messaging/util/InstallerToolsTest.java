/*
 * Tests the installer tooling: the JarsScanner and TestClassLoader entry points,
 * JarsScanner.updataJbi rewriting jbi.xml class paths, and AppEngineClassLoader loading from a
 * jar. The entry-point tests call Mains.run on a temporary root twice: once with no lib, to check
 * the error text, and once after fillLib, to check the result. The jbi test builds a real ./lib in
 * the working directory and always removes it in a finally block.
 */
package org.beltavex.sdp.appengine.messaging.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.tools.ToolProvider;

import org.beltavex.sdp.appengine.Mains;
import org.beltavex.sdp.appengine.cmp.AppEngineClassLoader;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import test.org.act.sdp.appengine.cmp.TestClassLoader;

public class InstallerToolsTest {
	/**
	 * Relative to the temporary root; fillLib creates it there before the second Mains.run call.
	 */
	private static final String LIB = "build/servicemix-SAManagerComponent-installer-2010.07/lib";
	
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	
	/**
	 * mkdirs builds the whole nested path. The text file is there so tests can check that only
	 * .jar names are picked up.
	 */
	private static void fillLib(File lib) throws Exception {
		lib.mkdirs();
		new File(lib, "a.jar").createNewFile();
		new File(lib, "b.jar").createNewFile();
		new File(lib, "notes.txt").createNewFile();
	}
	
	@Test
	public void scansInstallerJarsMain() throws Exception {
		String out = Mains.run(folder.getRoot(), JarsScanner.class);
		assertTrue(out, out.startsWith("The directory doesn't exist: "));
		fillLib(new File(folder.getRoot(), LIB));
		out = Mains.run(folder.getRoot(), JarsScanner.class);
		assertTrue(out, out.contains(" <path-element>lib/a.jar</path-element>\n"));
		assertTrue(out, out.contains(" <path-element>lib/b.jar</path-element>\n"));
		// The count is 2, not 3, because notes.txt is excluded.
		assertTrue(out, out.endsWith("The file: 2\n"));
	}
	
	@Test
	public void loadsUnitThroughInstallerLibMain() throws Exception {
		String out = Mains.run(folder.getRoot(), TestClassLoader.class);
		assertTrue(out, out.startsWith("The lib directory does not exist: "));
		fillLib(new File(folder.getRoot(), LIB));
		assertEquals("The object is a type of BusinessUnit\nCan cast back!\n", Mains.run(folder.getRoot(), TestClassLoader.class));
	}
	
	@Test
	public void updatesEveryClassPathOfJbi() throws Exception {
		File lib = new File("lib");
		// Skips rather than runs, since the finally block would delete the contents of an existing
		// ./lib.
		assumeFalse("./lib is in use", lib.exists());
		File jbi = folder.newFile("jbi.xml");
		// The first component has stale entries in both sections. The second has a self-closing
		// component-class-path, which the update is expected to expand and fill.
		Files.writeString(jbi.toPath(), "<jbi><component><component-class-path><path-element>lib/old.jar</path-element>"
				+ "</component-class-path><bootstrap-class-path><path-element>lib/old.jar</path-element>"
				+ "<path-element>lib/gone.jar</path-element></bootstrap-class-path></component>"
				+ "<component><component-class-path/></component></jbi>");
		try {
			fillLib(lib);
			JarsScanner.updataJbi(folder.getRoot().getPath(), "lib");
		} finally {
			for (File file : lib.listFiles()) {
				file.delete();
			}
			lib.delete();
		}
		String updated = Files.readString(jbi.toPath());
		assertFalse(updated, updated.contains("old.jar") || updated.contains("gone.jar"));
		// component-class-path is listed twice, once per component. Cutting updated to start+1 at
		// the end of each pass makes the next indexOf find the following occurrence.
		for (String section : new String[] {"component-class-path", "bootstrap-class-path", "component-class-path"}) {
			int start = updated.indexOf("<" + section + ">");
			String entries = updated.substring(start, updated.indexOf("</" + section + ">", start));
			assertTrue(entries, entries.contains("<path-element>lib/a.jar</path-element>"));
			assertTrue(entries, entries.contains("<path-element>lib/b.jar</path-element>"));
			assertFalse(entries, entries.contains("notes.txt"));
			updated = updated.substring(start + 1);
		}
		
		File empty = folder.newFolder("empty");
		// With no jbi.xml in the directory, nothing may be created.
		JarsScanner.updataJbi(empty.getPath(), "lib");
		assertEquals(0, empty.list().length);
		
		// Unclosed XML must leave the file byte-for-byte unchanged.
		Files.writeString(jbi.toPath(), "<jbi><component-class-path>");
		JarsScanner.updataJbi(folder.getRoot().getPath(), "lib");
		assertEquals("<jbi><component-class-path>", Files.readString(jbi.toPath()));
	}
	
	@Test
	public void classLoaderLoadsAndLinksFromJars() throws Exception {
		File source = folder.newFile("Probe.java");
		Files.writeString(source.toPath(), "public class Probe {}");
		// Needs a JDK, because getSystemJavaCompiler returns null on a plain JRE. Without a -d
		// option, Probe.class lands beside the source in the temporary root.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, source.getPath()));
		File jar = folder.newFile("probe.jar");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			out.putNextEntry(new ZipEntry("Probe.class"));
			out.write(Files.readAllBytes(new File(folder.getRoot(), "Probe.class").toPath()));
		}
		AppEngineClassLoader loader = new AppEngineClassLoader(new URL[] {jar.toURI().toURL()});
		Class<?> probe = loader.loadClass("Probe");
		// Probe is not on the test class path, so this proves the loader defined it itself rather
		// than a parent loader.
		assertSame(loader, probe.getClassLoader());
		// Creating an instance shows the loaded class links and initializes.
		assertEquals("Probe", probe.getDeclaredConstructor().newInstance().getClass().getName());
	}
}
