// Stand-in for the plugin framework (not served by any registry): a module of a plugin, built from its element.
package com.atlassian.plugin;

import org.dom4j.Element;

public interface ModuleDescriptor<T> {
    String getKey();

    T getModule();

    void init(Plugin plugin, Element element) throws PluginParseException;
}
