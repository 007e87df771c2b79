package com.belraro.common.functions;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.function.Function;

import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.FileSystemUtils;

/**
 * Various helpful file functions.
 */
public class FileFunctions {

    private static final Logger log = LoggerFactory.getLogger(FileFunctions.class);

    private FileFunctions() {
    }

    /**
     * Copies in 1 KiB chunks until end of stream; neither stream is closed or flushed here, so the
     * caller owns both.
     */
    public static void binaryCopy(InputStream in, OutputStream out) throws IOException {

        int len = 0;
        byte[] buffer = new byte[1024];
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
    }

    /**
     * Counts the number of lines in a file quickly.
     *
     * @param file the file to read.
     * @return The number of lines in the file.
     */
    public static int countLines(File file) throws IOException {
        int count = 0;
        // Decodes as UTF-8, so malformed bytes raise an IOException. A last line without a
        // trailing newline still counts, and an empty file gives 0.
        try (BufferedReader reader = Files.newBufferedReader(file.toPath())) {
            while (reader.readLine() != null)
                count++;
        }
        return count;
    }

    /**
     * Counts the number of occurences of a certain character in a
     * file.
     *
     * @param file  the file.
     * @param match the char to search
     * @return The number occurences found.
     */
    public static int countOccurenceOfCharacter(File file, char match) throws IOException {
        int count = 0;
        try (BufferedReader reader = Files.newBufferedReader(file.toPath())) {
            int c;
            // Counts UTF-16 chars after UTF-8 decoding, not raw bytes.
            while ((c = reader.read()) != -1)
                if (c == match)
                    count++;
        }
        return count;
    }

    /**
     * Creates the folder given if it doesn't already exist, raising an
     * IOException if it cannot be created or is not a directory.
     *
     * @param folder the folder to create
     * @return The folder given, if it passes the checks.
     * @throws IOException if it cannot be created or if it is not a directory
     */
    public static File mkdirs(File folder) throws IOException {
        if (folder == null) {
            return null;
        }

        // Existence is rechecked rather than trusting the mkdirs result, so a folder made
        // concurrently still passes.
        if (!folder.exists()) {
            folder.mkdirs();
            if (!folder.exists())
                throw new IOException("Cannot create folder " + folder);
        }

        if (!folder.isDirectory())
            throw new IOException("Expected folder, it was a file: " + folder);

        return folder;
    }

    /**
     * This implementation uses a fast algorithm to search for a certain
     * line in a file. Be aware that this requires a file where the
     * lines are ordered using a certain logic and that such logic needs
     * to be expessable using the lambda imposed.
     * 
     * Under those circumstances, a standard binary search algorithm is
     * used to find a line that satisfies the condition imposed by the lambda.
     * 
     * @param file  the file containing the lines
     * @param eval  a function that will be called with a line and is expected 
     *              to return a negative value if it is less than is being searched for,
     *              a positive value if its more and 0 if it is the right one
     * @return The line found or null.
     * @throws IOException if the file cannot be read
     */
    public static String findLineUsingBinarySearch(
            File file,
            Exceptional.Function<String, Integer, IOException> eval)
            throws IOException {

        String old = null;
        String found = null;

        // RandomAccessFile.readLine maps each byte to one char, so non-ASCII lines arrive as
        // Latin-1 text and eval must expect that. eval must never return null, which would fail on
        // unboxing.
        RandomAccessFile raf = new RandomAccessFile(file, "r");
        try {

            // search contents of the file (low <= current <= high)
            long low = 0, high = file.length();
            // Search the file between 'low' and 'high'
            String loLine = "", hiLine = "";
            // low and high are byte offsets into the file.
            for (int count=0; low < high; count++) {
                // the current seek point
                long middle = (low + high) / 2;

                // reset the seek point to the beginning of the line
                seekBackToLineStart(raf, middle);
                // middle now marks the start of the line about to be read, so low and high only
                // ever move to line starts.
                middle = raf.getFilePointer();

                // Reading from a line start gives a whole line. If it equals loLine or hiLine,
                // bisection has stopped moving; equal lines elsewhere trigger this too. The search
                // then turns linear from low, skipping low's own line and stopping at hiLine,
                // beyond which every line is too large.
                String line = raf.readLine();                   // read the current line
                if (log.isDebugEnabled()) log.debug("Line found: {}", line);

                // we reached the end of the file unfruitfully
                if (line == null)
                    return null;

                // we came back to an element that we already considered
                // this whole thing will never move again (we moved by 0)!!
                if (line.equals(loLine) || line.equals(hiLine)) {
                    // go back to the starting point so that we are aligned
                    // to the beginning of a line
                    seekForwardToLineStart(raf, low);
                    
                    // now just linearly search for the line we want
                    while ((line = raf.readLine()) != null) {
                        // its above the high end, we won't find the one we
                        // are looking for
                        if (line.equals(hiLine))
                            return null;
                        // we found it (reading in order, it is the first)
                        else if (eval.apply(line) == 0)
                            return line;
                    }
                    // did not find it
                    return null;
                }
                else {
                    // Seeing the same line as in the previous round also means no progress.
                    if (line == null || line.equals(old))
                        return null;

                    Integer res = eval.apply(line);
                    // low and high move to the start of the evaluated line, not past it, so the
                    // same line can come back; the repeat checks catch that.
                    if (res < 0) {                          // too small,
                        low = middle;                       // adjust low end
                        loLine = line;
                    }
                    else if (res > 0) {                     // too large
                        high = middle;                      // adjust high end
                        hiLine = line;
                    }
                    else {
                        found = line;                       // just right!
                        break;
                    }
                }
                old = line;

                // Stops endless looping when the file order does not match eval; the result is
                // then null.
                if (count > 1000) {
                    log.warn("More than 1000 iterations detected, stopping now! Something is wrong here, I was looking at file {}", file);
                    break;
                }
            }
            return found;
        } finally {
            // Closed on every path, including the returns inside the loop.
            raf.close();
        }
    }

    /**
     * Seeks back to the first character of the line we are in.
     *
     * @param raf The Java file.
     */
    private static long seekBackToLineStart(RandomAccessFile raf, long currentPosition)
            throws IOException {
        // Steps back byte by byte; on a '\n' the pointer is left just after it. With no newline
        // before, the pointer goes to 0. Returns the distance moved.
        long position = currentPosition;
        while (position >= 0) {
            raf.seek(position);
            char c = (char) raf.readByte();
            if (c == '\n')  // found the line
                break;
            position--;
        }
        if (position < 0)  // the first line is not taken into account
            raf.seek(0);
        return currentPosition - position;
    }

    /**
     * Seeks forward to the first character of the next line.
     *
     * @param raf The Java file.
     */
    private static long seekForwardToLineStart(RandomAccessFile raf, long currentPosition)
            throws IOException {
        // Steps forward to the next '\n' and leaves the pointer after it; reaching the end of the
        // file first makes readByte throw EOFException.
        long position = currentPosition;
        while (position >= 0) {
            raf.seek(position);
            char c = (char) raf.readByte();
            if (c == '\n')  // found the line
                break;
            position++;
        }
        return currentPosition - position;
    }

    /**
     * Makes up a (temporary) ffolder using the given prefix.
     *
     * @param prefix the prefix to the tmp folder.
     * @return The newly created (empty) folder.
     */
    public static File mktmp(String prefix) throws IOException {
        // The temp file only reserves a unique name; it is deleted and recreated as a directory.
        File file = File.createTempFile(prefix, ".tmp");
        file.delete();
        return mkdirs(file);
    }

    /**
     * Removes the files recursively, but only if it was a file created in the temporary
     * files folder.
     *
     * @param tmp the file or folder to remove
     * @return <code>true</code> if something was deleted
     */
    public static boolean rmtmp(File tmp) {
        // Plain string-prefix check against java.io.tmpdir; paths spelled another way, such as
        // relative ones, are refused and give false.
        if (tmp.toString().startsWith(System.getProperty("java.io.tmpdir"))) // very simple check
            return FileSystemUtils.deleteRecursively(tmp);
        return false;
    }

    public static void touch(File file, long timestamp) throws IOException {
        if (!file.exists())
            file.createNewFile();
        file.setLastModified(timestamp);
    }

    public static String removeExtension(String name) {
        // now remove the extension, if any
        int dotIndex = name.lastIndexOf(".");
        // dotIndex > 0 keeps names like ".bashrc" whole; "a.tar.gz" gives "a.tar".
        if (dotIndex > 0) {
            return name.substring(0, dotIndex);
        }
        return name;
    }

    public static URL newUrl(String url, URL defval) {
        // Null or malformed input gives defval; failures are logged only at debug level.
        if (url == null)
            return defval;
        try {
            return new URL(url);
        } catch (Exception ex) {
            log.debug("Unexpected", ex);
            return defval;
        }
    }

    public static Properties loadPropertiesFromFile(File file, boolean alertOnFailure) {
        InputStream stream = null;
        try {
            // A missing file leaves stream null, which loadPropertiesFromStream turns into empty
            // properties.
            stream = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            log.debug("File not found: {}", file);
        }
        return loadPropertiesFromStream(stream, file.getName(), alertOnFailure);
    }

    public static Properties loadPropertiesFromResource(String name, boolean alertOnFailure) {
        // The name is resolved from the classpath root and takes no leading slash.
        InputStream stream = FileFunctions.class.getClassLoader().getResourceAsStream(name);
        return loadPropertiesFromStream(stream, name, alertOnFailure);
    }

    public static Properties loadPropertiesFromStream(InputStream stream, String name, boolean alertOnFailure) {
        Properties info = new Properties();
        // try-with-resources skips close for a null resource and otherwise closes the caller's
        // stream. Properties.load(InputStream) reads ISO-8859-1. Always returns a non-null object,
        // possibly partly filled after a failure; alertOnFailure only raises log levels.
        try (InputStream input = stream) {
            if (input != null)
                info.load(input);
        } catch (Exception ex) {
            if (alertOnFailure)
                log.error("Unxpected!", ex);
            else
                log.debug("Unable to load from resource file " + name, ex);
        }

        if (info.size() == 0) {
            if (alertOnFailure)
                log.warn("Unable to load properties from file {}!", name);
        } else {
            log.debug("Properties from {}: {}", name, info);
        }
        return info;
    }

    public static void unzip(File zipFile, File outputFolder) throws IOException {
        // A jar: URI makes the zip filesystem provider open the archive; everything under its root
        // is extracted.
        URI zipUri = URI.create("jar:" + zipFile.toPath().toAbsolutePath().toUri());
        unzip(zipUri, outputFolder.toPath(), "/");
    }

    public static void unzip(URI zipFileUri, Path targetDir, String firstPath, String... restOfThePath) throws IOException {
        try (FileSystem zipFs = FileSystems.newFileSystem(zipFileUri, new HashMap<>())) {

        final Path pathInZip = zipFs.getPath(firstPath, restOfThePath);
        final Path baseDir = targetDir.toAbsolutePath().normalize();
        
        // Only files are visited, so empty directories in the archive are not recreated.
        // Files.copy without REPLACE_EXISTING fails if a target already exists.
        Files.walkFileTree(pathInZip, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path filePath, BasicFileAttributes attrs) throws IOException {

                // relativePathInZip belongs to the zip filesystem. Resolving it as a string avoids
                // mixing providers, which Path.resolve rejects with ProviderMismatchException.
                final Path relativePathInZip = pathInZip.relativize(filePath);
                final Path targetPath = baseDir.resolve(relativePathInZip.toString()).normalize();
                // Normalizing before the prefix check rejects entries such as "../x" that would
                // land outside baseDir, or on baseDir itself.
                if (!targetPath.startsWith(baseDir) || targetPath.equals(baseDir))
                    throw new IOException("Entry is outside of the target folder: " + filePath);
                // make sure we create them if they do not exist
                Files.createDirectories(targetPath.getParent());
                // now finally copy the file
                Files.copy(filePath, targetPath);
                return FileVisitResult.CONTINUE;
            }
        });
        }
    }

    public static String computeSHA1(File file) throws IOException {
        // A missing or unreadable file gives null rather than an exception.
        if (!file.exists() || !file.canRead())
            return null;

        MessageDigest sha1;
        try {
            // Every Java platform must provide SHA-1, so this catch is not expected to run.
            sha1 = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }

        try (InputStream input = new FileInputStream(file)) {

            byte[] buffer = new byte[2048];
            int len = input.read(buffer);

            while (len != -1) {
                sha1.update(buffer, 0, len);
                len = input.read(buffer);
            }

            // Yields 40 lowercase hex digits.
            return new String(Hex.encodeHex(sha1.digest()));
        }
    }

    public static File copyResourceToFile(String resourcePath, File destination) throws IOException {
        File res = destination;
        // A name without a leading '/' resolves inside this class's package. A missing resource
        // gives null and leaves destination untouched; an existing destination is replaced.
        try (InputStream in = FileFunctions.class.getResourceAsStream(resourcePath)) {
            if (in != null)
                Files.copy(in, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
            else {
                log.warn("Cannot open {}", resourcePath);
                res = null;
            }
        }
        return res;
    }

    /**
     * A missing file gives an immutable empty set. Lines starting with '#', such as the header
     * from storeItemsToFile, are skipped; blank lines still reach mapper. A line whose mapping
     * throws is skipped alone, and duplicates collapse.
     */
    public static <T> Set<T> loadItemsFromFile(File where, Function<String, T> mapper) throws IOException {
        if (!where.exists())
            return Collections.emptySet();

        Set<T> items = new HashSet<>();

        log.debug("Loading from file {}...", where);

        try (BufferedReader reader = Files.newBufferedReader(where.toPath())) {
            String line;
            while ((line = reader.readLine()) != null) {
                // commented
                if (line.startsWith("#"))
                    continue;
                // good we seem to have a line coming in
                try {
                    items.add(mapper.apply(line));
                } catch (Exception ex) {
                    log.warn("Skipping file {} - exception: {}", where, ex.getMessage());
                }
            }
        }

        log.debug("Loaded {} items from file {}", items.size(), where);

        return items;
    }

    public static <T> void storeItemsToFile(File where, Set<T> items, Function<T, String> mapper) throws IOException {
        log.debug("Storing {} items in file {}", items.size(), where);

        // Creates or truncates the file and writes items in set iteration order, one per line. A
        // mapped string containing a newline or starting with '#' will not load back as the same
        // item.
        try (BufferedWriter writer = Files.newBufferedWriter(where.toPath())) {
            // write out the header line
            writer.write("# Generated on ");
            writer.write(new Date().toString());
            writer.write("\n");
            // write the items linearly on a new line
            for (T item: items) {
                writer.write(mapper.apply(item));
                writer.write('\n');
            }
        }

        log.debug("Stored {} items in file {}", items.size(), where);
    }

    /**
     * This function assumes files are not ordered - if you have ordered data,
     * please use the binary version.
     * @param file the file
     * @param eval the evaluation function (see binary version)
     * @return the line found or null
     */
    public static String findLineUsingLinearSearch(File file, Exceptional.Function<String, Integer, IOException> eval) throws IOException {
        String line;

        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {

            // Decodes with the platform default charset, unlike countLines. Blank lines never
            // reach eval, and eval must not return null. Returns the first line eval scores 0, or
            // null at end of file.
            while ((line = reader.readLine()) != null) {
                // empty line, skip it and continute
                if (StringFunctions.isEmptyOrWhitespaces(line))
                    continue;
                // real line to work on, let's see if we match it
                Integer res = eval.apply(line);
                if (0 == res)
                    break;
            }

        }

        return line;
    }

    public static boolean isValidDirectory(File folder) {
        // Only the folder itself is tested for being a link; links in its parent path are
        // followed.
        return folder != null && folder.isDirectory() && ! Files.isSymbolicLink(folder.toPath());
    }
}
