/*
 * Returns the part of a relative path after its last "node_modules/", so
 * "node_modules/a/node_modules/@s/b" gives "@s/b"; a path without it comes back unchanged.
 */
package com.belraro.metadata.manifests.nodejs.parsers;

public class PackageNameParser {

    public String parse(String relpathName) {
        int indexOfLastNodeModules = relpathName.lastIndexOf("node_modules/");
        if (indexOfLastNodeModules == -1) {
            return relpathName;
        }
        return relpathName.substring(indexOfLastNodeModules + "node_modules/".length());
    }

}
