/*
 * Contract for scanners that map each dependency found under a folder to its licenses; IOException
 * may propagate.
 */
package com.belraro.servers.dependency.licenses;

import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.concepts.bare.BareLicense;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Set;

public interface LicenseScanner {

	public Map<BareDependency, Set<BareLicense>> run(File folder) throws IOException;

}
