// Stand-in for the plugin framework (not served by any registry): base of module descriptors, keeps plugin and key.
package com.atlassian.plugin.descriptors;

import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.module.ModuleFactory;

import org.dom4j.Element;

public abstract class AbstractModuleDescriptor<T> implements ModuleDescriptor<T> {
    protected Plugin plugin;
    private String key;

    public AbstractModuleDescriptor(ModuleFactory moduleFactory) {
    }

    @Override
    public void init(Plugin plugin, Element element) throws PluginParseException {
        this.plugin = plugin;
        this.key = element.attributeValue("key");
    }

    @Override
    public String getKey() {
        return key;
    }

    public String getPluginKey() {
        return plugin.getKey();
    }
}
