// Stand-in for the plugin framework (not served by any registry): a factory for one module type.
package com.atlassian.plugin.osgi.external;

import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.ModuleDescriptorFactory;
import com.atlassian.plugin.hostcontainer.HostContainer;

public class SingleModuleDescriptorFactory implements ModuleDescriptorFactory {
    private final HostContainer hostContainer;
    private final String type;
    private final Class<? extends ModuleDescriptor> descriptorClass;

    public SingleModuleDescriptorFactory(HostContainer hostContainer, String type, Class<? extends ModuleDescriptor> descriptorClass) {
        this.hostContainer = hostContainer;
        this.type = type;
        this.descriptorClass = descriptorClass;
    }

    @Override
    public boolean hasModuleDescriptor(String type) {
        return this.type.equals(type);
    }

    @Override
    public ModuleDescriptor<?> getModuleDescriptor(String type) throws IllegalAccessException, InstantiationException {
        return hasModuleDescriptor(type) ? hostContainer.create(descriptorClass) : null;
    }
}
