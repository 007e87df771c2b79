/*
 * Typed configuration read through the OWNER library: each method maps a property key to a value,
 * comma-separated values are split into arrays, and the listed default applies when a key is
 * absent.
 */
package com.belraro.scanners.javascript;

import org.aeonbits.owner.Config;

public interface JsConfig extends Config {

    @Separator(",")
    @Key("js.exclusions.folders")
    @DefaultValue("node_modules, test, tests, docs, doc, specs, spec, PackageTmp")
    String[] jsPathExclusions();

    @Separator(",")
    @Key("js.exclusions.files")
    @DefaultValue("")
    String[] jsFileExclusions();

    @Key("js.list.all.components")
    @DefaultValue("false")
    boolean jsListAllComponents();

    @Key("js.mimimum.components.relevance")
    @DefaultValue("4")
    int jsMinimumComponentsRelevance();
}
