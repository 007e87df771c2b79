/*
 * Callback that takes one line of text together with a type label.
 */
package com.belraro.common.system;

public interface LineGobbler {
    
    void process(String type, String line);
    

}
