/*
 * Describes a build tool by name, version and language; create wraps fixed values in an anonymous
 * instance, getTool returns this only on an exact name match, and NOOP has empty name and version
 * with a null language.
 */
package com.belraro.servers.dependency;

import com.belraro.common.concepts.Language;

public interface BuildTool {

    String getVersion();

    String getName();

    Language getLanguage();

    default BuildTool getTool(String name) {
        if (getName().equals(name))
            return this;
        return null;
    }

    public static BuildTool NOOP = BuildTool.create("", "", null);

    public static BuildTool create(String name, String version, Language language) {
        return new BuildTool() {
            @Override
            public String getVersion() {
                return version;
            }

            @Override
            public String getName() {
                return name;
            }

            @Override
            public Language getLanguage() {
                return language;
            }
        };
    }
}
