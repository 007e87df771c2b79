/*
 * Callback for progress messages, with a ready-made reporter that logs them at debug level.
 */
package com.belraro.servers.dependency;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface Reporter {
    Logger log = LoggerFactory.getLogger(Reporter.class);
    Reporter DEBUG_REPORTER = new Reporter() {
        @Override
        public void onProgress(String... information) {
            // Checks the level first, so the list string is only built when debug output is
            // enabled.
            if (log.isDebugEnabled())
                log.debug(Arrays.asList(information).toString());
        }
    };

    void onProgress(String... information);
}
