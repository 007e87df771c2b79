/*
 * Walks a BareDependency graph once per distinct node and uses that walk to force one scope onto
 * every node except those with root scope.
 */
package com.belraro.servers.dependency;

import com.belraro.common.concepts.bare.BareDependency;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

public class DependencyFunctions {

    public static boolean updateScopeRecursively(Set<BareDependency> mains, BareDependency.Scope scope) {
        boolean applied = false;
        for (BareDependency main : mains) {
            // Uses |= rather than || so every tree is updated even after an earlier one reports a
            // change.
            applied |= updateScopeRecursively(main, scope);
        }
        return applied;
    }

    public static boolean updateScopeRecursively(BareDependency main, BareDependency.Scope scope) {
        AtomicBoolean applied = new AtomicBoolean(false);
        forEachDependencyInTree(main, depe -> {
            // Nodes already at the target scope are skipped, so the result is true only when some
            // node actually changed.
            if (depe.scope() != BareDependency.Scope.root && depe.scope() != scope) {
                depe.updateScope(scope);
                applied.set(true);
            }
        });
        return applied.get();
    }

    public static void forEachDependencyInTree(BareDependency bare, Consumer<BareDependency> action) {
        forEachDependencyInTree(bare, action, new HashSet<>());
    }

    private static void forEachDependencyInTree(BareDependency bare, Consumer<BareDependency> action,
                                                Set<BareDependency> seen) {
        // The seen set relies on BareDependency equality, so each equal node is visited once in
        // pre-order and a cycle cannot recurse forever; null nodes are skipped.
        if (bare != null && seen.add(bare)) {
            action.accept(bare);
            for (BareDependency child : bare.dependencies()) {
                forEachDependencyInTree(child, action, seen);
            }
        }
    }
}
