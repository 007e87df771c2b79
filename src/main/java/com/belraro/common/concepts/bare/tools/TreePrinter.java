/*
 * Renders dependency trees as indented text on a PrintWriter and returns how many dependency lines
 * it wrote. A Mode sets the rule for which printed nodes get their children expanded, built once
 * per print call as a TriPredicate over a set shared by every top-level dependency in that call,
 * while a Style sets the line format. The map overload adds a header per language and sums the
 * counts, and the writer is flushed after each collection even if printing throws.
 */
package com.belraro.common.concepts.bare.tools;

import com.belraro.common.concepts.Language;
import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.functions.CollectionFunctions;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class TreePrinter {

    /**
     * Read from the treeprinter.default.maxlevel system property, falling back to 16 when it is
     * unset or not an integer.
     */
    private static final int DEFAULT_MAX_LEVEL = Integer.getInteger("treeprinter.default.maxlevel", 16).intValue();

    private final PrintWriter pw;
    private final Mode mode;
    private final Style style;
    private final int maxLevel;

    public enum Mode {
        PRINT_IF_UNSEEN,
        PRINT_EVERYTHING,
        PRINT_EVERYTHING_ENSURE_ROOTS_DUMP,
    }

    public enum Style {
        FRIENDLY,
        TECHIE,
    }

    public TreePrinter() {
        this(new PrintWriter(System.out), Mode.PRINT_IF_UNSEEN, Style.FRIENDLY);
    }

    public TreePrinter(PrintWriter pw) {
        this(pw, Mode.PRINT_IF_UNSEEN, Style.FRIENDLY);
    }

    public TreePrinter(PrintWriter pw, Mode mode, Style style) {
        this(pw, mode, style, DEFAULT_MAX_LEVEL);
    }

    public TreePrinter(PrintWriter pw, Mode mode, Style style, int maxLevel) {
        this.pw = pw;
        this.mode = mode;
        this.style = style;
        this.maxLevel = maxLevel;
    }

    public int print(Map<Language, Collection<BareDependency>> dependenciesByLaguage) {
        int count = 0;
        for (Map.Entry<Language, Collection<BareDependency>> entry : dependenciesByLaguage.entrySet()) {
            pw.print("=== Dependencies for language ");
            pw.print(entry.getKey());
            pw.println(" ===");
            count += print(entry.getValue());
            pw.println();
        }
        return count;
    }

    public int print(Collection<BareDependency> dependencies) {
        return print(dependencies, null);
    }

    public int print(Collection<BareDependency> dependencies, String title) {
        try {
            return printNow(title, dependencies);
        } finally {
            pw.flush();
        }
    }

    private int printNow(String title, Collection<BareDependency> dependencies) {
        // When CollectionFunctions.isEmpty reports the collection empty, nothing is written, not
        // even the title, and 0 is returned.
        if (CollectionFunctions.isEmpty(dependencies)) {
            return 0;
        }

        TriPredicate<String, Integer, BareDependency> isNeeded;
        Set<String> hashes = new HashSet<>();

        switch (mode) {
            case PRINT_IF_UNSEEN:
                // Expands only the first node with a given name:version:scope key; later repeats
                // print as a single line without children.
                isNeeded = (hash, level, depe) -> {
                    return hashes.add(hash);
                };
                break;
            case PRINT_EVERYTHING:
                // For PRINT_EVERYTHING we use super hashcode so we can avoid creating a tree that vanishes into
                // something reallllllllllllllllly large
                isNeeded = (hash, level, depe) -> {
                    // Two nodes with the same coordinates but different superHashCode values are
                    // each expanded once.
                    return hashes.add(Integer.toString(depe.superHashCode()));
                };
                break;
            case PRINT_EVERYTHING_ENSURE_ROOTS_DUMP:
                // Expands every node except root-scope dependencies met below the top level, which
                // print as a leaf.
                isNeeded = (hash, level, depe) -> {
                    if (level.intValue() > 0 && depe.scope() == BareDependency.Scope.root) {
                        // This should break potential loops and it should
                        // still include all the effective dependencies that
                        // are needed.
                        return false;
                    } else {
                        return true;
                    }
                };
                break;
            default:
                throw new RuntimeException("This cannot happen :)");
        }

        int lineno = 0;
        if (title != null) {
            pw.println(title);
        }
        Set<String> path = new HashSet<>();
        Set<String> seen = new HashSet<>();
        for (BareDependency dependency : dependencies) {
            lineno += print(dependency, 0, path, seen, isNeeded);
        }
        return lineno;
    }

    private int print(BareDependency dependency, int level, Set<String> path, Set<String> seen,
            TriPredicate<String, Integer, BareDependency> isNeeded) {
        // Nodes deeper than maxLevel are neither printed nor counted, so levels 0 through maxLevel
        // appear; with 16 that is 17 levels.
        if (level > maxLevel) {
            return 0;
        }

        String hash = hash(dependency);
        // In TECHIE style each top-level root-scope dependency is preceded by a == separator line,
        // which is not counted in the returned total.
        if (level == 0 && dependency != null && dependency.scope() == BareDependency.Scope.root
                && style == Style.TECHIE) {
            pw.println("==");
        }

        // Counts this node's own line, and the loop below adds each child's total.
        int lineno = 1;

        path.add(hash);
        try {
            printSpaces(level);
            printDependency(dependency);
            if (dependency != null) {
                // The predicate runs after the node is printed, so it only decides whether
                // children follow, never whether the node itself appears.
                if (isNeeded.test(hash, level, dependency)) {
                    for (BareDependency child : dependency.dependencies()) {
                        lineno += print(child, level + 1, path, seen, isNeeded);
                    }
                }
            }
        } finally {
            path.remove(hash);
        }

        return lineno;
    }

    private void printDependency(BareDependency dependency) {
        if (style == Style.FRIENDLY) {
            pw.print(dependency.name());
            pw.print(" ");
            // FRIENDLY style omits the version when BareDependency.isNullVersion flags it, leaving
            // the name, a space and the scope.
            if (!BareDependency.isNullVersion(dependency.version())) {
                pw.print(dependency.version());
            }
            pw.print(" (");
            pw.print(dependency.scope());
            pw.print(")");
        } else {
            // TECHIE prints null?? for a null node and otherwise adds the super hash code and
            // locations to tell apart nodes with equal coordinates.
            if (dependency == null) {
                pw.print("null??");
            } else {
                pw.print(dependency.name());
                pw.print("@");
                pw.print(dependency.version());
                pw.print(" (");
                pw.print(dependency.scope());
                pw.print(")");
                pw.print(" ");
                pw.print(dependency.superHashCode());
                pw.print(" ");
                pw.print(dependency.locations());
            }
        }
        pw.println();
    }

    private void printSpaces(int level) {
        printSpaces(level, true);
    }

    /**
     * Level 0 gets no prefix; level n gets n-1 four-space blocks and then a marker, so level 3
     * prints eight spaces followed by +-- .
     */
    private void printSpaces(int level, boolean bar) {
        if (level > 0) {
            for (int i = 0; i < level - 1; i++) {
                pw.print("    ");
            }
            if (bar) {
                pw.print("+-- ");
            } else {
                pw.print("    ");
            }
        }
    }

    /**
     * Builds the name:version:scope key used by PRINT_IF_UNSEEN and the path set, such as
     * lib:1.0:root.
     */
    private static String hash(BareDependency dependency) {
        if (dependency == null) {
            return "";
        }
        return dependency.name() + ":" + dependency.version() + ":" + dependency.scope();
    }

    @FunctionalInterface
    public interface TriPredicate<T, U, V> {

        boolean test(T hash, U level, V dependency);
    }
}
