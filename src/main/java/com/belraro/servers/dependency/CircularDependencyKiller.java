/*
 * Breaks repeated and circular references in a BareDependency tree by keeping one full copy of
 * each repeated node and replacing its other occurrences with childless versions. apply repeats
 * whole passes until a pass replaces nothing or the run limit is reached; each pass runs a fresh
 * KillerTask per root, whose execute does three depth-first walks: one finds repeated nodes, one
 * gathers every occurrence of them, and one rebuilds the tree, giving the largest occurrence's
 * children to the first visit and none to later ones. Rebuilt roots then replace the contents of
 * the caller's collection.
 */
package com.belraro.servers.dependency;

import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.concepts.bare.tools.BareDependencyTreeNavigator;
import com.belraro.common.concepts.bare.tools.BareDumper;
import com.belraro.common.functions.CollectionFunctions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CircularDependencyKiller {

    /**
     * One occurrence of a repeated node; both views go through withDependencies, natural with the
     * node's own children and compressed with none.
     */
    private static class Option {

        private final BareDependency dependency;

        public Option(BareDependency dependency) {
            this.dependency = dependency;
        }

        public BareDependency compressed() {
            return dependency.withDependencies(Collections.emptySet());
        }

        public BareDependency natural() {
            return dependency.withDependencies(dependency.dependencies());
        }

        @Override
        public String toString() {
            return dependency.name() + "@" + dependency.version();
        }

    }

    /**
     * Groups all occurrences sharing one key; after compress it hands out natural once and
     * compressed thereafter through select.
     */
    private static class Target {

        public final String id;
        public List<Option> options;
        public BareDependency natural;
        public BareDependency compressed;
        public BareDependency next;
        private Integer treeDepth = null;

        Target(String id) {
            this.id = id;
            this.options = new ArrayList<>();
        }

        /**
         * Picks the occurrence whose subtree has the most links, keeping the first on ties: with
         * options sized 2 and 4 it picks the second and records 4. Fewer than two options, or all
         * sized 0, give false so the target gets dropped; options are emptied afterwards.
         */
        boolean compress() {

            if (this.options.size() <= 1) {
                log.warn("Nothing to compress for id {}", id);
                return false;
            }

            int maxSize = 0;
            Option maxBare = null;
            for (Option option : this.options) {
                int size = sizeOfTree(option.dependency);
                if (size > maxSize) {
                    maxBare = option;
                    maxSize = size;
                }
            }

            if (maxBare == null)
                return false;

            this.natural = maxBare.natural();
            this.compressed = maxBare.compressed();
            this.treeDepth = maxSize;

            // We only keep what we found the deepest option
            this.next = natural;
            this.options = Collections.emptyList();

            return true;
        }

        /**
         * The first targeted node reached in the rebuild walk gets the natural copy; every later
         * call returns the childless compressed copy.
         */
        public BareDependency select(BareDependency dep) {
            BareDependency res = next;

            if (log.isDebugEnabled() && next == this.natural) {
                if (log.isDebugEnabled())
                    log.debug("Allowing natural dependency (first) {}", res);
                else if (log.isDebugEnabled())
                    log.debug("Compressed circular dependency {}", res);
            }
            next = compressed;

            return res;
        }

        public void addOption(Option option) {
            options.add(option);
        }

        @Override
        public String toString() {
            if (treeDepth == null)
                return "[id=" + id + ", opts=" + options.size() + "]";
            else
                return "[id=" + id + ", depth=" + treeDepth + "]";
        }

    }

    /**
     * Per-root state: path and seen hold hashes for the current walk and are reset before each
     * walk, targetsMap links keys to Targets across all three walks, elapsed holds the start time
     * until execute ends, and killed counts childless substitutions.
     */
    private static class KillerTask {

        private Set<Integer> path;
        private Set<Integer> seen;
        private Map<String, Target> targetsMap;
        private long elapsed;
        private int killed;

        public KillerTask() {
            prepareNavigation();
            this.targetsMap = new HashMap<>();
            this.elapsed = 0;
            this.killed = 0;
        }

        private void prepareNavigation() {
            this.path = new HashSet<>();
            this.seen = new HashSet<>();
        }

        public long elapsed() {
            return elapsed;
        }

        public int killed() {
            return killed;
        }

        // --

        public BareDependency execute(BareDependency root) {
            // The walks must run in this order: candidates decide which keys get a Target, the
            // second walk fills their options, and compressTargets must finish before the rebuild
            // so select has natural and compressed ready.
            this.elapsed = System.currentTimeMillis();

            if (log.isDebugEnabled())
                log.debug("Collecting candidates for removal...");
            prepareNavigation();
            collectCandidates(root);
            if (log.isDebugEnabled())
                log.debug("Collected candidates for removal: {}", targetsMap.keySet().size());

            if (log.isDebugEnabled())
                log.debug("Collecting targets for each candidate...");
            prepareNavigation();
            collectTargets(root);
            if (log.isDebugEnabled()) {
                int total = 0;
                for (Target target : this.targetsMap.values())
                    total += target.options.size();
                if (log.isDebugEnabled())
                    log.debug("Collected options for candidates total: {}", total);
            }

            if (log.isDebugEnabled())
                log.debug("Killing circular dependencies...");
            prepareNavigation();
            compressTargets();
            root = killInvalidDependencies(root);
            if (log.isDebugEnabled())
                log.debug("Killed circular dependencies: {}", this.killed);

            this.elapsed = System.currentTimeMillis() - this.elapsed;
            return root;
        }

        private void compressTargets() {
            // Targets whose compress fails are removed, so their nodes stay as they are during the
            // rebuild.
            Set<String> invalidKeys = new HashSet<>();

            for (Map.Entry<String, Target> entry : this.targetsMap.entrySet()) {
                if (!entry.getValue().compress())
                    // When no compression is feasible there is no point at all in
                    // making further computations on the target
                    invalidKeys.add(entry.getKey());
            }

            for (String key : invalidKeys)
                this.targetsMap.remove(key);
        }

        /**
         * A node whose hash is already in seen, reached by a cycle or by a second parent, gets a
         * Target and its children are not walked again; since every hash in path is also in seen,
         * the seen test alone decides.
         */
        private void collectCandidates(BareDependency dependency) {
            if (dependency == null)
                return;

            int hash = hash(dependency);

            if (this.seen.add(hash) && this.path.add(hash)) {
                for (BareDependency child : dependency.dependencies())
                    collectCandidates(child);
                this.path.remove(hash);
            } else {
                if (log.isTraceEnabled())
                    log.trace("Found candidate repeated dependency {}", dependency);

                String key = key(dependency);
                targetsMap.put(key, new Target(key));
            }

        }

        /**
         * Each visit is recorded as an option before the seen test, so a repeated node yields one
         * option per parent reaching it, while its subtree is walked only once.
         */
        private void collectTargets(BareDependency dependency) {
            if (dependency == null)
                return;

            // let's check out is the current one a target for removal
            String key = key(dependency);
            Target target = targetsMap.get(key);
            if (target != null)
                target.addOption(new Option(dependency));

            // now let's continue looking for further options
            int hash = hash(dependency);
            if (this.seen.add(hash) && this.path.add(hash)) {
                for (BareDependency child : dependency.dependencies())
                    collectTargets(child);
                this.path.remove(hash);
            }

        }

        /**
         * Leaves return untouched and are never counted. A targeted node is swapped for its
         * Target's selection, and killed grows when that selection has no children. A node seen
         * for the first time gets its children rebuilt in sorted order and is returned through
         * copyWithOrderedTree; a repeat is returned as it is.
         */
        private BareDependency killInvalidDependencies(BareDependency dependency) {

            if (dependency == null)
                return null;

            if (dependency.dependencies().isEmpty())
                // The current node has nothing to say
                return dependency;

            String key = key(dependency);
            Target target = targetsMap.get(key);
            if (target != null) {
                dependency = target.select(dependency);
                if (dependency.dependencies().size() == 0)
                    killed++;
            }

            int hash = hash(dependency);

            if (this.seen.add(hash) && this.path.add(hash)) {

                this.path.add(hash);

                // a sorted collection guarantees a consistent ordering
                Set<BareDependency> newChildren = new TreeSet<>();
                for (BareDependency child : CollectionFunctions.asSortedList(dependency.dependencies())) {
                    child = killInvalidDependencies(child);

                    newChildren.add(child);
                }

                // Children are replaced on the selected node itself, and the TreeSet collapses
                // children that compare equal.
                dependency.setDependencies(newChildren);

                this.path.remove(hash);

                return clone(dependency);

            } else {
                return dependency;
            }

        }

        private BareDependency clone(BareDependency bare) {
            // copy is just safer - we are not sure where this reference is used
            return bare.copyWithOrderedTree();
        }

    }

    private static final Logger log = LoggerFactory.getLogger(CircularDependencyKiller.class);

    private static final int MAX_RUNS = 10;

    // ---

    public static int apply(BareDependency root) {
        // The root is wrapped in a new set, so rebuilt roots land in that set and the caller sees
        // only changes made to its own object in place.
        return apply(CollectionFunctions.asSet(root));
    }

    public static int apply(Collection<BareDependency> roots) {
        return apply(roots, MAX_RUNS);
    }

    /**
     * Returns the substitutions summed over all passes; a pass that throws counts 0 and so ends
     * the loop. With maxRuns 10, passes killing 3, 1 and 0 stop after three runs and return 4.
     */
    public static int apply(Collection<BareDependency> roots, int maxRuns) {
        boolean bigTree = isBigTree(roots);

        // Now compute the suspected removals
        int runs = 0;
        int total = 0;

        boolean moreRemovalsNeeded;
        do {
            int killed = applyNow(roots);
            total += killed;

            runs++;
            if (bigTree)
                log.info("Cleaning dependency tree - cleaned at iteration {} of {}: {}", runs, maxRuns, killed);
            else
                log.debug("Dependencies killed at iteration {} of {}: {}", runs, maxRuns, killed);

            moreRemovalsNeeded = killed > 0;
        } while (moreRemovalsNeeded && runs < maxRuns);

        if (log.isDebugEnabled())
            log.debug("Killed {} circular/seen dependencies - total of {} runs out of {}", total, runs, maxRuns);

        if (bigTree) {
            log.info("Size of tree after the removal: {}", sizeOfTree(roots));
        }

        return total;
    }

    /**
     * Trees with more than one million links only raise progress messages to info level.
     */
    private static boolean isBigTree(Collection<BareDependency> roots) {
        int treeSize = sizeOfTree(roots);
        boolean bigTree = treeSize > 1_000_000;
        if (bigTree)
            log.info("Size of tree detected: {} - bigtree detected", treeSize);
        else
            log.debug("Size of tree detected: {}", treeSize);
        return bigTree;
    }

    private static int applyNow(Collection<BareDependency> roots) {
        try {
            return doApply(roots);
        }
        catch (Exception any) {
            log.warn("Unexpected!", any);
            return 0;
        }
    }

    /**
     * roots must be mutable: it is cleared and refilled with the rebuilt roots, ordered and
     * deduplicated by a TreeSet. An exception inside the loop leaves roots unchanged.
     */
    private static int doApply(Collection<BareDependency> roots) {
        if (roots == null)
            return 0;

        Set<BareDependency> newRoots = new TreeSet<>();
        AtomicInteger counter = new AtomicInteger();
        for (BareDependency root : CollectionFunctions.asSortedList(roots)) {

            if (root == null) {
                log.warn("null root dependency found in roots {} - skipping", roots);
                continue;
            }

            if (log.isDebugEnabled())
                log.debug("Round of killing started for root {}...", root.toStr());

            KillerTask task = new KillerTask();

            root = task.execute(root);
            newRoots.add(root);

            if (log.isDebugEnabled())
                log.debug("killed {} seen in {} millis for root {}", task.killed(), task.elapsed(), root.toStr());

            counter.addAndGet(task.killed());
        }

        // let's apply changes back to the original caller
        roots.clear();
        roots.addAll(newRoots);

        return counter.get();
    }

    /**
     * Identity for the seen and path sets; nodes with equal name, version and scope, or with
     * colliding hashes, count as the same node.
     */
    private static int hash(BareDependency bare) {
        return Objects.hash(bare.name(), bare.version(), bare.scope());
    }

    // ---

    public static int sizeOfTree(Collection<BareDependency> dependencies) {
        // Sums the per-root counts; null or empty gives 0.
        if (CollectionFunctions.isEmpty(dependencies))
            return 0;

        int total = 0;
        for (BareDependency dependency : dependencies)
            total += sizeOfTree(dependency);

        return total;
    }

    public static int sizeOfTree(BareDependency dependency) {
        if (dependency == null)
            return 0;

        // Counts links by adding each visited node's direct child count: alfa with two leaf
        // children gives 2 + 0 + 0 = 2.
        AtomicInteger total = new AtomicInteger(0);
        BareDependencyTreeNavigator.navigateAndApply(dependency, bare -> {
            total.addAndGet(bare.dependencies().size());
            return false;
        });

        return total.get();
    }

    /**
     * Key for targetsMap, built from createKey of name and version followed by a dash and the
     * scope.
     */
    private static String key(BareDependency bare) {
        return BareDependency.createKey(bare.name(), bare.version()) + "-" + bare.scope();
    }

    public static void main(String[] args) {
        // Demo where alfa and beta are reached through several parents and tetaOne through both
        // teta and tetaTwo; the tree is dumped before and after apply.
        BareDependency alfaOne = newBare("alfa.one");
        BareDependency alfaTwo = newBare("alfa.two");
        BareDependency alfa = newBare("alfa", alfaOne, alfaTwo);

        BareDependency betaOne = newBare("beta.one");
        BareDependency betaTwo = newBare("beta.two");
        BareDependency beta = newBare("beta", betaOne, betaTwo);

        BareDependency tetaOne = newBare("tetaOne", alfa, beta);
        BareDependency tetaTwo = newBare("tetaTwo", alfa, beta, tetaOne);

        BareDependency teta = newBare("teta", tetaOne, tetaTwo);

        BareDependency main = newBare("main", teta, alfa);

        BareDumper.dump("sample", CollectionFunctions.asSet(main), BareDumper.Mode.DUMP_EVERYTHING);
        apply(main);
        BareDumper.dump("sample", CollectionFunctions.asSet(main), BareDumper.Mode.DUMP_EVERYTHING);
    }

    private static BareDependency newBare(String name, BareDependency... deps) {
        // Demo nodes all use version 1.0 and compile scope and are not optional.
        return new BareDependency(name, "1.0", BareDependency.Scope.compile, false, CollectionFunctions.asSet(deps));
    }

}
