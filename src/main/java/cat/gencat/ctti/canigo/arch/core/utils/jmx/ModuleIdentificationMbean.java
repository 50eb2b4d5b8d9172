/*
 * Exposes a management operation that reports which libraries visible to the current thread's
 * context class loader have a manifest implementation title starting with "canigo", and which
 * versions of each. For every META-INF location found, it opens the MANIFEST.MF inside it and
 * groups implementation versions under their title. Read failures are logged and skipped, so the
 * map holds whatever could be read.
 */
package cat.gencat.ctti.canigo.arch.core.utils.jmx;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedResource;

/**
 * This class is used to identify canigo components loaded in the container that runs the application.
 *
 */
@ManagedResource(objectName = "ModuleManager", description = "Module manager.")
public class ModuleIdentificationMbean implements IModuleIdentificationMbean {

    private static final Log LOGGER = LogFactory.getLog(ModuleIdentificationMbean.class);

    /**
     * Get canigo modules loaded by the webapp.
     */
    @Override
    @ManagedOperation(description = "Get canig\ufffd modules loaded by the webapp ")
    public Map<String, List<String>> getRuntimeModules() {
        Map<String, List<String>> libs = new HashMap<String, List<String>>();
        try {
            // Yields one URL per classpath root that contains a META-INF entry, for example one
            // per jar.
            Enumeration<URL> resourceUrls = Thread.currentThread().getContextClassLoader().getResources("META-INF");
            while (resourceUrls.hasMoreElements()) {
                try {
                    String manifestJar = resourceUrls.nextElement().toString();
                    // Dropping a trailing slash keeps a single separator, so ".../META-INF/"
                    // becomes ".../META-INF/MANIFEST.MF".
                    if (manifestJar.endsWith("/")) {
                        manifestJar = manifestJar.substring(0, manifestJar.length() - 1);
                    }
                    Manifest manifest;
                    try (InputStream manifestStream = new URL(manifestJar + "/MANIFEST.MF").openStream()) {
                        manifest = new Manifest(manifestStream);
                    }

                    Attributes attr = manifest.getMainAttributes();
                    String title = attr.getValue(Attributes.Name.IMPLEMENTATION_TITLE);
                    if (title != null) {
                        if (title.startsWith("canigo")) {
                            // A repeated title means the module appears more than once; the
                            // version is still appended, so two copies give a two-element list.
                            if (libs.containsKey(title)) {
                                LOGGER.warn("Same lib with different versions?");
                            } else {
                                libs.put(title, new ArrayList<String>());
                            }
                            // Adds null when the manifest has no implementation version.
                            libs.get(title).add(attr.getValue(Attributes.Name.IMPLEMENTATION_VERSION));
                        }
                    }
                } catch (IOException e) {
                    // Only this entry is skipped; the loop continues with the next URL.
                    LOGGER.error("Error reading manifest file. ", e);
                }
            }
        } catch (IOException e) {
            // If listing the resources fails, an empty map is returned.
            LOGGER.error("Error at getRuntimeModules: ", e);
        }
        return libs;
    }

}
