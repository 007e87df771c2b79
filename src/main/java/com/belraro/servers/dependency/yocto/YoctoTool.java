/*
 * Describes the Yocto parser as a BuildTool: a fixed name, version "0.1" and the C++ language,
 * which YoctoDependencyGenerator reports through language().
 */
package com.belraro.servers.dependency.yocto;

import com.belraro.common.concepts.Language;
import com.belraro.servers.dependency.BuildTool;

public class YoctoTool implements BuildTool {

    public static final String ECOSYSTEM = "yocto";

    @Override
    public String getVersion() {
        return "0.1";
    }

    @Override
    public String getName() {
        return "Belraro Yocto Parser - Experimental";
    }

    @Override
    public Language getLanguage() {
        return Language.cpp;
    }

}
