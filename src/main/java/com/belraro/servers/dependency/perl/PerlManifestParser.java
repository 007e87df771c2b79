/*
 * Shared contract for the readers of Perl manifests. parse returns a MetaInfo for a folder, or
 * null when that folder has no usable manifest. originalManifest gives the file behind the latest
 * successful parse. PerlDependencyGenerator uses that file to record where each root dependency
 * came from.
 */
package com.belraro.servers.dependency.perl;

import com.belraro.common.concepts.bare.BareDependency;

import java.io.File;
import java.util.Set;

public interface PerlManifestParser {
    
    MetaInfo parse(File folder);
    
    File originalManifest();

    /**
     * root carries the first-level dependencies as its children; partial tells the generator that
     * the data may be incomplete.
     */
    public static class MetaInfo {

        public final BareDependency root;
        public final Set<String> licenses;
        public final boolean partial;

        /**
         * Defaults partial to true.
         */
        public MetaInfo(BareDependency root, Set<String> licenses) {
            this(root, licenses, true);
        }
        
        public MetaInfo(BareDependency root, Set<String> licenses,
                boolean partial) {
            super();
            this.root = root;
            this.licenses = licenses;
            this.partial = partial;
        }

        @Override
        public String toString() {
            return "MetaInfo [root=" + root + ", licenses=" + licenses
                    + ", partial=" + partial + "]";
        }

    }
}
