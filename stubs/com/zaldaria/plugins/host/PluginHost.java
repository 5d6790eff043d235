// Stand-in host runner for the plugin framework (not served by any registry): loads a plugin folder the way the
// framework would, so that the start and the tests run the project's modules.
package com.zaldaria.plugins.host;

import com.zaldaria.plugins.dependencies.module.DependencyImportModule;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.ModuleDescriptorFactory;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.hostcontainer.HostContainer;
import com.atlassian.plugin.module.ModuleFactory;
import com.atlassian.plugin.osgi.external.SingleModuleDescriptorFactory;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public final class PluginHost implements HostContainer {
    private static final String DESCRIPTOR = "atlassian-plugin.xml";

    private final ModuleFactory moduleFactory = new ModuleFactory() {
    };
    private final List<ModuleDescriptorFactory> descriptorFactories = new ArrayList<>();

    public PluginHost() {
        descriptorFactories.add(new SingleModuleDescriptorFactory(this, "dependencies-import", DependencyImportModule.class));
    }

    /** Loads the plugin folder given as the first argument and prints each of its modules: key and descriptor class. */
    public static void main(String[] args) throws Exception {
        try {
            for (ModuleDescriptor<?> descriptor : new PluginHost().load(new File(args[0])).getModuleDescriptors()) {
                System.out.println(descriptor.getKey() + " " + descriptor.getClass().getName());
            }
        } catch (PluginParseException e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }

    /** Reads the folder's descriptor, then creates, initialises and adds each of its modules in document order. */
    public Plugin load(File folder) throws IOException, DocumentException, ReflectiveOperationException {
        Element root = new SAXReader().read(new File(folder, DESCRIPTOR)).getRootElement();
        if (!"atlassian-plugin".equals(root.getName())) {
            throw new PluginParseException("Unexpected root '" + root.getName() + "' in " + DESCRIPTOR);
        }
        URLClassLoader classLoader = new URLClassLoader(new URL[] {folder.toURI().toURL()}, PluginHost.class.getClassLoader());
        Plugin plugin = new Plugin(root.attributeValue("key"), classLoader);
        // Every child of the root is taken as a module here, so a plugin-info or resource element
        // fails with "No module descriptor factory", whereas the framework's descriptor parser
        // reads those elements as plugin information and resources rather than as modules.
        for (Element element : root.elements()) {
            ModuleDescriptor<?> descriptor = createModuleDescriptor(element.getName());
            descriptor.init(plugin, element);
            plugin.addModuleDescriptor(descriptor);
        }
        return plugin;
    }

    private ModuleDescriptor<?> createModuleDescriptor(String type) throws ReflectiveOperationException {
        for (ModuleDescriptorFactory factory : descriptorFactories) {
            if (factory.hasModuleDescriptor(type)) {
                return factory.getModuleDescriptor(type);
            }
        }
        throw new PluginParseException("No module descriptor factory for '" + type + "'");
    }

    /** Creates the class through its public constructor, each parameter filled from the host's parts. */
    @Override
    public <T> T create(Class<T> type) throws InstantiationException, IllegalAccessException {
        Constructor<?>[] constructors = type.getConstructors();
        if (constructors.length == 0) {
            throw new IllegalAccessException("No public constructor in " + type.getName());
        }
        Class<?>[] parameterTypes = constructors[0].getParameterTypes();
        Object[] arguments = new Object[parameterTypes.length];
        for (int i = 0; i < arguments.length; i++) {
            arguments[i] = partFor(parameterTypes[i]);
        }
        try {
            return type.cast(constructors[0].newInstance(arguments));
        } catch (InvocationTargetException e) {
            throw (InstantiationException) new InstantiationException(type.getName()).initCause(e.getCause());
        }
    }

    private Object partFor(Class<?> parameterType) throws InstantiationException {
        for (Object part : new Object[] {moduleFactory, this, descriptorFactories}) {
            if (parameterType.isInstance(part)) {
                return part;
            }
        }
        throw new InstantiationException("No host part for " + parameterType.getName());
    }
}
