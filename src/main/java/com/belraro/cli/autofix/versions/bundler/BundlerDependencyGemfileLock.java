package com.belraro.cli.autofix.versions.bundler;

import com.belraro.cli.autofix.versions.VersionsFixer;
import com.belraro.common.concepts.bare.reports.BareStabilityAdvice;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Represents a local Gemfile.lock, held as a list of lines.
 */
class BundlerDependencyGemfileLock extends BundlerDependencyFile {
    
    /**
     * Matches only a version directly inside parentheses. For example, "    rack (2.0.1)" yields
     * "2.0.1", while a constraint such as "(>= 1.0)" does not match.
     */
    protected static final Pattern VERSION_PATTERN = Pattern
            .compile("\\((\\d+(\\.[a-zA-Z0-9_-]+)+)\\)");

    /**
     * Loads the lines of the given Gemfile.lock.
     *
     * @param file
     */
    public BundlerDependencyGemfileLock(File file) throws IOException {
        super(file);
    }

	private BundlerDependencyGemfileLock(String[] fileLines, File file) {
		super(fileLines, file);
	}
	
	@Override
	public BundlerDependencyFile copy() {
        String[] fileLines = Arrays.copyOf(this.fileLines, this.fileLines.length);
        return new BundlerDependencyGemfileLock(fileLines, this.file());
    }

    /**
     * Extracts from the file lines the current version of the dependency of the advice.
     *
     * @param info
     * @return
     */
    @Override
    protected String extractVersion(BareStabilityAdvice info) {
        for (int i = 0; i < fileLines.length; i++) {
            String line = fileLines[i];
            // The first entry for the name with a parenthesised version wins.
            if (declaresName(line, info.name)) {
                Matcher m = VERSION_PATTERN.matcher(line);
                if (m.find()) {
                    return m.group(1);
                }
            }
        }
        return null;
    }

    @Override
    protected void addProperty(VersionsFixer.Change change) {
        // The new line goes directly after the "specs:" line of the GEM section. Resetting find limits it
        // to one insertion per such line.
        String newLine = super.createLine(change);

        List<String> newGemFile = new ArrayList<String>();
        boolean find = false;
        boolean inGem = false;
        for (int i = 0; i < fileLines.length; i++) {
            newGemFile.add(fileLines[i]);
            if (!fileLines[i].isEmpty() && !fileLines[i].startsWith(" ")) {
                inGem = fileLines[i].trim().equals("GEM");
            }
            if (inGem && fileLines[i].trim().equals("specs:")) {
                find = true;
            }
            if (find) {
                newGemFile.add(newLine);
                find = false;

            }
        }
        this.fileLines = newGemFile.toArray(new String[newGemFile.size()]);
    }

    @Override
    protected String createStringVersion(String newVersion) {
        // Gives the lock-file form, for example "rack (2.0.8)" once combined with the separator.
        return "(" + newVersion + ")";
    }

    @Override
    protected String getPrefix() {
        // Four spaces of indentation place the entry inside a specs section.
        return "    ";
    }

    @Override
    protected String getSeparator() {
        return " ";
    }

    @Override
    protected String createStringName(String name) {
        return name;
    }
    
}
