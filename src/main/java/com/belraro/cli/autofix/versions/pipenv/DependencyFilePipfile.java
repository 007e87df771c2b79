/*
 * Handles a Pipfile as an array of text lines. load reads the lines once. updateDependency checks
 * that a line keyed by the package exists and reads its current version; if the change applies, it
 * rewrites those lines in the array with a pinned version. Nothing touches the disk until save,
 * whose writer receives the same array.
 */
package com.belraro.cli.autofix.versions.pipenv;

import com.belraro.cli.Configuration;
import com.belraro.cli.autofix.versions.VersionsFixer.Change;
import com.belraro.cli.autofix.versions.VersionsFixer.ChangeMaker;
import com.belraro.common.concepts.Language;
import com.belraro.common.concepts.bare.reports.BareStabilityAdvice;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

class DependencyFilePipfile extends DependencyFile {

    /**
     * Filled by load; it stays unchanged if reading fails, which on the first load leaves it null.
     */
    protected String[] fileLines;
    protected boolean needsChange;

    public DependencyFilePipfile(Configuration config, File file) throws FileNotFoundException, IOException {
        super(config, file);
    }

    @Override
    protected void load() {
        List<String> lines = new ArrayList<String>();
        try (BufferedReader reader = new BufferedReader(new FileReader(this.file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
            fileLines = lines.toArray(new String[lines.size()]);
        } catch (Exception any) {
            PipenvVersionFixer.log.error("Unable to parse file", any);
        }
    }

    @Override
    protected Change updateDependency(BareStabilityAdvice info, ChangeMaker changeMaker, boolean override) {
        Change change = changeMaker.create(info, file, Language.python);
        // Returns null when the package has no line of its own, when the change does not apply to
        // the current version, or when updating throws; otherwise it returns the change with count
        // 1.
        if (isPropertyToChangePresent(change)) {
            // The version is null when the line holds no dotted number, such as "*"; isApplicable
            // decides what that means.
            String currentVersion = extractVersion(info.name);
            try {
                if (change.isApplicable(currentVersion)) {
                    updateProperty(change);
                    change.withCount(1);
                } else {
                    change = null;
                }
            } catch (Exception any) {
                change = null;
                PipenvVersionFixer.log.error("Unable update property in Pipfile ", any);
            }
            return change;
        } else {
            return null;
        }
    }

    private boolean isPropertyToChangePresent(Change change) {
        List<String> linesToChange = Arrays.asList(fileLines).stream().filter(l -> isEntryOf(l, change.name))
                .collect(Collectors.toList());
        return !linesToChange.isEmpty();
    }

    private void updateProperty(Change change) throws IOException {
        // The pinned form is e.g. requests = "==2.31.0". The whole line is replaced, so any other
        // text on it is not carried over.
        String newLine = change.name + " = " + "\"" + "==" + change.newVersion + "\"";
        ArrayList<Integer> lineToChange = getLinesToChange(change);
        for (Integer index : lineToChange) {
            String currentVersion = extractVersion(change.name);
            // Lines are replaced only when some line of the package yields a readable version, so
            // a package written only as "*" stays as it is.
            if (currentVersion != null) {
                fileLines[index] = newLine;
            }
        }
    }

    /**
     * Returns the first version found in the first line of the package that has one,
     * splitting that line on commas. Three-part versions are tried before two-part ones so "1.2.3"
     * is not cut to "1.2". Example: django = ">=2.2, <3.0" gives "2.2". Returns null when nothing
     * matches.
     */
    private String extractVersion(String propertyName) {
        Matcher m;
        for (int i = 0; i < fileLines.length; i++) {
            String line = fileLines[i];
            if (isEntryOf(line, propertyName)) {
                StringTokenizer st = new StringTokenizer(line, ",");
                while (st.hasMoreElements()) {
                    String stringa = (String) st.nextElement();

                    m = getMatcher(stringa, "\\d+\\.\\d+\\.\\d+");
                    if (m.find()) {
                        return m.group().replace("'", "");
                    }
                    m = getMatcher(stringa, "\\d+\\.\\d+");
                    if (m.find()) {
                        return m.group().replace("'", "");
                    }

                }

            }
        }
        return null;
    }

    /**
     * Collects the index of each line keyed by the name; there are several indexes when the name
     * appears in more than one section, such as packages and dev-packages.
     */
    private ArrayList<Integer> getLinesToChange(Change change) {
        ArrayList<Integer> linesToChange = new ArrayList<Integer>();
        for (int i = 0; i < fileLines.length; i++) {
            String line = fileLines[i];
            if (isEntryOf(line, change.name)) {
                linesToChange.add(i);
            }
        }
        return linesToChange;
    }

    /**
     * True for the package's own line, the one whose key is the name: requests = "==2.25.0" is
     * the line of requests, not of requests-toolbelt.
     */
    static boolean isEntryOf(String line, String name) {
        // Splits at the first "=" only, so the key is the trimmed text before it; e.g. requests =
        // {version = "==2.0"} has the key requests.
        return line.split("=", 2)[0].trim().equals(name);
    }

    @Override
    protected VersionWriterForPipenv getWriter() {
        // The writer gets the array itself, so the edits made by updateProperty are the ones it
        // writes.
        return new VersionWriterForPipenv(file, fileLines);
    }

    private Matcher getMatcher(String stringa, String pattern) {
        // The pattern is compiled again on each call.
        Pattern VERSION_PATTERN = Pattern.compile(pattern);
        return VERSION_PATTERN.matcher(stringa);
    }

}
