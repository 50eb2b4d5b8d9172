/*
 * Tests the module MBean two ways: called directly under a context class loader built from
 * temporary folders that hold crafted manifests, and called through the platform MBean server
 * after Spring's exporter registers it. The first test also compares open file descriptor counts
 * around the call to check that manifest streams get closed. Both tests restore shared state in
 * finally blocks: the thread's context class loader in one, the MBean registration in the other.
 */
package cat.gencat.ctti.canigo.arch.core.utils.jmx;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static java.util.Collections.singletonMap;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.jmx.export.MBeanExporter;
import org.springframework.jmx.export.annotation.AnnotationJmxAttributeSource;
import org.springframework.jmx.export.assembler.MetadataMBeanInfoAssembler;

import com.sun.management.UnixOperatingSystemMXBean;

public class ModuleIdentificationMbeanTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A classpath folder whose META-INF holds the given manifest, or none when it is null. */
    private URL entry(String manifest) throws Exception {
        // Each call makes a new folder, so several entries can carry different manifests at the
        // same resource path.
        File root = folder.newFolder();
        new File(root, "META-INF").mkdir();
        if (manifest != null) {
            Files.write(new File(root, "META-INF/MANIFEST.MF").toPath(), manifest.getBytes("UTF-8"));
        }
        return root.toURI().toURL();
    }

    @Test
    public void listsCheckedModulesOfTheContextClassLoader() throws Exception {
        String title = "Implementation-Title: ";
        String version = "\nImplementation-Version: ";
        // The first entry has no manifest, canigo.core appears with two versions, canigo.web has
        // no version, and other.lib is expected to be left out.
        URL[] urls = { entry(null), entry(title + "canigo.core" + version + "1.0\n"),
                entry(title + "canigo.core" + version + "2.0\n"), entry(title + "canigo.web\n"),
                entry(title + "other.lib" + version + "3.0\n") };
        Map<String, Object> expected = new HashMap<String, Object>();
        expected.put("canigo.core", asList("1.0", "2.0"));
        // With no Implementation-Version line, canigo.web maps to a list holding one null.
        expected.put("canigo.web", singletonList(null));
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        // A null parent keeps the JVM's own classpath manifests out, so only these five entries
        // are seen.
        try (URLClassLoader loader = new URLClassLoader(urls, null)) {
            Thread.currentThread().setContextClassLoader(loader);
            IModuleIdentificationMbean mbean = new ModuleIdentificationMbean();
            UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
            long open = os.getOpenFileDescriptorCount();
            assertEquals(expected, mbean.getRuntimeModules());
            assertEquals("manifest streams left open", open, os.getOpenFileDescriptorCount());
        } finally {
            // Restoring the previous loader keeps later tests on this thread from seeing the
            // temporary folders.
            Thread.currentThread().setContextClassLoader(previous);
        }
    }

    @Test
    public void jmxClientGetsModulesOfTheExportedBean() throws Exception {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        MBeanExporter exporter = new MBeanExporter();
        exporter.setServer(server);
        // The cast makes singletonMap produce the Map of String to Object that setBeans takes.
        exporter.setBeans(singletonMap("modules:name=ModuleManager", (Object) new ModuleIdentificationMbean()));
        exporter.setAssembler(new MetadataMBeanInfoAssembler(new AnnotationJmxAttributeSource()));
        exporter.afterSingletonsInstantiated();
        try {
            ObjectName name = new ObjectName("modules:name=ModuleManager");
            assertEquals(singletonMap("canigo.test", singletonList("1.0")),
                    server.invoke(name, "getRuntimeModules", null, null));
        } finally {
            // Destroying the exporter unregisters the name from the shared platform server.
            exporter.destroy();
        }
    }
}
