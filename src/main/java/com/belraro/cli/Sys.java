/*
 * Single exit point for the program. A caller passes a Reason, and its code becomes the process
 * exit status. A process-wide flag, set by failGracefully(), turns the graceable reasons into
 * status 0. Both exit methods log and then call System.exit, so they never return.
 */
package com.belraro.cli;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Sys {

    private static final Logger log = LoggerFactory.getLogger(Sys.class);
    
    /**
     * Each constant pairs an exit status with a message. graceable marks the failures that may
     * exit with 0 once graceful mode is on. Every code is negative except END.
     */
    public static  enum Reason {
        END                     (0,  "Program has ended"),
        NO_AUTH_FOUND           (-1, "No authorisation found", true),
        BROWSER_AUTH_FAILED     (-2, "Failed to get authorisation via browser", true),
        UNSUPPORTED_PROJECT     (-3, "Project unsupported"),
        ANALYSIS_FAILED         (-6, "Analysis failed"),
        RUNNING_BUILD_FOUND     (-5, "A running build is present", true),
        URL_UNSPECIFIED         (-7, "Project URL was not specified"),
        CONFIG_ERROR            (-8, "Error loading the configuration", true),
        IO_ERROR                (-9, "Error communicating with cloud servers", true),
        TOOL_NOT_FOUND          (-10, "Build tool not found"),
        LIMITS_EXCEEDED         (-12, "Plan limits exceeded", true),
        NO_ANALYSIS_RUN         (-13, "No analysis was run"),
        TROUBLESHOOT_FAILED     (-14, "Treoubleshooting failed", true),
        UNSUPPORTED_SYSTEM      (-15, "System unsupported");

        public final int code;
        public final String text;
        public final boolean graceable;
        
        private Reason(int code, String text) {
            this(code, text, false);
        }
        
        private Reason(int code, String text, boolean graceable) {
            this.code = code;
            this.text = text;
            this.graceable = graceable;
        }

        @Override
        public String toString() {
            // Renders as code and text, e.g. "-3: Project unsupported", which is the form the exit
            // logs print.
            return code+": " + text;
        }
    }
    
    /**
     * Static and only ever set to true, never reset, so it must be turned on before exit(Reason)
     * runs to have any effect.
     */
    private static boolean failGracefully = false;
    
    public static void failGracefully() {
        failGracefully = true;
    }
    
    public static void exit(int code) {
        log.info("Exiting with status code {}", code);
        System.exit(code);
    }
    
    public static void exit(Reason reason) {
        // Example: after failGracefully(), LIMITS_EXCEEDED exits with 0, while ANALYSIS_FAILED,
        // which is not graceable, still exits with -6.
        if (failGracefully && reason.graceable) {
            log.info("Exiting (gracefully) with reason {}", reason);
            System.exit(0);
        }
        else {
            log.info("Exiting with reason {}", reason);
            System.exit(reason.code);
        }
    }
    
    
}
