// Stand-in for the plugin framework (not served by any registry): a loaded plugin and the modules it holds.
package com.atlassian.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class Plugin {
    private final String key;
    private final ClassLoader classLoader;
    private final Map<String, ModuleDescriptor<?>> moduleDescriptors = new LinkedHashMap<>();

    public Plugin(String key, ClassLoader classLoader) {
        this.key = key;
        this.classLoader = classLoader;
    }

    public String getKey() {
        return key;
    }

    public ClassLoader getClassLoader() {
        return classLoader;
    }

    public InputStream getResourceAsStream(String name) {
        return classLoader.getResourceAsStream(name);
    }

    public void addModuleDescriptor(ModuleDescriptor<?> moduleDescriptor) {
        moduleDescriptors.put(moduleDescriptor.getKey(), moduleDescriptor);
    }

    public ModuleDescriptor<?> getModuleDescriptor(String key) {
        return moduleDescriptors.get(key);
    }

    /** The modules in the order they were added. */
    public Collection<ModuleDescriptor<?>> getModuleDescriptors() {
        return new ArrayList<>(moduleDescriptors.values());
    }
}
