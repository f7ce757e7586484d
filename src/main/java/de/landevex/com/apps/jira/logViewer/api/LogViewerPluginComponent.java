/*
 * Contract for a plugin component that reports only its name string.
 */
package de.landevex.com.apps.jira.logViewer.api;

public interface LogViewerPluginComponent
{
    String getName();
}
