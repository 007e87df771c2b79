package com.belraro.cli.autofix.versions.bundler;

import com.belraro.cli.autofix.Autofixer;
import com.belraro.cli.autofix.versions.VersionsFixer;
import com.belraro.common.concepts.bare.reports.BareStabilityAdvice;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Represents a local Bundler dependency file, held as a list of lines
 * that can be updated and saved back.
 */
abstract class BundlerDependencyFile {

    /**
     * Subclasses supply the line syntax through the prefix, separator and name/version formatters.
     */
    private File file;

    /**
     * Loads the lines of the given file.
     *
     * @param file
     */
    public BundlerDependencyFile(File file) throws IOException {
        this.file = file;
        // If reading fails, the error is only logged and fileLines stays null.
        loadFile(file);
    }

    /**
     * Takes ownership of the given array. copy() passes a fresh copy so edits do not leak between
     * instances.
     */
    protected BundlerDependencyFile(String[] fileLines, File file) {
        this.fileLines = fileLines;
        this.file = file;
    }

    public File file() {
        return this.file;
    }

    public abstract BundlerDependencyFile copy();

    private void loadFile(File file) throws IOException {
        List<String> lines = new ArrayList<String>();
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
            this.fileLines = lines.toArray(new String[lines.size()]);
        } catch (Exception any) {
            BundlerVersionFixer.log.error("Unable to parse file", any);
        }
    }

    protected String[] fileLines;

    /**
     * Extracts from the file lines the current version of the dependency of the advice.
     *
     * @param info
     * @return
     */
    protected abstract String extractVersion(BareStabilityAdvice info);

    /**
     * Updates the property of the input change. The new version is not extracted here.
     */
    void updateProperty(String currentVersion, VersionsFixer.Change change) {
        // Every line declaring the name is edited. For example, "gem 'rack', '2.0.1'" with
        // current 2.0.1 and target 2.0.8 becomes "gem 'rack', '2.0.8'". String.replace changes
        // every occurrence on the line.
        ArrayList<Integer> lineToChange = getLinesToChange(change);

        for (Integer index : lineToChange) {
            String newLine;
            if (currentVersion != null) {
                //the current  version has been found, we need to change it.
                newLine = fileLines[index].replace(currentVersion, change.newVersion);
            } else {
                //the current version is not found we have to add it at the end of the line.
                newLine = fileLines[index] + getSeparator() + createStringVersion(change.newVersion);
            }
            fileLines[index] = newLine;
        }

    }

    /**
     * @param change
     * @return
     */
    private ArrayList<Integer> getLinesToChange(VersionsFixer.Change change) {
        ArrayList<Integer> linesToChange = new ArrayList<Integer>();
        for (int i = 0; i < fileLines.length; i++) {
            String line = fileLines[i];
            //this line contains the change we want to apply in the line to change
            if (declaresName(line, change.name)) {
                (linesToChange).add(i);
            }
        }
        return linesToChange;
    }

    protected boolean declaresName(String line, String name) {
        String declared = (getPrefix() + createStringName(name)).trim().replace('"', '\'');
        String trimmed = line.trim().replace('"', '\'');
        if (!trimmed.startsWith(declared)) {
            return false;
        }
        String rest = trimmed.substring(declared.length());
        return rest.isEmpty() || !(Character.isLetterOrDigit(rest.charAt(0)) || rest.charAt(0) == '-' || rest.charAt(0) == '_');
    }

    public boolean isPropertyToChangePresent(VersionsFixer.Change change) {
        // True when at least one line declares the change's name.
        return getLinesToChange(change).size() != 0;
    }


    /**
     * For example, "gem 'rack', '2.0.8'". Without a target version only "gem 'rack'" is produced.
     */
    String createLine(VersionsFixer.Change change) {
        String line = getPrefix() + createStringName(change.name);

        if (change.newVersion != null) {
            line += getSeparator() + createStringVersion(change.newVersion);
        }
        return line;
    }

    /**
     * Save this file.
     *
     * @param change
     * @throws IOException
     */
    void save(VersionsFixer.Change change) throws IOException {
        // A single-change save always writes live and marks the change live.
        save(Collections.singletonList(change), Autofixer.Program.Fixing.livefiles);
    }

    /**
     * Save this file.
     */
    void save(List<VersionsFixer.Change> changes, Autofixer.Program.Fixing fixingMode) throws IOException {
        //Build the Gemfiletmp to change
        File gemfiletmp = File.createTempFile("belraro-Gemfile", "tmp");

        // Lines are written to a temporary file first. Only the fixfiles and livefiles modes then
        // move it over a real file.
        try (PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(gemfiletmp)))) {
            for (String line : fileLines) {
                writer.println(line);
            }
        }

        switch (fixingMode) {
            case fixfiles:
                File fixFile = Autofixer.asFixfile(file);
                Autofixer.moveFile(gemfiletmp, fixFile);
                BundlerVersionFixer.log.debug("{} changes were generated in the fix file {}", changes.size(), fixFile);
                break;
            case livefiles:
                Autofixer.moveFile(gemfiletmp, file);
                // Only this mode marks the changes live.
                changes.stream().forEach(c -> c.live());
                BundlerVersionFixer.log.debug("{} changes were applied live to file {}", changes.size(), file);
                break;
            case pullreqs:
                // no extra files are created
                BundlerVersionFixer.log.debug("{} changes were generated as PR manifest files", changes.size());
                break;
            case simulate:
                BundlerVersionFixer.log.debug("{} changes were NOT generated anywhere but they will be reported", changes.size());
                break;
        }

    }

    protected abstract String createStringName(String name);

    protected abstract String getPrefix();

    protected abstract String getSeparator();

    protected abstract String createStringVersion(String newVersion);

    protected abstract void addProperty(VersionsFixer.Change change);



}
