// Stand-in for the host's API (template rendering): Apache Velocity, templates from the classpath.
package com.atlassian.templaterenderer;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

public class TemplateRenderer {
	private final VelocityEngine engine = new VelocityEngine();

	public TemplateRenderer() {
		engine.setProperty("resource.loaders", "class");
		engine.setProperty("resource.loader.class.class", ClasspathResourceLoader.class.getName());
		engine.init();
	}

	public void render(String templateName, Map<String, Object> context, Writer writer) throws IOException {
		engine.getTemplate(templateName, "UTF-8").merge(new VelocityContext(context), writer);
		writer.flush();
	}
}
