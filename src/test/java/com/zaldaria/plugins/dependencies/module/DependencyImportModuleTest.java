/*
 * Loads plugin folders written to a temporary directory through PluginHost, then checks either the
 * modules of the loaded plugin or the exact PluginParseException message. The success test imports
 * one file that declares the greeting module type and another that uses it, and checks the module
 * order, the descriptor classes and which class loader resolved the greeter class. Each failure
 * case goes through assertFails, which writes a fresh folder and uses a new host, so no case
 * shares files or state with another.
 */
package com.zaldaria.plugins.dependencies.module;

import com.zaldaria.plugins.host.PluginHost;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.module.ModuleFactory;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.tools.ToolProvider;

import org.dom4j.Element;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class DependencyImportModuleTest {
    /**
     * Imports the single file a.xml under key deps; failure cases supply their own a.xml content,
     * or leave it out to make the file missing.
     */
    private static final String IMPORT = "<dependencies-import key='deps'><dependency-import location='a.xml'/></dependencies-import>";
    /**
     * Declares greeting as a module type served by GreetingModule; getName gives the binary name
     * of the nested class, with its dollar sign, which is the form class loading needs.
     */
    private static final String GREETING_TYPE = "<module-type key='greeting' class='" + GreetingModule.class.getName() + "'/>";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** A plugin's own descriptor of the greeting type: each module names the class of its greeter. */
    public static class GreetingModule extends AbstractCustomModule {
        /**
         * Set by initModule from the element's class attribute and kept package-private so the
         * test can check the class and its loader.
         */
        Class<?> greeterClass;

        public GreetingModule(ModuleFactory moduleFactory) {
            super(moduleFactory);
        }

        @Override
        protected void initModule(Plugin plugin, Element element) {
            assertKeyPresent(element);
            // The first test expects this class to come from the plugin's own class loader.
            greeterClass = loadClassFor(element);
        }
    }

    @Test
    public void importsModulesOfATypeDeclaredInAnotherImportedFile() throws Exception {
        // types.xml is listed after modules.xml, yet the test expects both greeting modules to
        // load, so the type must be known before the modules that use it are created, whatever the
        // file order.
        File folder = plugin("<dependencies-import key='deps'><dependency-import location='modules.xml'/>"
                        + "<dependency-import location='types.xml'/></dependencies-import>",
                "modules.xml", deps("<greeting key='hello' class='greet.Greeter'/><greeting key='bye' class='greet.Greeter'/>"),
                "types.xml", deps(GREETING_TYPE),
                "greet/Greeter.java", "package greet; public class Greeter {}");
        // The greeter class exists only in the plugin folder, so only the plugin's class loader finds it.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, new File(folder, "greet/Greeter.java").getPath()));

        // Without an output directory javac writes Greeter.class beside its source, so
        // greet/Greeter.class sits under the folder root that the plugin's class loader searches.
        Plugin plugin = new PluginHost().load(folder);

        List<String> keys = new ArrayList<>();
        for (ModuleDescriptor<?> descriptor : plugin.getModuleDescriptors()) {
            keys.add(descriptor.getKey());
        }
        // PluginHost adds deps only after its init returns, so the modules added during that init
        // come first, hello then bye in file order.
        assertEquals(Arrays.asList("hello", "bye", "deps"), keys);
        assertTrue(plugin.getModuleDescriptor("deps") instanceof DependencyImportModule);
        for (String key : Arrays.asList("hello", "bye")) {
            Class<?> greeterClass = ((GreetingModule) plugin.getModuleDescriptor(key)).greeterClass;
            assertEquals("greet.Greeter", greeterClass.getName());
            // The test's own loader cannot see greet.Greeter, so this passes only when the class
            // was resolved through this plugin's loader.
            assertSame(plugin.getClassLoader(), greeterClass.getClassLoader());
        }
    }

    @Test
    public void wrongDeclarationsFailPluginLoading() throws Exception {
        // Arguments after the modules are file name and content pairs passed on to plugin().
        assertFails("Module key must be specified for 'dependencies-import'!",
                "<dependencies-import><dependency-import location='a.xml'/></dependencies-import>", "a.xml", deps(""));
        assertFails("Element 'dependency-import' missing for module 'deps'!", "<dependencies-import key='deps'/>");
        // The second import is the same element under key more, so the plugin holds two import
        // modules.
        assertFails("Single 'dependencies-import' module with one or 'dependency-import' is allowed",
                IMPORT + IMPORT.replace("'deps'", "'more'"), "a.xml", deps(""));
        assertFails("Attribute 'location' missing for module 'null'!",
                "<dependencies-import key='deps'><dependency-import/></dependencies-import>");
        // a.xml is not written here, so the import points at a missing file.
        assertFails("Unable to read file 'a.xml' of 'dependency-import' module!", IMPORT);
        assertFails("Unexpected element 'atlassian-plugin'!", IMPORT, "a.xml", "<atlassian-plugin/>");
        // An imported file may not itself hold an import module.
        assertFails("'dependencies-import' is not supported in zaldaria-plugin-dependencies", IMPORT, "a.xml", deps(IMPORT));
        assertFails("Unable to initialize dependency-import module greeting", IMPORT, "a.xml", deps("<greeting key='hello'/>"));
        // java.lang.String loads through any loader, so the duplicate key is the only failure in
        // this case.
        assertFails("Found duplicate key 'hello' within plugin 'test'", IMPORT, "a.xml",
                deps(GREETING_TYPE + "<greeting key='hello' class='java.lang.String'/><greeting key='hello' class='java.lang.String'/>"));
        assertFails("Module class must be specified for 'module-type'!", IMPORT, "a.xml", deps("<module-type key='greeting'/>"));
        assertFails("Failed to load class 'greet.Missing': greet.Missing", IMPORT, "a.xml",
                deps("<module-type key='greeting' class='greet.Missing'/>"));
    }

    /**
     * Compares the whole message, so any change of wording in the module breaks these cases.
     */
    private void assertFails(String message, String modules, String... files) {
        assertEquals(message, assertThrows(PluginParseException.class, () -> new PluginHost().load(plugin(modules, files))).getMessage());
    }

    private static String deps(String modules) {
        return "<zaldaria-plugin-dependencies>" + modules + "</zaldaria-plugin-dependencies>";
    }

    /** Writes a plugin folder: its descriptor holding the modules, then each file as name and content. */
    private File plugin(String modules, String... files) throws IOException {
        File folder = temp.newFolder();
        write(new File(folder, "atlassian-plugin.xml"), "<atlassian-plugin key='test'>" + modules + "</atlassian-plugin>");
        // files must alternate name and content; an odd count would read past the end of the
        // array.
        for (int i = 0; i < files.length; i += 2) {
            write(new File(folder, files[i]), files[i + 1]);
        }
        return folder;
    }

    private static void write(File file, String content) throws IOException {
        // Creates folders first so names such as greet/Greeter.java can be written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }
}
