/*
 * Serves admin-only actions on files in the stored log directory and in the export folder under
 * the Jira home. The actions are: show a log as escaped text, parse selected logs into the shared
 * LogStats list, dump that list as CSV, clear it, and stream an export file. doGet and doPost both
 * require a WebSudo session and an admin user, then dispatch on the action parameter; GET offers
 * fewer actions than POST. Files are picked by a numeric index into the sorted directory listing
 * at request time, the same listing MainViewer hands to its page.
 */
package de.landevex.com.apps.jira.logViewer.servlet;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.sal.api.websudo.WebSudoSessionException;

import de.landevex.com.apps.jira.logViewer.config.DAO;
import de.landevex.com.apps.jira.logViewer.log.LogStats;
import de.landevex.com.apps.jira.logViewer.log.Logstat;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
public class LogViewer extends HttpServlet
{
    private static final Logger log = LoggerFactory.getLogger(LogViewer.class);

    @ComponentImport
    private final WebSudoManager webSudoManager;
    
    @ComponentImport
    private final UserManager userManager;
    
    /**
     * Read once at class load. Exports are resolved against this path, while logs follow the
     * logDir setting on every call.
     */
    private static String home = ComponentAccessor.getComponentOfType(JiraHome.class).getHome().getPath();

    @Inject
    public LogViewer(final WebSudoManager webSudoManager, final UserManager userManager)
    {
        this.webSudoManager = webSudoManager;
        this.userManager = userManager;
    }

    @Override
    protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException
    {
        resp.setContentType("text/html");

        try {
	        // Throws WebSudoSessionException when the request has no WebSudo session, landing in
	        // the catch below.
	        webSudoManager.willExecuteWebSudoRequest(req);
	        
            final UserProfile user = userManager.getRemoteUser(req);
            if (user == null || !userManager.isAdmin(user.getUserKey()))
            {
            	// Non-admins go through the same catch, so they get the WebSudo prompt rather than
            	// an error page.
            	throw new WebSudoSessionException();
            }else {
                final String myPar = req.getParameter("action");
                
                // A missing or unknown action writes nothing beyond the content type.
                if ("ShowLog".equals(myPar)) {
                	viewLogs(resp, req.getParameter("id"));
                }else if ("DownloadBackup".equals(myPar)){
                	downloadBackup(resp, req.getParameter("id"));
                }else if ("getResults".equals(myPar)){
                	getResults(resp);
                }
            }
        }catch (WebSudoSessionException wes){
	        	
	        webSudoManager.enforceWebSudoProtection(req, resp);
        }
    }
    

    @Override
    protected void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException
    {
        resp.setContentType("text/html");

        try {
	        webSudoManager.willExecuteWebSudoRequest(req);
	        
            final UserProfile user = userManager.getRemoteUser(req);
            if (user == null || !userManager.isAdmin(user.getUserKey()))
            {
            	throw new WebSudoSessionException();
            }else {

                final String myPar = req.getParameter("action");

                if ("DownloadBackup".equals(myPar)){
                	downloadBackup(resp, req.getParameter("id"));
                }else if ("Analyse".equals(myPar)){
                	// getParameterValues returns every fn value, so one request can analyse
                	// several logs.
                	analyseLogs(resp, req.getParameterValues("fn"));
                }else if ("ResetAnalyser".equals(myPar)){
                	resetAnalyser(resp);
                }else if ("getResults".equals(myPar)){
                	getResults(resp);
                }
            }
        }catch (WebSudoSessionException wes){
	        webSudoManager.enforceWebSudoProtection(req, resp);
        }
    }
    
    /**
     * Resolves ind through the sorted log listing and streams the file inside a pre block. Any
     * exception, such as a non-numeric or negative id, is reported as "file not found" together
     * with the name resolved so far.
     */
    private void viewLogs(final HttpServletResponse resp, final String ind){
    	String myFileName = "Error";
    	try{
    	    int id = Integer.parseInt(ind);
    	    myFileName = getLogByIndex(id);

            FileInputStream fis = new FileInputStream(DAO.getLogDir() + "/" + myFileName);
            final BufferedInputStream bis = new BufferedInputStream(fis);
            resp.setContentType("text/html");

            int data;           
            try {
                resp.getWriter().write("<html><body><pre>");            	
                while ((data = bis.read()) != -1){
            	    // escape markup so log content is shown as text
            	    if (data == '<') {
            		    resp.getWriter().write("&lt;");
            	    } else if (data == '>') {
            		    resp.getWriter().write("&gt;");
            	    } else if (data == '&') {
            		    resp.getWriter().write("&amp;");
            	    } else {
            		    resp.getWriter().write(data);
            	    }
                }            	
                resp.getWriter().write("</pre></body></html>");
            } finally {
                // Closing the buffered stream also closes fis.
                bis.close();
            }
    	} catch (final Exception e) {
    		try {
				resp.getWriter().write("file not found:" + myFileName);
			} catch (IOException e1) {
				//ignore
			}
    	}

    }
    
    /**
     * Reads each selected log line by line and adds a Logstat for every fully matching line whose
     * group 3 is not "-". The pattern needs at least six groups: 3 is the user, 4 the date, 5 the
     * time and 6 the hour. With fewer groups, matcher.group throws and the loop stops with an
     * error message; records already added stay.
     */
    private void analyseLogs(final HttpServletResponse resp, final String[] ind){
    	
    	// An empty stored pattern matches only empty lines, and the group lookups then fail on
    	// them.
    	String regEx = DAO.getRegEx();
        Pattern pattern = Pattern.compile(regEx, Pattern.DOTALL);    
        String myFileName = "Error";
        
    	// The response then has no body.
    	if (ind == null || ind.length == 0) return; //nothing to do
    	try{
    		
    		resp.getWriter().write("<html><body>");
    		
    		for (String indStr:ind) {
    			
	    	    int id = Integer.parseInt(indStr);
	    	    myFileName = getLogByIndex(id);
	
	            resp.setContentType("text/html");
	
	            FileInputStream fstream = new FileInputStream(DAO.getLogDir() + "/" + myFileName);
	            
	            // Read File Line By Line
	            BufferedReader br = new BufferedReader(new InputStreamReader(fstream));
	            String strLine;
	            try {
	                while ((strLine = br.readLine()) != null)   {
                        Matcher matcher = pattern.matcher(strLine);
                        // matches() requires the whole line to fit the pattern, not just a prefix.
                        if (matcher.matches()) {
                            String user = matcher.group(3);
                            if ("-".equals(user)) continue;  //we are looking for real users
                            String date = matcher.group(4);
                            String time = matcher.group(5);
                            String hour = matcher.group(6);

                            // Records accumulate across requests until ResetAnalyser, so analysing
                            // the same file twice adds its lines twice.
                            LogStats.logstats.add(new Logstat(user, date, time, hour));
                        }
	                }
	            } finally {
	                //Close the input stream
	                br.close();
	                fstream.close();
	            }
	            resp.getWriter().write("<div>Logs from " + myFileName + " have been added!</div>");
    		}
            resp.getWriter().write("</body></html>");
    	} catch (final Exception e) {
    		try {
				resp.getWriter().write("Error1 " + e.getMessage());
				
			} catch (IOException e1) {
				//ignore
			}
    		try {
				resp.getWriter().write("Error reading File " + myFileName);
			} catch (IOException e1) {
				//ignore
			}
    	}
    	
    }
    
    private void getResults(final HttpServletResponse resp){
    	

        // Set before any output so the type and header take effect.
        resp.setContentType("text/csv");
        resp.setHeader("Content-Disposition", "inline; filename=results.csv");
        
        try {
        	resp.getWriter().write("date,time,hour,user\n");
            // Iterates a snapshot, so analyses running at the same time can add to the shared list
            // without disturbing this loop.
            for (Logstat logstat : new ArrayList<Logstat>(LogStats.logstats)) {
            	// Column order matches the header line. Values are written as they are, without
            	// quoting.
            	resp.getWriter().write(logstat.date + "," + logstat.time + "," + logstat.hour + "," + logstat.user + "\n");
            }
        } catch (final Exception e) {
            try {
        	    resp.getWriter().write("Error reading results");
        	} catch (IOException e1) {
        		//ignore
			}
        }
    }
    
    /**
     * Streams the export file at the given index as an attachment in 1 KB chunks. An index past
     * the end returns with no body. Open and read errors are swallowed, so the client may get an
     * empty or partial body. A non-numeric or negative id raises a runtime exception that leaves
     * this method.
     */
    private void downloadBackup(final HttpServletResponse resp, final String ind){
	    try {
	    	
	    	int id = Integer.parseInt(ind);
	    	String myFilename = getBackupByIndex(id);
	    	if (myFilename == null) return;

	    	FileInputStream fis = new FileInputStream(home + "/export/" + myFilename);
	        final BufferedInputStream bis = new BufferedInputStream(fis);

	    	// Set only after the file opened, so a missing file keeps the earlier text/html type.
	    	resp.setContentType("application/octet-stream");
	        resp.setHeader("Content-Disposition", "attachment; filename=" + myFilename);
	        
	        byte[] dataBuffer = new byte[1024];
	        int bytesRead;
	        try {
	            // read the file and write the same to response output stream
	            while ((bytesRead = bis.read(dataBuffer, 0, 1024)) != -1)
	            {
	                resp.getOutputStream().write(dataBuffer, 0, bytesRead);
	            }
	    
	        } finally {
	    	    bis.close();
	        }
	        
	    } catch (FileNotFoundException fnfe) {
	    	//ignore
	    } catch (IOException ioe) {
	    	//ignore
	    }
    }
    
    /**
     * Returns the export folder's entries sorted by name, or null when the folder is missing or
     * unreadable. downloadBackup's index is a position in this array.
     */
    public static String[] listBackups(){
        File f = new File(home + "/export");
        log.warn("FILETEST=" + f.getPath());
        String[] pathnames = f.list();
        if (pathnames != null) {
            Arrays.sort(pathnames);
        }
        
        return pathnames;
    }
    
    private String getBackupByIndex(int id){
    	String[] res = listBackups();
    	// Null when there is no listing or the index is past its end; negative ids are not checked
    	// here.
    	if (res == null || id >= res.length){
    		return null;
    	}else{
    		return res[id];
    	}
    }

    
    
    public static String[] listLogs(){
    	try {
            File f = new File(DAO.getLogDir());
            
            // A missing directory gives null here, which makes Arrays.sort throw; the catch turns
            // that into a null result, as listBackups returns.
            String[] res = f.list();
            Arrays.sort(res);
            
            return res;
        }catch (Exception ex){
        	return null;
        }
    }
    
    private String getLogByIndex(int id){
    	String[] res = listLogs();
    	if (res == null || id >= res.length){
    		return null;
    	}else{
    		return res[id];
    	}
    }
    
    private void resetAnalyser(final HttpServletResponse resp)
    {
        resp.setContentType("text/html");

        // Replaces the shared list, so every later reader sees no records from earlier analyses.
        LogStats.emptyLogStats();

        try
        {
            resp.getWriter().write("<html><body><h1>Analyzer has been reset</h1></body></html>");
        }
        catch (final IOException e)
        {
            //ignore
        }
    }
    
}
