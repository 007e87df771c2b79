/*
 * Gathers queries about the running platform behind one shared instance returned by get(),
 * covering environment variables, operating-system family and process id.
 */
package com.belraro.common.system;

import java.lang.management.ManagementFactory;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OS {

    private static final Logger log = LoggerFactory.getLogger(OS.class);

    private static final OS CURRENT = new OS();

    public static enum Family { windows, unix, mac, unknown };

    public String getenv(String name) {
        return System.getenv(name);
    }

    public Map<String, String> getenv() {
        return System.getenv();
    }

    public Family family() {
        // The substring checks run in order, so any name containing win is Windows; Mac OS X
        // matches mac, Linux matches nux, and SunOS matches nothing and is unknown.
        String osname = System.getProperty("os.name").toLowerCase();
        if ( osname.indexOf( "win" ) >= 0 ) {
            return Family.windows;
        }
        else if ( osname.indexOf("mac") >= 0 ) {
            return Family.mac;
        }
        else if ( osname.indexOf("nix") >= 0 || osname.indexOf("nux") >= 0 || osname.indexOf( "aix") >= 0 ) {
            return Family.unix;
        }
        return Family.unknown;
    }

    public Integer getPID() {
        String processName = ManagementFactory.getRuntimeMXBean().getName();
        log.debug("Process name is: '{}'", processName);
        try {
            // The runtime name is usually pid@hostname, so 12345@host gives 12345; if there is no
            // numeric prefix, parsing fails and null is returned.
            return Integer.parseInt(processName.split("@")[0]);
        }
        catch (Exception ex) {
            log.warn("Cannot parse PID from process name '{}'", processName);
            return null;
        }
    }

    public static OS get() {
        return CURRENT;
    }
}
