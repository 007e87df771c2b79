/*
 * Reads and edits Gemfile lines. The current version is taken from the first line that declares
 * the gem, by scanning its comma-separated tokens. New gems are appended as lines built from the
 * base class's prefix, quoted name, separator and quoted version.
 */
package com.belraro.cli.autofix.versions.bundler;

import com.belraro.cli.autofix.versions.VersionsFixer;
import com.belraro.common.concepts.bare.reports.BareStabilityAdvice;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Represents a local Gemfile, held as a list of lines.
 */
class BundlerDependencyGemfile extends BundlerDependencyFile {

    /**
     * Matches digits followed by at least one dot segment, such as "2.0.1" or "5.2.rc1"; a bare
     * "3" does not match.
     */
    protected static final Pattern VERSION_PATTERN = Pattern
            .compile("(\\d+(\\.[a-zA-Z0-9_-]+)+)");

    /**
     * Loads the lines of the given Gemfile.
     *
     * @param file
     */
    public BundlerDependencyGemfile(File file) throws IOException {
        super(file);
    }

    private BundlerDependencyGemfile(String[] fileLines, File file) {
        super(fileLines, file);
    }

    @Override
    public BundlerDependencyFile copy() {
        // The array is duplicated so edits to the copy leave this instance's lines unchanged; the
        // File is shared.
        String[] fileLines = Arrays.copyOf(this.fileLines, this.fileLines.length);
        return new BundlerDependencyGemfile(fileLines, this.file());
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
            if (declaresName(line, info.name)) {
                // For "gem 'rack', '~> 2.0.1'" the tokens are tried in order and the second yields
                // "2.0.1"; the first match on the first declaring line wins.
                StringTokenizer st = new StringTokenizer(line, ",");
                while (st.hasMoreElements()) {
                    String token = (String) st.nextElement();
                    Matcher m = VERSION_PATTERN.matcher(token);
                    if (m.find()) {
                        return m.group(1);
                    }
                }
            }
        }
        // Null means no declaring line carries a version, so updateProperty appends one instead of
        // replacing.
        return null;
    }


    @Override
    protected void addProperty(VersionsFixer.Change change) {
        // For example, rack at 2.0.8 gives "gem 'rack', '2.0.8'"; with no new version, only "gem
        // 'rack'".
        String line = super.createLine(change);

        List<String> newGemFile = new ArrayList<String>();
        newGemFile.addAll(Arrays.asList(fileLines));
        newGemFile.add(line);

        // The new declaration is added after every existing line.
        this.fileLines = newGemFile.toArray(new String[newGemFile.size()]);
    }

    @Override
    protected String createStringVersion(String newVersion) {
        return "'" + newVersion + "'";
    }


    @Override
    protected String getSeparator() {
        return ", ";
    }

    @Override
    protected String getPrefix() {
        return "gem ";
    }


    @Override
    protected String createStringName(String name) {
        return "'" + name + "'";
    }

}
