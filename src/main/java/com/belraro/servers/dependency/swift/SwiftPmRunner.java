/*
 * Drives the swift binary through Shell: getVersion parses the output of "swift package
 * --version", and writeDependencyTree uses it to pick the 4.x command, whose JSON arrives on
 * standard output and is copied to a file, or the 5.x command, which writes the file itself. Any
 * version outside 4.x falls through to the 5.x command. Exit code 0 is success; otherwise the
 * captured standard error becomes the failure message.
 */
package com.belraro.servers.dependency.swift;

import com.belraro.common.concepts.Language;
import com.belraro.common.concepts.bare.BareResult;
import com.belraro.common.concepts.utils.VersionNumberComparator;
import com.belraro.common.functions.StringFunctions;
import com.belraro.common.system.OS;
import com.belraro.common.system.Shell;
import com.belraro.servers.dependency.BuildTool;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SwiftPmRunner implements BuildTool {


    private static final Logger log = LoggerFactory.getLogger(SwiftPmRunner.class);
    private final Shell sh;
    private final SwiftPmConfig config;

    /**
     * Null until probed, FALSE after a probe found no version, TRUE after one did.
     */
    private Boolean installed;

    public SwiftPmRunner(SwiftPmConfig config, Shell sh) {
        this.sh = sh;
        this.config = config;
    }
    
    /**
     * The child process receives the current environment variables.
     */
    private Shell.Options defaultOptions() {
        return new Shell.Options().withEnvironmentVariables(OS.get().getenv());    	
    }
    
    /**
     * Return the last token printed by "swift package --version", or null when
     * Swift PM is not available
     */
    @Override
    public String getVersion() {
        // Only a negative probe is cached; every other call re-runs the binary.
        if (installed == Boolean.FALSE) {
            return null;
        }

        // One-element array so the output lambda can write the value back.
        String[] version = new String[1];
        Shell.Options outputParser;
        outputParser = defaultOptions().withOutputGobbler((type, line) -> {
        	// Takes the last space-separated token, e.g. "Swift Package Manager - Swift 5.7.1"
        	// gives "5.7.1"; each qualifying line overwrites the last, so the final one wins.
        	String[] parts = line.split(" ");
            log.debug("{}", Arrays.asList(parts));
            if(parts.length > 1) {
                version[0] = parts[parts.length - 1].trim();
                log.debug("version@{}", version[0]);
            }else {
                log.warn("could not determine version");
            }
        });

        try {
            sh.exec(new String[]{config.swiftBinary(), "package", "--version"}, outputParser)
              .waitFor();
        } catch (IOException e) {
            // A launch failure leaves the version empty, which marks Swift PM as not installed
            // below.
            log.warn("could not execute swiftPM {}", e);
        }

        String maybeVersion = version[0];
        if (StringFunctions.isEmptyOrWhitespaces(maybeVersion)) {
            maybeVersion = null;
            installed = Boolean.FALSE;
        } else {
            installed = Boolean.TRUE;
        }

        return maybeVersion;
    }

    /**
     * Execute the appropriate show-dependencies command depending on the major
     * version of SwiftPM
     * @param workingDirectory of the command
     * @param outputFile file where the dependency tree is written
     */
    public BareResult writeDependencyTree(File workingDirectory, File outputFile) {
    	// Each version check calls getVersion, which re-runs the binary unless a failed probe is
    	// cached.
    	if(isMajorVersionFour()) {
    		return writeDependencyTreeWithLegacyCommand(workingDirectory, outputFile);
    	}else {
    		// Anything not 4.x, including 6.x or an undetected version, gets the 5.x command after
    		// a warning.
    		if(!isMajorVersionFive()) {
    			log.warn("{} is an unrecognised version for swiftPM, may be unable to get dependency tree", getVersion());
    		}
    		return writeDependencyTreeWithV5Command(workingDirectory, outputFile);
    	}
    }
    
    /**
     * Deal with Swift PM v5.x, which writes the tree straight to the output path
     * @param workingDirectory of the command
     * @param output file where the dependency tree is written
     */
    private BareResult writeDependencyTreeWithV5Command(File workingDirectory, File output) {
    	log.info("using V5 command");	
    	
    	try {	    	
	    	Shell.ToStringGobbler errorGobbler = new Shell.ToStringGobbler();		
	    	Shell.Options options = defaultOptions()
	    			.onDirectory(workingDirectory)
	    			.withErrorGobbler(errorGobbler);
	    	// Swift PM writes the JSON itself to the given output path.
	    	int res = sh.exec(new String[] {config.swiftBinary(), "package", "show-dependencies", "--format", "json", "--output-path", output.getPath()}, options).waitFor();
	    	return composeResult(res, errorGobbler);	    
    	}catch(IOException e) {
        	return computeResultOnException(e);
    	}
    }
    
    /**
     * Deal with Swift PM v4.x, capturing the JSON from the standard output
     * @param workingDirectory of the command
     * @param output file where the dependency tree is written
     */
    private BareResult writeDependencyTreeWithLegacyCommand(File workingDirectory, File output) {
    	log.info("using V4 command");	
    	// try-with-resources closes the file gobbler before the method returns, so the file is
    	// complete before the caller parses it.
    	try(SmartToFileGobbler jsonGobbler = new SmartToFileGobbler(output)) {	    	
	    	Shell.ToStringGobbler errorGobbler = new Shell.ToStringGobbler();	
	    	Shell.Options options = defaultOptions()
	    			.onDirectory(workingDirectory)
	    			.withOutputGobbler(jsonGobbler)
	    			.withErrorGobbler(errorGobbler);
	    	// The JSON is printed on standard output; any preamble before it is dropped by
	    	// SmartToFileGobbler.
	    	int res = sh.exec(new String[] {config.swiftBinary(), "package", "show-dependencies", "--format", "json"}, options).waitFor();
	    	return composeResult(res, errorGobbler);	    
    	}catch(IOException e) {
        	return computeResultOnException(e);
    	}
    }

    private BareResult computeResultOnException(Exception e) {
		log.warn("Unable to to create json dependency tree", e);
    	return BareResult.asFailure("Unable to to create json dependency tree: " + e.getMessage());
	}

	/**
	 * Exit code alone decides success; standard error is only used as the failure message.
	 */
	private BareResult composeResult(int exitcode, Shell.ToStringGobbler errorGobbler) {
    	if(exitcode == 0) {
    		return BareResult.asSuccess();
    	}
    	return BareResult.asFailure(errorGobbler.contents());
    }

    /**
     * Half-open range [4.0.0, 5.0.0): e.g. "4.2.1" is true and "5.0.0" is false.
     */
    public boolean isMajorVersionFour() {
        VersionNumberComparator comparator = new VersionNumberComparator();
        boolean isGreaterThanOrEqualToFour = comparator.compare(getVersion(), "4.0.0") >= 0;
        boolean isLessThanFive = comparator.compare(getVersion(), "5.0.0") < 0;
        return isGreaterThanOrEqualToFour && isLessThanFive;
    }
    
    /**
     * Half-open range [5.0.0, 6.0.0), checked the same way as isMajorVersionFour.
     */
    public boolean isMajorVersionFive() {
        VersionNumberComparator comparator = new VersionNumberComparator();
        boolean isGreaterThanOrEqualToFive = comparator.compare(getVersion(), "5.0.0") >= 0;
        boolean isLessThanSix = comparator.compare(getVersion(), "6.0.0") < 0;
        return isGreaterThanOrEqualToFive && isLessThanSix;
    }

    @Override
    public String getName() {
        return "Apple Swift Package Manager";
    }

    @Override
    public Language getLanguage() {
        return Language.swift;
    }
    
	/*
	 * Writes to file only from the first line starting with '{', skipping any preamble
	 */
	public static class SmartToFileGobbler extends Shell.ToFileGobbler {

		/**
		 * Latches true at the first line starting with '{' and never resets, so every later line
		 * is written, including blank ones.
		 */
		private volatile boolean gobbling = false;

		public SmartToFileGobbler(File dest) throws IOException {
			super(dest);
		}

		@Override
		public void process(String type, String line) {
			// Lines before the opening brace, such as fetch or progress messages, are discarded;
			// the brace line itself is written.
			if (!gobbling && line.length() > 0 && line.charAt(0) == '{') {
				gobbling = true;
			}
			if (gobbling) {
				super.process(type, line);
			}
		}
	}
}
