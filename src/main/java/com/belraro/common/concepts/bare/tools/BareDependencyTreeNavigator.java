/*
 * Walks a dependency tree depth first and applies a caller function to each node it reaches, where
 * a true result means the node's children are skipped. One ApplicatorTask carries all traversal
 * state, so the collection overload shares its set of expanded contents across every root it
 * processes. Descent halts at cycles, at nodes whose content was already expanded, and at the
 * level limit, but the function is still applied to those nodes.
 */
package com.belraro.common.concepts.bare.tools;

import com.belraro.common.concepts.bare.BareDependency;

import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BareDependencyTreeNavigator {

    private static final Logger log = LoggerFactory.getLogger(BareDependencyTreeNavigator.class);

    public static final int DEFAULT_MAX_LEVEL = 10;

    private static class ApplicatorTask {

        /**
         * Name/version/scope hashes of the nodes on the current root-to-node path, used to spot
         * cycles; each entry is removed on the way back up.
         */
        private final Set<Integer> paths = new HashSet<>();
        /**
         * superHashCode values of every node expanded in this task; never cleared, so a repeated
         * subtree is expanded only once, even under a different root.
         */
        private final Set<Integer> hashes = new HashSet<>();
        private final BiFunction<BareDependency, Integer, Boolean> fun;
        private final int maxLevel;
        private int level = 0;
        private long elapsed = 0L;

        public ApplicatorTask(BiFunction<BareDependency, Integer, Boolean> funToApply, int maxNestedLevel) {
            this.fun = funToApply;
            this.maxLevel = maxNestedLevel;
        }

        public ApplicatorTask(Function<BareDependency, Boolean> funToApply, int maxNestedLevel) {
            this.fun = toBIFunction(funToApply);
            this.maxLevel = maxNestedLevel;
        }

        private static BiFunction<BareDependency, Integer, Boolean> toBIFunction(
                Function<BareDependency, Boolean> funToApply) {
            return (bare, level) -> funToApply.apply(bare);
        }

        public long elapsed() {
            return elapsed;
        }

        public void execute(BareDependency root) {
            this.elapsed = System.currentTimeMillis();
            executeRecursively(root, level);
            this.elapsed = System.currentTimeMillis() - elapsed;
        }

        private void executeRecursively(BareDependency dependency, int level) {
            if (dependency == null) {
                // this should not happen, prevent NPE anyways
                log.warn("Unexpected! Bare dependency is null at level {}", level);
                return;
            }

            int hash = hash(dependency, 0);
            // A hash already on the path means an ancestor has the same name, version and scope,
            // so the node is reported to the function but not expanded, which keeps a loop from
            // recursing.
            if (!paths.add(hash)) {
                this.fun.apply(dependency, level);
                return;
            }

            // Content already expanded elsewhere: the path entry added above is undone here
            // because the finally block below is not reached on this branch, then the node is
            // reported without descending.
            if (!hashes.add(dependency.superHashCode())) {
                paths.remove(hash);
                this.fun.apply(dependency, level);
                return;
            }

            try {
                // The Boolean result is unboxed, so the function must not return null.
                boolean stop = this.fun.apply(dependency, level);
                if (!stop) {
                    level++;

                    // Children sit at level+1 and are visited only below maxLevel; with the
                    // default 10, nodes at levels 0 to 9 are reached and a node at level 9 is
                    // applied but not expanded.
                    if (level < this.maxLevel) {
                        for (BareDependency child : dependency.dependencies()) {
                            executeRecursively(child, level);
                        }
                    }

                    level--;
                }
            } finally {
                paths.remove(hash);
            }
        }

        /**
         * Always called with 0, so equal name, version and scope give equal hashes at any depth.
         */
        private int hash(BareDependency bare, int level) {
            return Objects.hash(bare.name(), bare.version(), bare.scope(), level);
        }
    }

    public static void navigateAndApply(BareDependency root, Function<BareDependency, Boolean> funToApply) {
        navigateAndApply(root, funToApply, DEFAULT_MAX_LEVEL);
    }

    public static void navigateAndApply(BareDependency root, Function<BareDependency, Boolean> funToApply,
            int maxLevel) {
        ApplicatorTask task = new ApplicatorTask(funToApply, maxLevel);
        task.execute(root);
        log.trace("Executed in {} ms", task.elapsed());
    }

    public static void navigateAndApply(Collection<BareDependency> depes, Function<BareDependency, Boolean> funToApply) {
        navigateAndApply(depes, funToApply, DEFAULT_MAX_LEVEL);
    }

    public static void navigateAndApply(Collection<BareDependency> depes, Function<BareDependency, Boolean> funToApply,
            int maxLevel) {
        ApplicatorTask task = new ApplicatorTask(funToApply, maxLevel);
        for (BareDependency depe : depes) {
            task.execute(depe);
        }
        log.trace("Executed in {} ms", task.elapsed());
    }

    public static void navigateAndApply(BareDependency root, BiFunction<BareDependency, Integer, Boolean> funToApply,
            int maxLevel) {
        ApplicatorTask task = new ApplicatorTask(funToApply, maxLevel);
        task.execute(root);
        log.trace("Executed in {} ms", task.elapsed());
    }
}
