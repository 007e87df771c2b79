/*
 * Contract for cargo dependency loaders: run() fills the tree and dependencies() returns it
 * afterwards. By default, licenses() returns a new empty map on each call.
 */
package com.belraro.servers.dependency.rust;

import com.belraro.common.concepts.Result;
import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.concepts.bare.BareLicense;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public interface CargoTreeLoader {
    Result run() throws IOException;
    Set<BareDependency> dependencies();
    
    default Map<BareDependency, Set<BareLicense>> licenses() {
        return new HashMap<>();
    }
}
