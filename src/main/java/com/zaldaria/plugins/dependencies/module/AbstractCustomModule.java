package com.zaldaria.plugins.dependencies.module;

import com.zaldaria.plugins.dependencies.util.XmlModuleParseUtil;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.descriptors.AbstractModuleDescriptor;
import com.atlassian.plugin.module.ModuleFactory;
import com.atlassian.util.concurrent.NotNull;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * Abstract custom module provides initialization form the xml descriptor.
 *
 */
public abstract class AbstractCustomModule extends AbstractModuleDescriptor<Void> {
    private static final String CLASS_LOAD_FAILS = "Failed to load class '%s': %s";

    /**
     * Default constructor
     *
     * @param moduleFactory the module factory
     */
    public AbstractCustomModule(ModuleFactory moduleFactory) {
        super(moduleFactory);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(@NotNull Plugin plugin, @NotNull Element element) throws PluginParseException {
        // super.init runs first because it stores the plugin that initModule and loadClassByName
        // read through the inherited field.
        super.init(plugin, element);
        initModule(plugin, element);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Void getModule() {
        // These descriptors only register or import other modules, so there is never a module
        // object to return.
        return null;
    }

    /**
     * Performs module initialization after init. This allows for extra module initialization to be performed after
     * internal common initialization.
     *
     * @param plugin the plugin
     * @param element the element to process
     */
    protected abstract void initModule(@NotNull Plugin plugin, @NotNull Element element);

    /**
     * Main class loading method used by sub modules
     *
     * @param element for attribute loading
     * @return loaded class
     */
    protected Class<?> loadClassFor(Element element) {
        // Checked first so that a missing or empty class attribute gives a clear parse error
        // instead of a failed lookup by null name.
        assertClassPresent(element);
        return loadClassByName(XmlModuleParseUtil.classOf(element));
    }

    /**
     * Utility method for loading classes from string names
     *
     * @param className the class to load
     * @return loaded class
     */
    protected Class<?> loadClassByName(String className) {
        try {
            // The plugin's own class loader is used, so classes bundled inside the plugin can be
            // found.
            return plugin.getClassLoader().loadClass(className);
        } catch (ClassNotFoundException e) {
            // The checked exception becomes a PluginParseException, with the cause kept, so plugin
            // loading fails at this module.
            throw new PluginParseException(String.format(CLASS_LOAD_FAILS, className, e.getMessage()), e);
        }
    }

    protected void assertKeyPresent(Element element) {
        // isEmpty rejects both an absent attribute (null) and an empty one; a whitespace-only key
        // passes.
        if (StringUtils.isEmpty(XmlModuleParseUtil.keyOf(element))) {
            throw new PluginParseException("Module key must be specified for '" + element.getName() + "'!");
        }
    }

    protected void assertClassPresent(Element element) {
        if (StringUtils.isEmpty(XmlModuleParseUtil.classOf(element))) {
            throw new PluginParseException("Module class must be specified for '" + element.getName() + "'!");
        }
    }

    protected void assertElementNameIs(Element element, String elementName) {
        // A null element passes without error; only a present element with another name is
        // rejected.
        if (element != null && !elementName.equals(element.getName())) {
            throw new PluginParseException("Unexpected element '" + element.getName() + "'!");
        }
    }

    protected void assertChildElementPresent(Element parent, String childElementName) {
        // The key is used only in the message and may be null when the parent has no key
        // attribute.
        String key = XmlModuleParseUtil.keyOf(parent);
        if (XmlModuleParseUtil.filterElementFrom(parent, childElementName) == null) {
            throw new PluginParseException("Element '" + childElementName + "' missing for module '" + key + "'!");
        }
    }

    protected void assertAttributePresent(Element element, String attrName) {
        String key = XmlModuleParseUtil.keyOf(element);
        if (StringUtils.isEmpty(XmlModuleParseUtil.attributeOf(element, attrName ))) {
            throw new PluginParseException("Attribute '" + attrName + "' missing for module '" + key + "'!");
        }
    }
}
