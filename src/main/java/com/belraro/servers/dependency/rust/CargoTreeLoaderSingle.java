/*
 * Builds the dependency tree of a single, non-workspace crate. run() reads the declared
 * dependencies from the manifest, parses the lockfile in the same folder and breaks cycles in the
 * lock trees. It then resolves the declared entries against those trees and pushes the test and
 * compile scopes down them. The root set becomes available through dependencies() only after a
 * successful run() and is null before that.
 */
package com.belraro.servers.dependency.rust;

import com.belraro.common.concepts.Result;
import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.concepts.bare.BareDependency.Scope;
import com.belraro.common.concepts.bare.BareResult;
import com.belraro.servers.dependency.CircularDependencyKiller;
import com.belraro.servers.dependency.DependencyFunctions;
import com.belraro.servers.dependency.Reporter;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NotThreadSafe
public class CargoTreeLoaderSingle extends AbstractCargoTreeLoader {

    private static final Logger log = LoggerFactory.getLogger(CargoTreeLoaderSingle.class);

    private final CargoTomlFile tomlFile;
    private final CargoConfig config;
    private final Reporter reporter;
    private Set<BareDependency> dependencies;

    CargoTreeLoaderSingle(CargoConfig config, CargoTomlFile tomlFile, Reporter reporter) {
        this.config = config;
        this.tomlFile = tomlFile;
        this.reporter = reporter;
    }

    @Override
    public Result run() throws IOException {
        reporter.onProgress("loading project dependencies...");

        try {
            // load from toml file
            Map<Scope, Set<BareDependency>> declared = tomlFile.getDeclaredDependencies(tomlFile.folder());
            
            // load the dependency tree from the lock file
            CargoLockFile cargoLock = CargoLockFile.create(config, tomlFile.folder());
            Set<BareDependency> lockRoots = cargoLock.parse();
            
            // break circular dependencies
            CircularDependencyKiller.apply(lockRoots);

            // resolve the declared dependencies against the lock file tree
            resolveTomlDependencies(lockRoots, declared);

            // apply test and compile scopes to the dependency trees
            updateScopes(declared);

            // The root entry holds the single project root, whose children are the direct compile
            // and test dependencies.
            dependencies = declared.get(Scope.root);

            return BareResult.asSuccess();
        } catch (Exception any) {
            log.warn("Unexpected", any);
            return BareResult.asFailure(any.getMessage());
        }
    }

    /**
     * Test is applied before compile, so the compile pass runs last over any subtree the two
     * share.
     */
    private void updateScopes(Map<Scope, Set<BareDependency>> tomlDependencies) {
        applyScopeRecursively(Scope.test, tomlDependencies.get(Scope.test));
        applyScopeRecursively(Scope.compile, tomlDependencies.get(Scope.compile));
    }

    private void applyScopeRecursively(Scope scope, Set<BareDependency> someRoots) {
        // The declared map always has both keys, so this set is never null; empty sets are
        // skipped.
        if (!someRoots.isEmpty()) {
            DependencyFunctions.updateScopeRecursively(someRoots, scope);
            log.debug("Updated scope to {} for roots {}", scope, someRoots);
        }
    }
    
    @Override
    public Set<BareDependency> dependencies() {
        return dependencies;
    }

}
