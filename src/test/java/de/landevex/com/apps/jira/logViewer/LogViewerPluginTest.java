package de.landevex.com.apps.jira.logViewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.landevex.com.apps.jira.logViewer.log.LogStats;
import de.landevex.com.apps.jira.logViewer.servlet.regExTest;

import host.JiraHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.Scanner;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The plug-in on the stand-in host, as an administrator's browser uses it.
 */
public class LogViewerPluginTest {
	private static final String DEFAULT_PATTERN = "^([\\d.]+) (\\S+) (\\S+) \\[([\\w/]+):((\\d+)[\\w:]+)\\s[+\\-]\\d{4}\\] .*$";

	/**
	 * One temporary folder for the whole class, created before startHost runs and deleted after
	 * stopHost.
	 */
	@ClassRule
	public static TemporaryFolder jiraHome = new TemporaryFolder();
	private static File logs;
	private static Server host;
	private static String base;

	@BeforeClass
	public static void startHost() throws Exception {
		// b.zip is written before a.zip, and the 02-12 log before the 02-11 one, so the ids the
		// page test expects check the plug-in's own order rather than creation order.
		Files.write(jiraHome.newFolder("export").toPath().resolve("b.zip"), "backup b".getBytes("UTF-8"));
		Files.write(jiraHome.getRoot().toPath().resolve("export/a.zip"), "backup a".getBytes("UTF-8"));
		logs = jiraHome.newFolder("logs");
		Files.write(logs.toPath().resolve("access_log.2021-02-12"), Arrays.asList(
				"10.0.0.5 514x1x1 admin [12/Feb/2021:10:15:00 +0100] \"GET /c HTTP/1.0\" 200 - 6 \"-\" \"ua\""));
		// Only the first of these lines is kept: the second matches the pattern but has - as its
		// user, and the third does not match, so both files together give two entries.
		Files.write(logs.toPath().resolve("access_log.2021-02-11"), Arrays.asList(
				"10.0.0.3 512x17300x1 tuser [11/Feb/2021:08:32:13 +0100] \"GET /a HTTP/1.0\" 200 - 6 \"-\" \"<b>&x</b>\"",
				"10.0.0.4 513x1x1 - [11/Feb/2021:09:01:00 +0100] \"GET /b HTTP/1.0\" 200 - 6 \"-\" \"ua\"",
				"not an access-log line"));
		// Set before the host starts, so the home folder the plug-in looks up is this temporary
		// one.
		System.setProperty("jira.home", jiraHome.getRoot().getPath());
		// Port 0 lets the system choose a free port; base is built from the URI the started server
		// reports.
		host = JiraHost.start(0);
		base = host.getURI() + "/plugins/servlet/logviewer/";
	}

	@AfterClass
	public static void stopHost() throws Exception {
		host.stop();
	}

	private static HttpURLConnection send(String credentials, String method, String path, String form) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
		connection.setRequestMethod(method);
		if (credentials != null) {
			// Basic sign-in sends user:password as Base64 of its UTF-8 bytes; null credentials
			// send no header, as an anonymous browser would.
			connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes("UTF-8")));
		}
		if (form != null) {
			// Writing the body starts the request, so the method has to be set before this.
			connection.setDoOutput(true);
			connection.getOutputStream().write(form.getBytes("UTF-8"));
		}
		return connection;
	}

	private static String body(HttpURLConnection connection) throws IOException {
		// For codes of 400 and above getInputStream throws, so the error stream is read instead;
		// it may be null when no body was sent.
		InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
		if (in == null) return "";
		// The delimiter \A matches only at the start of input, so the first token is the whole
		// stream; an empty stream has no token and gives an empty string.
		Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
		return scanner.hasNext() ? scanner.next() : "";
	}

	private static String admin(String method, String path, String form) throws IOException {
		return body(send("admin:admin", method, path, form));
	}

	private static String saveSettings(String logDir, String regEx) throws IOException {
		// Both values are URL-encoded so slashes, spaces and regex characters reach the servlet as
		// typed.
		return admin("POST", "main", "action=Save+Settings&logDir=" + URLEncoder.encode(logDir, "UTF-8") + "&regEx=" + URLEncoder.encode(regEx, "UTF-8"));
	}

	private static String analyseBothLogs() throws IOException {
		saveSettings(logs.getPath(), DEFAULT_PATTERN);
		// Resetting first keeps entries from earlier tests out of the counts; fn=0&fn=1 selects
		// both log files by list index.
		admin("POST", "view", "action=ResetAnalyser");
		return admin("POST", "view", "action=Analyse&fn=0&fn=1");
	}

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

	@Test
	public void pageListsLogsAndBackupsAndTheDefaultPatternWhileNoneIsSaved() throws IOException {
		// The test relies on the value clear leaving no saved pattern, so the page falls back to
		// DEFAULT_PATTERN.
		saveSettings(logs.getPath(), "clear");
		String page = admin("GET", "main", null);
		assertTrue(page, page.contains("id=0\">access_log.2021-02-11</a>") && page.contains("id=1\">access_log.2021-02-12</a>"));
		assertTrue(page, page.contains("DownloadBackup&amp;id=0\">a.zip</a>") && page.contains("DownloadBackup&amp;id=1\">b.zip</a>"));
		assertTrue(page, page.contains("value=\"" + logs.getPath() + "\"") && page.contains(">" + DEFAULT_PATTERN + "</textarea>"));
	}

	@Test
	public void saveSettingsKeepsTheOldValuesForADotPathAndAnEmptyPattern() throws IOException {
		String page = saveSettings(logs.getPath(), "^(\\S+) (\\S+) (\\S+) .*$");
		assertTrue(page, page.contains("value=\"" + logs.getPath() + "\"") && page.contains(">^(\\S+) (\\S+) (\\S+) .*$</textarea>"));
		// A path starting with a dot and an empty pattern are both refused, so the page still
		// shows the previous path and pattern.
		page = saveSettings("./elsewhere", "");
		assertTrue(page, page.contains("value=\"" + logs.getPath() + "\"") && page.contains(">^(\\S+) (\\S+) (\\S+) .*$</textarea>"));
	}

	@Test
	public void showLogEscapesMarkupAndNamesAMissingIndex() throws IOException {
		saveSettings(logs.getPath(), DEFAULT_PATTERN);
		String shown = admin("GET", "view?action=ShowLog&id=0", null);
		// Id 0 is the 02-11 log; its user agent <b>&x</b> must come back as entities.
		assertTrue(shown, shown.startsWith("<html><body><pre>10.0.0.3 ") && shown.contains("\"&lt;b&gt;&amp;x&lt;/b&gt;\"\n"));
		// Only ids 0 and 1 exist, so 2 gives this plain-text answer.
		assertEquals("file not found:null", admin("GET", "view?action=ShowLog&id=2", null));
	}

	@Test
	public void analyseAddsEachMatchedLineButThoseWithoutUser() throws IOException {
		String answer = analyseBothLogs();
		assertTrue(answer, answer.contains("<div>Logs from access_log.2021-02-11 have been added!</div><div>Logs from access_log.2021-02-12 have been added!</div>"));
		assertEquals(2, LogStats.logstats.size());
		assertTrue(LogStats.findByName("-").isEmpty());
	}

	@Test
	public void resultsAreTheCollectedEntriesAsCsv() throws IOException {
		analyseBothLogs();
		assertEquals("date,time,hour,user\n11/Feb/2021,08:32:13,08,tuser\n12/Feb/2021,10:15:00,10,admin\n", admin("GET", "view?action=getResults", null));
	}

	@Test
	public void resetEmptiesTheStatistic() throws IOException {
		analyseBothLogs();
		assertTrue(admin("POST", "view", "action=ResetAnalyser").contains("Analyzer has been reset"));
		assertEquals("date,time,hour,user\n", admin("POST", "view", "action=getResults"));
	}

	@Test
	public void queriesFindWhatTheAnalysisCollected() throws IOException {
		analyseBothLogs();
		assertEquals("tuser", LogStats.findByName("tuser").get(0).user);
		assertEquals("admin", LogStats.findByDate("12/Feb/2021").get(0).user);
		assertEquals("08:32:13", LogStats.findByHour("08").get(0).time);
		// The filters narrow one another: admin gives one entry, 12/Feb/2021 keeps it, hour 10
		// keeps it, so the count is 1.
		assertEquals(1, LogStats.findByHour("10", LogStats.findByDate("12/Feb/2021", LogStats.findByName("admin", LogStats.logstats))).size());
	}

	@Test
	public void downloadBackupSendsTheFileAndNothingPastTheEnd() throws IOException {
		HttpURLConnection download = send("admin:admin", "GET", "view?action=DownloadBackup&id=1", null);
		assertEquals("backup b", body(download));
		assertEquals("attachment; filename=b.zip", download.getHeaderField("Content-Disposition"));
		// Id 2 lies past the two backups; the answer is still 200 but carries no bytes.
		download = send("admin:admin", "POST", "view", "action=DownloadBackup&id=2");
		assertEquals(200, download.getResponseCode());
		assertEquals("", body(download));
	}

	@Test
	public void anonymousAndNonAdministratorsAreSentToWebSudo() throws IOException {
		// Each action is tried by GET and by POST, once anonymously and once as user, who must not
		// be in jira-administrators for this to pass.
		String[][] requests = {{"GET", "main", null}, {"POST", "main", "action=Save+Settings&logDir=x"}, {"GET", "view?action=ShowLog&id=0", null},
				{"GET", "view?action=getResults", null}, {"GET", "view?action=DownloadBackup&id=0", null}, {"POST", "view", "action=Analyse&fn=0"},
				{"POST", "view", "action=ResetAnalyser"}, {"POST", "view", "action=getResults"}, {"POST", "view", "action=DownloadBackup&id=0"}};
		for (String credentials : new String[] {null, "user:user"}) {
			for (String[] request : requests) {
				HttpURLConnection refused = send(credentials, request[0], request[1], request[2]);
				// The path is the assertion message, so a failure names the servlet that let the
				// request through.
				assertEquals(request[1], 401, refused.getResponseCode());
				assertTrue(refused.getHeaderField("WWW-Authenticate").startsWith("Basic"));
				assertEquals("", body(refused));
			}
		}
	}
}
