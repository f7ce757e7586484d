/*
 * Holds a process-wide list of parsed log records and filters it by user, date or hour. Each
 * filter comes in two forms. One filters a list the caller passes in. The other first copies the
 * shared synchronized list and filters the copy, so the stream never walks the shared list while
 * other threads add to it. emptyLogStats swaps in a fresh list instead of clearing the old one.
 */
package de.landevex.com.apps.jira.logViewer.log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class LogStats {
	public static List<Logstat> logstats = Collections.synchronizedList(new ArrayList<Logstat>());
	
	public static void emptyLogStats(){
		// A reference taken before this call still points at the old list, not the new one.
		logstats = Collections.synchronizedList(new ArrayList<Logstat>());  //emptyList
	}
	
	public static List<Logstat> findByName(String name, List<Logstat> logstats){
		List<Logstat> result = logstats
		    .stream()
		    .filter(item -> item.user.equals(name))
		    .collect(Collectors.toList());
		return result;
	}
	
	public static List<Logstat> findByName(String name){
		List<Logstat> result = new ArrayList<Logstat>(logstats)
		    .stream()
		    .filter(item -> item.user.equals(name))
		    .collect(Collectors.toList());
		return result;
	}
	
	public static List<Logstat> findByDate(String date, List<Logstat> logstats){
		List<Logstat> result = logstats
		    .stream()
		    .filter(item -> item.date.equals(date))
		    .collect(Collectors.toList());
		return result;
	}
	
	public static List<Logstat> findByDate(String date){
		List<Logstat> result = new ArrayList<Logstat>(logstats)
		    .stream()
		    .filter(item -> item.date.equals(date))
		    .collect(Collectors.toList());
		return result;
	}
	
	public static List<Logstat> findByHour(String hour, List<Logstat> logstats){
		List<Logstat> result = logstats
		    .stream()
		    .filter(item -> item.hour.equals(hour))
		    .collect(Collectors.toList());
		return result;
	}
	
	public static List<Logstat> findByHour(String hour){
		List<Logstat> result = new ArrayList<Logstat>(logstats)
		    .stream()
		    .filter(item -> item.hour.equals(hour))
		    .collect(Collectors.toList());
		return result;
	}
	
}
