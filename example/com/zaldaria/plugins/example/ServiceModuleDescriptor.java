package com.zaldaria.plugins.example;

import com.zaldaria.plugins.dependencies.module.AbstractCustomModule;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.module.ModuleFactory;

import org.dom4j.Element;

/**
 * Example descriptor of the {@code service} module type: each module names the class of its service.
 */
public class ServiceModuleDescriptor extends AbstractCustomModule {
    public ServiceModuleDescriptor(ModuleFactory moduleFactory) {
        super(moduleFactory);
    }

    @Override
    protected void initModule(Plugin plugin, Element element) {
        assertKeyPresent(element);
        // Plugin loading fails here when the named class is missing from the plugin.
        loadClassFor(element);
    }
}
