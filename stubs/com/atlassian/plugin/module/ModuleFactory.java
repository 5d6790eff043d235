// Stand-in for the plugin framework (not served by any registry): handed to descriptors; this stand-in builds no module objects.
package com.atlassian.plugin.module;

public interface ModuleFactory {
}
