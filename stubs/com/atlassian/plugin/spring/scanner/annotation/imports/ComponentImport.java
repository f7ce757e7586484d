// Stand-in for the host's API (the plug-in scanner's annotation for a component the host hands in).
package com.atlassian.plugin.spring.scanner.annotation.imports;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
public @interface ComponentImport {
}
