/*
 * Finds the chain of ancestors of a dependency, identified by name and version, in a dependency
 * tree rooted at the dependency given to the constructor. getParents walks the tree through
 * BareDependencyTreeNavigator, and for each visited node updatePath keeps a stack holding the
 * route from the root down to that node, based on the level the navigator reports. When the first
 * node matching name and version is visited, a copy of that stack is kept. Afterwards the copy is
 * turned into a root-first list of ancestors.
 */
package com.belraro.cli.reports.sarif.locations;

import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.concepts.bare.tools.BareDependencyTreeNavigator;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HierarchyGenerator {
    private static final Logger LOGGER = LoggerFactory.getLogger(HierarchyGenerator.class);

    private BareDependency root;

    public HierarchyGenerator(BareDependency root) {
        this.root = root;
    }

    public List<BareDependency> getParents(String name, String version) {
        // The deque is used as a stack. push adds at the head, so the head is the deepest visited
        // node and the tail, where root is placed here, stays the root.
        ArrayDeque<BareDependency> path = new ArrayDeque<>();
        path.add(root);
        final AtomicInteger currentLevel = new AtomicInteger(0);
        AtomicBoolean found = new AtomicBoolean(false);
        // Atomic holders let the lambda change state declared outside it. Only the first match's
        // path is copied; later matches are logged but ignored.
        AtomicReference<List<BareDependency>> pathCopy = new AtomicReference<List<BareDependency>>(new LinkedList<>());
        BareDependencyTreeNavigator.navigateAndApply(
                root,
                (bare, level) -> {
                    // maintain current path
                    updatePath(path, currentLevel, bare, level);
                    if (name.equals(bare.name()) && version.equals(bare.version())) {
                        LOGGER.debug("Found {} at path {}", bare, toString(path));
                        if (!found.get()) {
                            pathCopy.set(path.stream().collect(Collectors.toCollection(LinkedList::new)));
                            found.set(true);
                        }
                        return true;
                    } else {
                        return false;
                    }
                },
                BareDependencyTreeNavigator.DEFAULT_MAX_LEVEL);
        // copy result out of lambda context
        List<BareDependency> results = new LinkedList<>(pathCopy.get());
        // reverse and skip the leaf, which is the searched dependency itself
        List<BareDependency> parents = new LinkedList<>();
        if (found.get()) {
            // The copy runs from head to tail, that is from leaf to root, so iterating backwards
            // yields the root first and the direct parent last. Every entry with the searched name
            // and version is left out, not only the leaf. If nothing matched, the list stays
            // empty.
            for (int i = (results.size() - 1); i >= 0; i--) {
                BareDependency bare = results.get(i);
                if (!name.equals(bare.name()) || !version.equals(bare.version())) {
                    parents.add(bare);
                }
            }
        }

        return parents;
    }

    private static String toString(ArrayDeque<BareDependency> path) {
        StringBuilder sb = new StringBuilder();
        // Descending order goes from tail to head, so the root is printed first, as in "root > a >
        // b".
        Iterator<BareDependency> iterator = path.descendingIterator();
        while (iterator.hasNext()) {
            if (sb.length() > 0) {
                sb.append(" > ");
            }
            sb.append(iterator.next().name());
        }
        return sb.toString();
    }

    /**
     * Keeps the stack equal to the route to bare. Trace: root A is at level 0. B at level 1 is
     * pushed, giving B,A. C at level 2 gives C,B,A. D at level 1 pops C, lowering currentLevel to
     * 1, then replaces B, leaving D,A.
     */
    private void updatePath(ArrayDeque<BareDependency> path, AtomicInteger currentLevel, BareDependency bare, Integer level) {
        int curLevel = currentLevel.get();
        if (level == curLevel) {
            // sibling, replace at the top
            path.pop();
            path.push(bare);
        } else if (level > curLevel) {
            // deeper path, push at the top
            path.push(bare);
            // Only one node is pushed, but currentLevel takes the visited level as it is.
            currentLevel.set(level);
        } else { // level < curLevel
            // shallower path, pop the stack and then push at the top
            while (level < currentLevel.get()) {
                path.pop();
                currentLevel.decrementAndGet();
            }
            path.pop();
            path.push(bare);
        }
    }
}
