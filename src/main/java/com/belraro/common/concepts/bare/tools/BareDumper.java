/*
 * Prints dependency trees to standard output through a TreePrinter in TECHIE style, optionally
 * preceded by a title, and returns the printed line count. Each Mode maps one-to-one onto a
 * TreePrinter mode; the boolean overload picks DUMP_EVERYTHING_ENSURE_ROOTS_DUMP when full and
 * DUMP_EVERYTHING otherwise, and the two-argument form uses the latter.
 */
package com.belraro.common.concepts.bare.tools;

import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.functions.StringFunctions;

import java.io.PrintWriter;
import java.util.Collection;

public class BareDumper {

    public enum Mode {
        DUMP_IF_UNSEEN(TreePrinter.Mode.PRINT_IF_UNSEEN),
        DUMP_EVERYTHING(TreePrinter.Mode.PRINT_EVERYTHING),
        DUMP_EVERYTHING_ENSURE_ROOTS_DUMP(TreePrinter.Mode.PRINT_EVERYTHING_ENSURE_ROOTS_DUMP);

        private final TreePrinter.Mode tpm;

        private Mode(TreePrinter.Mode treePrinterMode) {
            this.tpm = treePrinterMode;
        }
    }

    private BareDumper() {
    }

    public static int dump(String title, Collection<BareDependency> dependencies) {
        return dump(title, dependencies, false);
    }

    public static int dump(String title, Collection<BareDependency> dependencies, boolean full) {
        return dump(title, dependencies, full ? Mode.DUMP_EVERYTHING_ENSURE_ROOTS_DUMP : Mode.DUMP_EVERYTHING);
    }

    public static int dump(String title, Collection<BareDependency> dependencies, Mode mode) {
        if (!StringFunctions.isEmpty(title)) {
            System.out.println(title);
        }
        TreePrinter printer = new TreePrinter(new PrintWriter(System.out),
                mode.tpm, TreePrinter.Style.TECHIE);
        int numOfLines = printer.print(dependencies);
        // Trees above 1,000 lines also get their size echoed after the tree; the count excludes
        // the title and any == separator lines.
        if (numOfLines > 1_000) {
            System.out.println("Number of lines in this tree: " + numOfLines);
        }
        return numOfLines;
    }
}
