/*
 * Adapts a local File to the Source interface, so code can check for existence, open a stream and
 * get a URL without knowing where the data lives. All operations delegate to java.io.File and
 * FileInputStream.
 */
package com.belraro.common.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * A Source on the local file system.
 */
public class FileSource implements Source {

    public final File file;

    public FileSource(File file) {
        this.file = file;
    }

    public File file() {
        return file;
    }

    @Override
    public boolean exists() throws IOException {
        // File.exists never throws IOException; the throws clause comes from the interface.
        return file.exists();
    }

    /**
     * A missing file throws FileNotFoundException, as the remote sources do on a 404.
     */
    @Override
    public InputStream openInputStream() throws IOException {
        // The caller owns the returned stream and must close it.
        return new FileInputStream(file);
    }

    @Override
    public URL url() throws MalformedURLException {
        // toURI resolves the path to an absolute file: URI, and adds a trailing slash when the
        // path is an existing directory.
        return file.toURI().toURL();
    }

    @Override
    public String toString() {
        return file.toString();
    }

}
