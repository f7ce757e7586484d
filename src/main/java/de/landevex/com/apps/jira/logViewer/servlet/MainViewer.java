/*
 * Renders the plugin's admin page and saves its settings. GET and POST both require WebSudo and an
 * admin user, the same check LogViewer makes. A POST with action "Save Settings" first stores
 * logDir and regEx, then both methods render the same template. The template gets the sorted log
 * and export listings, the effective log directory and the effective pattern.
 */
package de.landevex.com.apps.jira.logViewer.servlet;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.sal.api.websudo.WebSudoSessionException;
import com.atlassian.templaterenderer.TemplateRenderer;

import de.landevex.com.apps.jira.logViewer.config.DAO;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
public class MainViewer extends HttpServlet
{
	private static final long serialVersionUID = -3867346254658694520L;
	private static final Logger log = LoggerFactory.getLogger(MainViewer.class);
	
	@ComponentImport
    private final TemplateRenderer renderer;
    
    @ComponentImport
    private final WebSudoManager webSudoManager;
    
    @ComponentImport
    private final UserManager userManager;
    
    /**
     * Default pattern, used when no regEx is stored. Groups: 1 address, 2 a token, 3 user, 4 date,
     * 5 time through seconds, 6 its leading hour digits, e.g. 08 from 08:15:00. A signed
     * four-digit zone must follow.
     */
    private String regExDef = "^([\\d.]+) (\\S+) (\\S+) \\[([\\w/]+):((\\d+)[\\w:]+)\\s[+\\-]\\d{4}\\] .*$";
    

    @Inject
    public MainViewer(final WebSudoManager webSudoManager, final UserManager userManager, final TemplateRenderer renderer)
    {
        this.webSudoManager = webSudoManager;
        this.userManager = userManager;
        this.renderer = renderer;
    }

   @Override
    protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException
    {
       resp.setContentType("text/html");
        try {
	        webSudoManager.willExecuteWebSudoRequest(req);
	        
            final UserProfile user = userManager.getRemoteUser(req);
            if (user == null || !userManager.isAdmin(user.getUserKey()))
            {
            	throw new WebSudoSessionException();
            }else {
		        renderMainVM(req, resp);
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

                if ("Save Settings".equals(myPar)){
	        		String logPath = req.getParameter("logDir");
	        		// Paths starting with a dot, such as ./logs, are not stored, and null means
	        		// the field was not sent. An empty string is stored, and getLogDir then falls
	        		// back to the Jira home.
	        		if (logPath != null && !logPath.startsWith(".")) {
	        			DAO.updateLogDir(logPath);
	        		}
	        		
	        		String regEx = req.getParameter("regEx");
	        		// An empty field keeps the stored pattern. Sending "clear" empties it through
	        		// setValue, after which the default applies again.
	        		if (regEx != null && !"".equals(regEx)) {
	        			DAO.updateRegEx(regEx);
	        		}
                }
                
                // Runs for every action, so the page shows the values just saved.
                renderMainVM(req, resp);
            }
        }catch (WebSudoSessionException wes){
	        webSudoManager.enforceWebSudoProtection(req, resp);
        }
    }
    
    
    private void renderMainVM(final HttpServletRequest req, final HttpServletResponse response) throws IOException{ 
        final Map<String, Object> context = new HashMap<String, Object>();

        // Adds the UTF-8 charset to the type set by doGet/doPost before the writer is obtained
        // below.
        response.setContentType("text/html;charset=utf-8");
        // Either listing is null when its directory is missing, and the template receives it as
        // is.
        String[] logs = LogViewer.listLogs();
        String[] backups = LogViewer.listBackups();
        
        context.put("logs", logs);
        context.put("backups", backups);
        
        context.put("logDir", DAO.getLogDir());
        // The default only fills the page. LogViewer's analysis reads the stored value alone, so
        // the default applies there only once it is saved.
        context.put("regEx", DAO.getRegEx(regExDef));
        
        renderer.render("templates/logviewer-main.vm", context, response.getWriter());
    }
    
    
    
}
