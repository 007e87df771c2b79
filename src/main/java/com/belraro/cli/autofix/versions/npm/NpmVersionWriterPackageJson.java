/*
 * Applies npm version changes to a package.json by plain text substitution, line by line, so the
 * file keeps its layout.
 */
package com.belraro.cli.autofix.versions.npm;

import com.google.gson.JsonObject;
import com.belraro.cli.autofix.versions.VersionsFixer.Change;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.regex.Pattern;

public class NpmVersionWriterPackageJson extends NpmVersionWriter {

    public NpmVersionWriterPackageJson(File file, JsonObject contents) {
        super(file, contents);
    }

    @Override
    protected int write(List<Change> changes, PrintWriter writer, BufferedReader reader) throws IOException {
        int changeApplied = 0;
        String line;
        while ((line = reader.readLine()) != null) {
            for (Change change : changes) {
                if (line.contains(change.name)) {
                    line = line.replaceAll(Pattern.quote(change.version), change.newVersion);
                    
                    changeApplied++;
                    change.incrementTotal();
                }
            }
            writer.println(line);
        }
        return changeApplied;
    }

    @Override
    public String tmpFilename() {
        return "belraro-package.json";
    }
}
