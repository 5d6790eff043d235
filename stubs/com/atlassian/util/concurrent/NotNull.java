// Stand-in for the plugin framework (not served by any registry): marks a parameter that must not be null.
package com.atlassian.util.concurrent;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.PARAMETER)
public @interface NotNull {
}
