package cat.gencat.ctti.canigo.arch.core.utils.jmx;

import java.util.List;
import java.util.Map;

/**
 * Lists the modules loaded in the container that runs the application.
 *
 */
public interface IModuleIdentificationMbean {

    /**
     * Get the modules loaded by the webapp, each title with the versions found.
     */
    Map<String, List<String>> getRuntimeModules();

}
