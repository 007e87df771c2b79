package com.belraro.servers.dependency.r;

import com.belraro.common.functions.StringFunctions;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Line-based reading of the Package, Version and Imports fields of a DESCRIPTION file.
 */
public class RDescriptionFileParser {

    private static final Logger logger = LoggerFactory.getLogger(RDescriptionFileParser.class);

    private static final String PROJECT_NAME_LINE_TOKEN = "Package:";
    private static final String PROJECT_VERSION_LINE_TOKEN = "Version:";
    private static final String IMPORTS_LINE_TOKEN = "Imports:";
    
    private static final Pattern SPACES_PATTERN =  Pattern.compile("^(\\s*)");

    private RConfig config;

    public RDescriptionFileParser(RConfig config) {
        this.config = config;
    }

    /**
     * Parses the 'DESCRIPTION' project file and returns its content.
     * @param folder base directory in which the DESCRIPTION file should be found
     * @return a non-null instance of {@link RDescriptionFile} which
     * will be {@linkplain RDescriptionFile#isEmpty() empty} in case of file not found
     * or unable to parse it
     */
    public RDescriptionFile parse(File folder) {
        if (supports(folder)) {
            logger.debug("Detected supported {} file in {}, attempting to parse it...",config.rDescriptionFile(), folder);
            RDescriptionFile descr = doParse(folder);
            logger.debug("Data parsed: {}",descr);
            return descr;
        } else {
            RDescriptionFile empty = RDescriptionFile.empty();
            logger.debug("No {} file found, returning {}",config.rDescriptionFile(), empty);
            return empty;
        }
    }
    
    
    
    private RDescriptionFile doParse(File folder) {
        String name = null;
        String version = null;
        Map<String,String> imports = new HashMap<>();
        File rDescriptionFile = new File(folder, config.rDescriptionFile());
        try (BufferedReader reader = new BufferedReader(new FileReader(rDescriptionFile))) {
            boolean importParseOn = false; // whether or not we should be looking at related entries
            // An empty file gives a null first line. The do-while still runs once, which is why
            // every check tests line for null; importParseOn is false then, so parseImport never
            // sees null.
            String line = reader.readLine();
            // An Imports block ends at the first line back at the indentation of the file's first
            // line. Example: "Imports:" at column 0, then "    dplyr (>= 1.0),", then "License:
            // MIT" at column 0 closes the block.
            String originalIndentation = getIndentation(line);
            do {
                // check if the file has still some indentation to it, otherwise give up
                // the check on the import tag
                String currentIndentation = getIndentation(line);
                if (importParseOn && originalIndentation.equals(currentIndentation)) {
                    importParseOn = false;
                }

                // Only the first Package and Version lines are kept.
                if (line!=null && name == null && line.trim().startsWith(PROJECT_NAME_LINE_TOKEN)) {
                    name = line.replace(PROJECT_NAME_LINE_TOKEN, "").trim();
                }
                
                if (line!=null && version == null && line.trim().startsWith(PROJECT_VERSION_LINE_TOKEN)) {
                    version = line.replace(PROJECT_VERSION_LINE_TOKEN, "").trim();
                }
                
                // Only continuation lines are read as imports; anything written after "Imports:"
                // on the same line is not recorded.
                if (line!=null && line.trim().startsWith(IMPORTS_LINE_TOKEN)) {
                    importParseOn = true;
                } else {
                    if (importParseOn) {
                        parseImport(line.trim(), imports);
                    }
                }
            } while ((line=reader.readLine())!=null);
        } catch (IOException e) {
            // this would be really unexpected, after all, if this file has been detected to be existing
            logger.debug("Unexpected: unable to parse project details from DESCRIPTION file in {}", folder,e);
            return RDescriptionFile.empty();
        }
        
        // A file yielding no name, version or import counts as empty, so callers treat it like a
        // missing file.
        if (name == null && version == null && imports.isEmpty()) {
            return RDescriptionFile.empty();
        }
        
        // A blank or missing name becomes "Project". The version may stay null.
        name = StringFunctions.isEmptyOrWhitespaces(name)?"Project":name;
        return new RDescriptionFile(rDescriptionFile, name, version, imports);
    }
    
    
    /**
     * Example: "dplyr (>= 1.0)," is split at commas; the entry "dplyr (>= 1.0)" splits into "dplyr",
     * "(>=" and "1.0)". The remainder "(>= 1.0)" is then stored as version under name "dplyr".
     */
    private void parseImport(String line, Map<String, String> imports) {
        // the format I should be supporting is
        //newdep
        //newdep version
        //newdep version,
       
        
        for (String entry : line.split(",")) {
            entry = entry.trim();
            String[] tokens = entry.split("\\s+");
            if (tokens.length>1) {
                String version = entry.replace(tokens[0], "").trim();
                putImport(tokens[0], version, imports);
            } else if (tokens.length==1) {
                putImport(entry, "", imports);
            }
        }
    }
    
    private void putImport(String name, String version, Map<String, String> imports) {
        name = name.trim().replace(",", "");
        version = version.trim().replace(",", "");
        // Blank lines and lone commas produce an empty name and version and are skipped. A
        // repeated name keeps the last version seen.
        if ((name + version).isEmpty()==false) {
            imports.put(name, version);
        }
    }

    /**
     * Returns the leading whitespace, or "" for a null line.
     */
    private String getIndentation(String line) {
        String spaces = "";
        if (line == null) {
            return spaces;
        }
        Matcher matcher = SPACES_PATTERN.matcher(line);
        if (matcher.find()) {
            spaces = matcher.group(1);
        }
        return spaces;
    }


    public boolean supports(File dir) {
        return rdescriptionFile(dir).exists();
    }
    
    private File rdescriptionFile(File dir) {
        return new File(dir,config.rDescriptionFile());
    }
}
