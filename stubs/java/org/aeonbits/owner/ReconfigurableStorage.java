/*
 * Stand-in for an interface missing from the owner library (org.aeonbits:owner): no owner release
 * provides ReconfigurableStorage. Only the members the project calls are declared.
 */
package org.aeonbits.owner;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.Set;

/**
 * The values handed to a Reconfigurable, read through typed accessors. Every accessor returns a
 * boxed value, which may be null.
 */
public interface ReconfigurableStorage {

    String getString();

    Boolean getBoolean();

    Integer getInteger();

    Long getLong();

    Double getDouble();

    File getFile();

    URI getURI();

    URL getURL();

    String[] getStringArray();

    <T> T[] getArray(Class<T> type);

    <T> Set<T> getSet(Class<T> type);

    <T> List<T> getList(Class<T> type);

}
