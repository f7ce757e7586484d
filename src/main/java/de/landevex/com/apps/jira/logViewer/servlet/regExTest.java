/*
 * A standalone main that runs the default log pattern against one sample access-log line and
 * prints every capture group. It checks which group holds the user, the date, the time and the
 * hour.
 */
package de.landevex.com.apps.jira.logViewer.servlet;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class regExTest {

    private static String testInput = "10.0.0.3 512x17300x1 tuser [11/Feb/2021:08:32:13 +0100] \"POST /rest/analytics/1.0/publish/bulk HTTP/1.0\" 200 - 6 \"https://jira.example/secure/Dashboard.jspa\" \"Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:85.0) Gecko/20100101 Firefox/85.0\" \"onaljv\"";

	
	public static void main(String[] args) {
		
		// Same pattern as MainViewer's regExDef. Keep the two in step when changing group order,
		// since LogViewer reads groups 3 to 6.
		String regEx = "^([\\d.]+) (\\S+) (\\S+) \\[([\\w/]+):((\\d+)[\\w:]+)\\s[+\\-]\\d{4}\\] .*$";
		
		Pattern pattern = Pattern.compile(regEx, Pattern.DOTALL);		
		Matcher matcher = pattern.matcher(testInput);
		System.out.println("regEx=" + regEx);
		// If the sample does not match in full, nothing is printed after the pattern line.
		if (matcher.matches()) {
		   System.out.println("Test1=" + matcher.group(0));
		   System.out.println("Test2=" + matcher.group(1));  //IP
  		   System.out.println("Test3=" + matcher.group(2));
		   System.out.println("Test4=" + matcher.group(3));  //User
		   System.out.println("Test5=" + matcher.group(4));  //date
		   System.out.println("Test6=" + matcher.group(5));  //time
		   System.out.println("Test7=" + matcher.group(6));  //H
		}
	}
}
