package de.landevex.com.apps.jira.logViewer;

import static org.junit.Assert.assertTrue;

import de.landevex.com.apps.jira.logViewer.servlet.regExTest;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class LogViewerPluginTest {

	@Test
	public void regExTestPrintsTheGroupsOfItsSampleLine() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out));
		try {
			regExTest.main(new String[0]);
		} finally {
			System.setOut(stdout);
		}
		String printed = out.toString();
		assertTrue(printed, printed.contains("Test4=tuser\nTest5=11/Feb/2021\nTest6=08:32:13\nTest7=08\n"));
	}
}
