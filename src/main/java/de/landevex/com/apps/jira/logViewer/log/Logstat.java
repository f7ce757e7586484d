/*
 * A mutable holder for one parsed log line's user, date, time and hour strings.
 */
package de.landevex.com.apps.jira.logViewer.log;

public class Logstat {
	public String user;
	public String time;
	public String date;
	public String hour;
	
	public Logstat(String user, String date, String time, String hour) {
		this.user = user;
		this.date = date;
		this.time = time;
		this.hour = hour;
	}

}
