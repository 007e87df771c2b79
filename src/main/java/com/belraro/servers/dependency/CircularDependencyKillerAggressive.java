/*
 * Prunes BareDependency graphs in place by replacing selected children with copies built only from
 * name, version and scope. Each pass walks every root twice. One walk cuts edges back to a node
 * already on the current path, and the other cuts nodes with children that reappear at the same
 * depth within one root's walk. A shared AtomicInteger counts the replacements, and apply repeats
 * passes until one replaces nothing or the run limit is reached.
 */
package com.belraro.servers.dependency;

import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.concepts.bare.tools.BareDumper;
import com.belraro.common.functions.CollectionFunctions;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CircularDependencyKillerAggressive {
    private static final Logger log = LoggerFactory.getLogger(CircularDependencyKillerAggressive.class);
    private static final int MAX_RUNS = 10;

    public static int apply(BareDependency root) {
        return apply(CollectionFunctions.asSet(root));
    }

    public static int apply(Collection<BareDependency> roots) {
        return apply(roots, MAX_RUNS);
    }

    /**
     * The do-while always runs one pass, even when maxRuns is zero or less. Example: passes that
     * kill 3, 1 and 0 stop after three runs and return 4.
     */
    public static int apply(Collection<BareDependency> roots, int maxRuns) {
        int runs = 0, total = 0, killed;
        do {
            killed = doApply(roots);
            total += killed;
            runs++;
            log.debug("Depenendencies killed at iteration {} of {}: {}", runs, maxRuns, killed);
        } while (killed > 0 && runs < maxRuns);
        log.info("Killed {} circular dependencies - total of {} runs out of {}", total, runs, maxRuns);
        return total;
    }

    /**
     * Fresh sets per root and per walk keep path and seen state from leaking between them; the one
     * counter spans them all and becomes this pass's count.
     */
    private static int doApply(Collection<BareDependency> roots) {
        AtomicInteger counter = new AtomicInteger();
        for (final BareDependency root : roots) {
            killCircularDependencies(root, counter, new HashSet<>(), 0);
            killSeenDependencies(root, counter, new HashSet<>(), 0);
        }
        return counter.get();
    }

    /**
     * Returns true only for a node already seen at this depth, so its parent cuts it. A node that
     * was walked returns false, so cuts never reach past the direct parent. The seen set is never
     * cleared during one root's walk.
     */
    private static boolean killSeenDependencies(BareDependency dependency, AtomicInteger counter, Set<String> seen, int level) {
        if (wasSeen(dependency, level, seen))
            return true;
        Set<String> killable = new HashSet<>();
        for (BareDependency child : dependency.dependencies()) {
            if (killSeenDependencies(child, counter, seen, level + 1))
                killable.add(hash(child));
        }
        // Children are matched by key, not identity. Children with no dependencies are kept and
        // not counted, since nothing under them can be cut.
        if (killable.size() > 0) {
            Set<BareDependency> newChildren = new HashSet<>();
            for (BareDependency child : dependency.dependencies()) {
                if (!child.dependencies().isEmpty() && killable.contains(hash(child))) {
                    newChildren.add(new BareDependency(child.name(), child.version(), child.scope()));
                    counter.incrementAndGet();
                    log.debug("Killing circular dependency {}", child);
                } else {
                    newChildren.add(child);
                }
            }
            dependency.setDependencies(newChildren);
        }
        return false;
    }

    private static boolean killCircularDependencies(BareDependency dependency, AtomicInteger counter, Set<String> path, int level) {
        // A hash already on the root-to-node path means this edge closes a cycle, so returning
        // true makes the parent cut it.
        if (!path.add(hash(dependency)))
            return true;
        Set<String> circulars = new HashSet<>();
        for (BareDependency child : dependency.dependencies()) {
            if (killCircularDependencies(child, counter, path, level + 1))
                circulars.add(hash(child));
        }
        if (circulars.size() > 0) {
            Set<BareDependency> newChildren = new HashSet<>();
            for (BareDependency child : dependency.dependencies()) {
                if (!child.dependencies().isEmpty() && circulars.contains(hash(child))) {
                    newChildren.add(new BareDependency(child.name(), child.version(), child.scope()));
                    counter.incrementAndGet();
                    log.debug("Killing circular dependency {}", child);
                } else {
                    newChildren.add(child);
                }
            }
            dependency.setDependencies(newChildren);
        }
        // Removing the hash on the way out keeps path equal to the current ancestors; otherwise a
        // subtree shared by two siblings would look like a cycle on its second visit.
        path.remove(hash(dependency));
        return false;
    }

    /**
     * Leaves are never recorded, so only nodes with children can be cut. The first visit to a key
     * adds it, and a later visit at the same depth returns true.
     */
    private static boolean wasSeen(BareDependency dependency, int level, Set<String> seen) {
        if (dependency.dependencies().isEmpty())
            return false;
        boolean saw = false;
        String seenHash = hash(dependency, level);
        if (!seen.contains(seenHash)) {
            seen.add(seenHash);
        } else {
            saw = true;
        }
        return saw;
    }

    private static String hash(BareDependency dependency, int level) {
        return hash(dependency) + "." + level;
    }

    /**
     * Concatenates name, version and scope with no separator; both walks compare nodes only by
     * this key.
     */
    private static String hash(BareDependency bare) {
        return bare.name() + bare.version() + bare.scope();
    }

    /**
     * Builds a tree where alfa, beta and tetaOne sit under several parents, then dumps it before
     * and after pruning.
     */
    public static void main(String[] args) {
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
        CircularDependencyKillerAggressive.apply(main);
        BareDumper.dump("sample", CollectionFunctions.asSet(main), BareDumper.Mode.DUMP_EVERYTHING);
    }


    private static BareDependency newBare(String name, BareDependency... deps) {
        return new BareDependency(name, "1.0", BareDependency.Scope.compile, false, CollectionFunctions.asSet(deps));
    }
}
