// Stand-in for the plugin framework (not served by any registry): creates module descriptors by element name.
package com.atlassian.plugin;

public interface ModuleDescriptorFactory {
    boolean hasModuleDescriptor(String type);

    ModuleDescriptor<?> getModuleDescriptor(String type)
            throws IllegalAccessException, InstantiationException, ClassNotFoundException;
}
