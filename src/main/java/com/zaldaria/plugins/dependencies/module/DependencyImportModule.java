/*
 * Imports module definitions into the plugin from XML files named by the location attribute of
 * each dependency-import child of this element. After checking the key, at least one
 * dependency-import child and at most one dependencies-import among the element's siblings, each
 * file is read from the plugin's resources. The module-type children of each file become
 * descriptor factories appended to the shared factory list. All other children are grouped by
 * element name in importedModules. Descriptors are created and added to the plugin only after
 * every file is loaded, so a module in one file can use a module type declared in a later file.
 */
package com.zaldaria.plugins.dependencies.module;

import com.zaldaria.plugins.dependencies.util.XmlModuleParseUtil;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.ModuleDescriptorFactory;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.hostcontainer.HostContainer;
import com.atlassian.plugin.module.ModuleFactory;
import com.atlassian.plugin.osgi.external.SingleModuleDescriptorFactory;
import com.atlassian.util.concurrent.NotNull;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
 * Plugin module that allows importing module definitions from dependency descriptor files of the plugin.
 *
 */
public class DependencyImportModule extends AbstractCustomModule {
    private static final String LOCATION = "location";
    private static final String DEPENDENCY = "dependency-import";
    private static final String DEPENDENCIES = "dependencies-import";
    private static final String DEPENDENCIES_ROOT = "zaldaria-plugin-dependencies";
    private static final String CUSTOM_MODULE = "module-type";

    private final HostContainer hostContainer;
    /**
     * Maps an element name such as "web-item" to the imported elements of that name, in document
     * order; since it is a HashMap, the order in which the types are processed is unspecified.
     */
    private final Map<String, List<Element>> importedModules;
    /**
     * Held by reference and extended by registerNewModuleFactory, so the caller's list must accept
     * add; it is searched in list order when descriptors are created.
     */
    private final List<ModuleDescriptorFactory> descriptorFactories;

    /**
     * Default constructor
     *
     * @param moduleFactory           the module factory
     * @param hostContainer           for creating module factories
     * @param descriptorFactories for registering descriptor factories
     */
    public DependencyImportModule(ModuleFactory moduleFactory, HostContainer hostContainer, List<ModuleDescriptorFactory> descriptorFactories) {
        super(moduleFactory);
        this.hostContainer = hostContainer;
        this.importedModules = new HashMap<>();
        this.descriptorFactories = descriptorFactories;
    }

    /**
     * Loads the dependency descriptors. Fails if module key is missing, or no dependencies were specified.
     * See {{@inheritDoc}}
     */
    @Override
    protected void initModule(@NotNull Plugin plugin, @NotNull Element element) {
        assertKeyPresent(element);
        assertChildElementPresent(element, DEPENDENCY);
        // The check runs on the parent so that it counts sibling dependencies-import elements;
        // uniqueElementExists is false for a null parent, so an element with no parent is rejected
        // too.
        assertUniqueDependenciesImport(element.getParent());

        for (Element dependency : XmlModuleParseUtil.filterElementsFrom(element, DEPENDENCY)) {
            assertAttributePresent(dependency, LOCATION);
            loadDependencies(XmlModuleParseUtil.attributeOf(dependency, LOCATION));
        }

        // Runs once after the loop so that the module-type factories of every listed file are
        // registered before any imported element is turned into a descriptor.
        initDependenciesModules();
    }

    private void loadDependencies(String location) {
        Document document = loadDocument(location);
        if (document != null) {
            Element dependencyElement = getPluginDependencyElement(document);
            // Only direct children of the imported root are checked, so an imported file cannot
            // chain further imports at the top level.
            assertNoDependenciesImportInsideImportedDependency(dependencyElement);
            registerCustomModulesFactories(XmlModuleParseUtil.filterElementsFrom(dependencyElement,CUSTOM_MODULE));
            // Everything except module-type is kept, and the element name becomes the module type
            // used for the factory lookup.
            loadModulesDescriptors(XmlModuleParseUtil.filterOutElementsFrom(dependencyElement,CUSTOM_MODULE));
        }
    }

    private void initDependenciesModules() {
        for (String moduleType : importedModules.keySet()) {
            initModulesDescriptors(moduleType, importedModules.get(moduleType));
        }
    }

    private void initModulesDescriptors(String moduleType, List<Element> modules) {
        for (Element module : modules) {
            ModuleDescriptor<?> moduleDescriptor = createModuleDescriptor(moduleType, module);
            // Each descriptor is added right after this check, so a key repeated across two
            // imported files fails on the second one, just as a clash with the plugin's own
            // modules does.
            assertNoDuplicateKeyImport(moduleDescriptor);
            plugin.addModuleDescriptor(moduleDescriptor);
        }
    }

    private void registerCustomModulesFactories(List<Element> customModules) {
        for (Element customModule : customModules) {
            registerNewModuleFactory(customModule);
        }
    }

    private void loadModulesDescriptors(List<Element> pluginModules) {
        for (Element existingModule : pluginModules) {
            String moduleType = existingModule.getName();

            // The first "web-item" creates an empty list under that name; later "web-item"
            // elements from any file are appended to the same list.
            if (!importedModules.containsKey(moduleType)) {
                importedModules.put(moduleType, new ArrayList<Element>());
            }
            importedModules.get(moduleType).add(existingModule);
        }
    }

    private void registerNewModuleFactory(Element element) {
        Class<?> moduleClass = loadClassFor(element);
        // A module-type whose class is not a ModuleDescriptor registers no factory, and elements
        // of that type then fail in createModuleDescriptor.
        if (ModuleDescriptor.class.isAssignableFrom(moduleClass)) {
            Class<? extends ModuleDescriptor> descriptorClass = moduleClass.asSubclass(ModuleDescriptor.class);
            // The key attribute of the module-type element becomes the element name that imported
            // modules must use to pick this descriptor.
            descriptorFactories.add(newModuleFactory(XmlModuleParseUtil.keyOf(element), descriptorClass));
        }
    }

    private <T extends ModuleDescriptor> ModuleDescriptorFactory newModuleFactory(String moduleType, Class<T> tClass) {
        return new SingleModuleDescriptorFactory(hostContainer, moduleType, tClass);
    }

    private ModuleDescriptor<?> createModuleDescriptor(String moduleType, Element element) {
        // The first factory that reports the type is used; if none does, the loop ends and the
        // exception below is thrown.
        for (ModuleDescriptorFactory factory : descriptorFactories) {
            if (factory.hasModuleDescriptor(moduleType)) {
                try {
                    ModuleDescriptor<?> descriptor = factory.getModuleDescriptor(moduleType);
                    // Each call to getModuleDescriptor supplies the descriptor that is initialised
                    // here with the owning plugin and the element taken from the imported file.
                    descriptor.init(plugin, element);
                    return descriptor;
                } catch (IllegalAccessException e) {
                    throw new PluginParseException("Unable to access module descriptor " + moduleType, e);
                } catch (InstantiationException e) {
                    throw new PluginParseException("Unable instantiate module descriptor " + moduleType, e);
                } catch (ClassNotFoundException e) {
                    throw new PluginParseException("Unable find module descriptor class " + moduleType, e);
                }
            }
        }
        throw new PluginParseException("Unable to initialize dependency-import module " + moduleType);
    }

    private Element getPluginDependencyElement(Document document) {
        Element element = document.getRootElement();
        // An imported file must have zaldaria-plugin-dependencies as its root.
        assertElementNameIs(element, DEPENDENCIES_ROOT);
        return element;
    }

    private Document loadDocument(String location) {
        // The resource is resolved through the plugin, and try-with-resources closes the stream
        // whether or not parsing succeeds.
        try (InputStream inputStream = plugin.getResourceAsStream(location)) {
            return XmlModuleParseUtil.readDocument(inputStream);
        } catch (DocumentException | IOException e) {
            throw new PluginParseException("Unable to read file '" + location + "' of '" + DEPENDENCY + "' module!");
        }
    }

    private void assertNoDuplicateKeyImport(ModuleDescriptor<?> moduleDescriptor) {
        final String key = moduleDescriptor.getKey();
        // A non-null result means the plugin already holds a module with this key.
        if (plugin.getModuleDescriptor(key) != null) {
            throw new PluginParseException("Found duplicate key '" + key + "' within plugin '" + getPluginKey() + "'");
        }
    }

    private void assertNoDependenciesImportInsideImportedDependency(Element rootElement) {
        if (!XmlModuleParseUtil.filterElementsFrom(rootElement, DEPENDENCIES).isEmpty()) {
            throw new PluginParseException("'" + DEPENDENCIES + "' is not supported in " + DEPENDENCIES_ROOT);
        }
    }

    private void assertUniqueDependenciesImport(Element rootElement) {
        if (!XmlModuleParseUtil.uniqueElementExists(rootElement, DEPENDENCIES)) {
            throw new PluginParseException("Single '" + DEPENDENCIES + "' module with one or '" + DEPENDENCY + "' is allowed");
        }
    }
}
