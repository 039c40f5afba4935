package org.syrorio.doip.cluster.engine;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Declares only a logger and no methods.
 */
public class JavaUtil {
    static Logger LOGGER = LogManager.getLogger(JavaUtil.class);

}
