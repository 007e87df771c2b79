/*
 * Writes a dependency report as a tree, choosing the output from the target file's lowercased
 * name. "console" prints to standard output, a ".txt" name gets the tree printed as text, a
 * ".json" name gets the whole report serialized as pretty JSON, and any other name only prints a
 * not-supported notice. A null target, or one named "none", does nothing.
 */
package com.belraro.cli.reports.tree;

import com.belraro.cli.io.Tty;
import com.belraro.common.concepts.bare.reports.BareDependencyReport;
import com.belraro.common.concepts.bare.tools.TreePrinter;
import com.belraro.common.functions.GsonFunctions;

import java.io.File;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.file.Files;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TreeReportGenerator {

	private static final Logger log = LoggerFactory.getLogger(TreeReportGenerator.class);

	private final File where;

	private BareDependencyReport dependencyReport;

	public TreeReportGenerator(File where, BareDependencyReport dependencyReport) {
		this.where = where;
		this.dependencyReport = dependencyReport;
	}

	public void generate() {
		// Lowercasing makes the suffix checks case-insensitive, so "Report.TXT" still takes the
		// text branch.
		String name = where == null ? "none" : where.getName().toLowerCase();
		if (name.equals("none")) {
			// ignore request
			return;
		}

		log.debug("Report tree requested: {}", name);
		try {
			if (name.equals("console")) {
				TreePrinter tp = newTreePrinter(new PrintWriter(System.out));
				tp.print(dependencyReport.dependenciesByLaguage);

			} else if (name.endsWith(".txt")) {
				try (PrintWriter pw = new PrintWriter(Files.newBufferedWriter(where.toPath()))) {
					newTreePrinter(pw).print(dependencyReport.dependenciesByLaguage);
				}
				Tty.println("Tree report (text) generated at '", where, "'");

			} else if (name.endsWith(".json")) {
				try (Writer writer = Files.newBufferedWriter(where.toPath())) {
					GsonFunctions.prettyGson.toJson(dependencyReport, writer);
				}
				Tty.println("Tree report (JSON) generated at '", where, "'");

			} else {
				Tty.println("Cannot generate tree report at '", where, "' because the format is not supported.");
			}
		} catch (Exception any) {
			// Any failure while writing, such as an unwritable path, is logged and reported on the
			// terminal rather than thrown to the caller.
			log.warn("Unexpected", any);
			Tty.println("Unable to generate tree report at '", where, "'");
		}
	}

	private TreePrinter newTreePrinter(PrintWriter pw) {
		return new TreePrinter(pw, TreePrinter.Mode.PRINT_EVERYTHING_ENSURE_ROOTS_DUMP, TreePrinter.Style.FRIENDLY);
	}

}
