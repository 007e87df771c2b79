/*
 * Defines what every dependency manifest provides (its file, its parsed dependencies and whether
 * parsing succeeded) and adds shared helpers built only on those members. findDependency searches
 * getDependencies() by exact name and version. getTextRange turns a dependency's line numbers into
 * a text range, reading the file through readLine to find where the last line ends.
 * createFileSource wraps a File as a FileSource, which is how the manifest classes hand their file
 * to a parser.
 */
package com.belraro.metadata.manifests;

import com.belraro.metadata.base.FileSource;
import com.belraro.metadata.base.TextPointer;
import com.belraro.metadata.base.TextRange;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper for a file that contains software dependency metadata. This could be
 * a manifest file (such as <code>package.json</code>) for a particular
 * programming language or it could be an installation file (such as an RPM .spec
 * file)
 *
 */
public interface ManifestFile {
    Logger LOGGER = LoggerFactory.getLogger(ManifestFile.class);

    List<DependencyLocation> getDependencies();

    File getFile();

    boolean isValid();

    default DependencyLocation findDependency(String name, String version) {
        // Both arguments must be non-null, since equals is called on them. A dependency whose name
        // or version is null is compared as the string "null", so it matches only when "null" is
        // passed. Returns the first match in list order, or null when nothing matches.
        return getDependencies().stream().filter(dep -> name.equals(asNpeSafeString(dep.getName())) && version.equals(asNpeSafeString(dep.getVersion()))).findFirst().orElse(null);
    }

    default TextRange getTextRange(DependencyLocation dependency) {
        TextRange range;
        try {
            int endLineNum = dependency.getEndLineNum();
            range = new TextRange(new TextPointer(dependency.getStartLineNum(), 0), new TextPointer(endLineNum, readLine(getFile(), endLineNum).length()));
        } catch (IOException e) {
            LOGGER.debug("Unable to read file {} to get accurate text range, falling back to less accurate range", getFile());
            range = new TextRange(new TextPointer(dependency.getStartLineNum(), 0), new TextPointer(dependency.getEndLineNum(), 0));
        }
        return range;
    }

    /**
     * Line numbers are 1-based, because lineRead is incremented before it is compared. Reading
     * stops once the wanted line has been read. A lineNumber of zero or less fails the loop test
     * at once and returns "".
     */
    static String readLine(File file, int lineNumber) throws IOException {
        String theLine = "";
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            int lineRead = 0;
            String line;
            while (((line = reader.readLine()) != null) && (lineRead < lineNumber)) {
                if (++lineRead == lineNumber) {
                    theLine = line;
                }
            }
        }
        return theLine;
    }

    /**
     * Each getInputStream call opens a new FileInputStream, which the caller must close. toString
     * gives the file path, which parsers put into their log and error messages.
     */
    static FileSource createFileSource(File file) {
        return new FileSource() {
            @Override
            public InputStream getInputStream() throws IOException {
                return new FileInputStream(file);
            }

            @Override
            public String toString() {
                return file.toString();
            }
        };
    }

    static String asNpeSafeString(String aString) {
        if (aString == null) {
            return "null"; //$NON-NLS-1$
        }
        return aString;
    }

}
