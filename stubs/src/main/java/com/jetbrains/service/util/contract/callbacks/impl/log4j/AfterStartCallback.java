/* Stand-in for the service launcher's AfterStartCallback: the launcher calls perform once the service has started. */
package com.jetbrains.service.util.contract.callbacks.impl.log4j;

import java.io.File;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AfterStartCallback {
    /** The parameter that holds the path of the service's config directory. */
    public static final String SERVICE_CONFIG_DIRECTORY = "service.config.directory";

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    public final void perform(Map<String, Object> parameters) {
        doPerform(parameters);
    }

    protected abstract void doPerform(Map<String, Object> parameters);

    protected File getServiceConfigDirectory(Map<String, Object> parameters) {
        return new File((String) parameters.get(SERVICE_CONFIG_DIRECTORY));
    }
}
