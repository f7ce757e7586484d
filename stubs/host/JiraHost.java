// Stand-in for the host program (Jira): Jetty on localhost serving the plug-in's servlet modules
// from atlassian-plugin.xml, with HTTP Basic sign-in against stubs/users.properties.
package host;

import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.lang.reflect.Constructor;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.Servlet;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.PropertyUserStore;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class JiraHost {

	public static void main(String[] args) throws Exception {
		Server server = start(Integer.getInteger("jira.port", 2990));
		System.out.println("Log viewer: " + server.getURI() + "/plugins/servlet/logviewer/main");
		server.join();
	}

	public static Server start(int port) throws Exception {
		PropertyUserStore users = new PropertyUserStore();
		users.setConfig("stubs/users.properties");
		users.start();
		HashLoginService loginService = new HashLoginService("Jira");
		loginService.setUserStore(users);
		ConstraintSecurityHandler security = new ConstraintSecurityHandler();
		security.setAuthenticator(new BasicAuthenticator());
		security.setLoginService(loginService);

		ServletContextHandler context = new ServletContextHandler();
		context.setContextPath("/jira");
		context.setSecurityHandler(security);

		Map<Class<?>, Object> components = new HashMap<Class<?>, Object>();
		components.put(WebSudoManager.class, new WebSudoManager());
		components.put(UserManager.class, new UserManager(users));
		components.put(TemplateRenderer.class, new TemplateRenderer());
		NodeList modules = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(JiraHost.class.getResourceAsStream("/atlassian-plugin.xml")).getElementsByTagName("servlet");
		for (int i = 0; i < modules.getLength(); i++) {
			Element module = (Element) modules.item(i);
			for (Constructor<?> constructor : Class.forName(module.getAttribute("class")).getConstructors()) {
				// Only servlets with a public constructor marked @Inject are built here, one per
				// such constructor, and a parameter type missing from components is passed as
				// null; the real host also builds servlet modules that have only a plain
				// constructor.
				if (constructor.isAnnotationPresent(Inject.class)) {
					Object[] parameters = new Object[constructor.getParameterCount()];
					for (int p = 0; p < parameters.length; p++) {
						parameters[p] = components.get(constructor.getParameterTypes()[p]);
					}
					String urlPattern = module.getElementsByTagName("url-pattern").item(0).getTextContent().trim();
					context.addServlet(new ServletHolder((Servlet) constructor.newInstance(parameters)), "/plugins/servlet" + urlPattern);
				}
			}
		}

		Server server = new Server(new InetSocketAddress("localhost", port));
		server.setHandler(context);
		server.start();
		return server;
	}
}
