package com.belraro.metadata.base;

import java.io.IOException;
import java.io.InputStream;

/**
 * Allows to feed input streams from different sources
 *
 */
public interface FileSource{
    /**
     * Returns the input stream
     * 
     * @return the input stream
     * @throws IOException
     */
    InputStream getInputStream() throws IOException;    
    
    /**
     * Returns the stringified source
     */
    public String toString();    
}
