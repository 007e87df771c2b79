/*
 * Describes a readable resource through an existence check, an input stream and a URL; UNEXISTENT
 * is a file source whose relative name is a random number.
 */
package com.belraro.common.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public interface Source {

    Source UNEXISTENT = new FileSource(new File("" + Math.random()));

    boolean exists() throws IOException;

    InputStream openInputStream() throws IOException;

    URL url() throws MalformedURLException;

}
