/*
 * Formats a collection's size for log messages, giving "null" instead of throwing on a null
 * collection.
 */
package com.belraro.common.logging;

import java.util.Collection;

public class SafeLogging {

    private SafeLogging() {
        
    }

    public static <T> String sizeof(Collection<T> data) {
        return data==null ? "null" : Integer.toString(data.size());
    }

}
