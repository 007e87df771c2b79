/*
 * Builds the dependency tree of a Ruby project folder. If no readable Gemfile.lock exists, bundler
 * is run first to create one. The lockfile is then read line by line by a small state machine that
 * sends the indented lines under GEM specs: to a RubyDependencyParser and uses the line after
 * BUNDLED WITH to pin the bundler version. The resulting tree is kept for getDependencies, and the
 * reporter gets a progress message after each run. The parser is created once per instance and
 * never reset, so every run on the same instance adds to the same tree.
 */
package com.belraro.servers.dependency.ruby;

import com.belraro.common.concepts.Language;
import com.belraro.common.concepts.Result;
import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.concepts.bare.BareResult;
import com.belraro.common.functions.StringFunctions;
import com.belraro.servers.dependency.AbstractDependencyGenerator;
import com.belraro.servers.dependency.BuildTool;
import com.belraro.servers.dependency.Reporter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@NotThreadSafe
@Scope("prototype")
public class RubyDependencyGenerator extends AbstractDependencyGenerator {
	
	private static final Logger log = LoggerFactory.getLogger(RubyDependencyGenerator.class);

	private final Reporter reporter;
	private final RubyDependencyParser parser;
	private final BundlerRunner runner;

	/**
	 * Stays empty until a run succeeds; a failed run leaves the earlier value in place.
	 */
	private Set<BareDependency> dependencies = Collections.emptySet();

	public RubyDependencyGenerator(Reporter reporter, BundlerRunner runner) {
		this.reporter = reporter;
		this.runner = runner;
		this.parser = new RubyDependencyParser();
	}

	@Override
	public Result run(File folder) throws IOException {
		log.info("Generating dependencies on folder {}...", folder);

		Result result = generateDependencies(folder);

		if (result.success()) {
			reporter.onProgress("ruby dependencies generated");
		} else {
			reporter.onProgress("ruby dependencies generation failed!");
		}
		return result;
	}

	/**
	 * noop is outside any section of interest, gem waits for specs:, specs sends lines to the
	 * parser, and bundler reads the single version line that follows BUNDLED WITH.
	 */
	private enum State {
		noop,
		gem,
		specs,
		bundler
	}

	private Result generateDependencies(File folder) throws IOException {
		// hasGemfileLock is also false for a lockfile that exists but cannot be read, and bundler
		// then runs anyway; a null Result from the runner lets parsing go ahead.
		if(!hasGemfileLock(folder)) {
			log.debug("Lock file does not exist - running bundler to generate it...");
			Result res = runner.generateDependencies(folder);
			log.debug("Result: {}", res);
			if(res != null && !res.success()) return res;
		}
		// Any exception from here on, including a lockfile still missing after bundler ran, is
		// logged and returned as a failure; an IOException thrown by the runner above propagates
		// to the caller.
		try {
			State state = State.noop;
			try(
					BufferedReader reader = new BufferedReader(new FileReader(gemfileLock(folder)));
					){
				String line;
				while((line = reader.readLine()) != null) {
					String trimmedLine = line.trim();
					// Blank lines are skipped before the header check, so they never end a
					// section.
					if(StringFunctions.isEmpty(trimmedLine)) continue;

					// A line that starts in column zero is a section header, so the state is reset
					// and the noop case then inspects it; for example GEM moves to gem, while
					// indented lines keep the current state.
					if(isDirective(line)) state = State.noop;
					switch(state) {
					case noop:
						if("GEM".equalsIgnoreCase(trimmedLine)) {
							state = State.gem;
							continue;
						}
						if("BUNDLED WITH".equalsIgnoreCase(trimmedLine)) {
							state = State.bundler;
						}
						continue;
					case gem:
						if("specs:".equalsIgnoreCase(trimmedLine)) {
							state = State.specs;
						}
						continue;
					case specs:
						// The untrimmed line is passed so the parser can measure its indentation
						// and nest it.
						parser.ingest(line);
						continue;
					case bundler:
						// A line of 2.4.10 becomes bundler (2.4.10), a single exact version, so it
						// replaces an unpinned bundler version; a bundler gem that never appeared
						// under specs is not added.
						if(parser.updateDependency("bundler (" + trimmedLine + ")")) {
							log.debug("Updated bundler dependency to version '{}'", trimmedLine);
						}
						// Only the first non-blank line after BUNDLED WITH is used as the version.
						state = State.noop;
						continue;
					}
				}
			}

			// The manifest is recorded as the location of every dependency; the Gemfile is
			// preferred when it can be read, otherwise the lockfile is used.
			File manifest = hasGemfile(folder)
					? gemfile(folder)
					: gemfileLock(folder);
			dependencies = parser.dependencies(folder, manifest);
		} catch(Exception any) {
			log.error("Unexpected", any);
			return BareResult.asFailure("Unable to generate dependencies");
		}

		return BareResult.asSuccess();
	}

	private boolean isDirective(String line) {
		return line.length() > 0 && !Character.isWhitespace(line.charAt(0));
	}

	@Override
	public Collection<BareDependency> getDependencies() {
		return dependencies;
	}

	@Override
	public BuildTool tool(File folder) {
		// The same runner is returned whatever folder is passed.
		return runner;
	}

	@Override
	public boolean canProcess(File folder) {
		return supports(folder);
	}

	@Override
	public Language language() {
		return Language.ruby;
	}

	public static boolean supports(File folder) {
		// Either a readable Gemfile.lock or a readable Gemfile is enough; the existence checks
		// also log at debug level.
		return hasGemfileLock(folder) || hasGemfile(folder);
	}

	public static boolean hasGemfileLock(File folder) {
		File gemfile = gemfileLock(folder);
		boolean exist = gemfile.exists() && gemfile.isFile() && gemfile.canRead();
		log.debug("Package file exists in {}: {}", folder, exist);
		return exist;
	}

	public static File gemfileLock(File folder) {
		return new File(folder, "Gemfile.lock");
	}

	private static boolean hasGemfile(File folder) {
		File gemfile = gemfile(folder);
		boolean exist = gemfile.exists() && gemfile.isFile() && gemfile.canRead();
		log.debug("Package file exists in {}: {}", folder, exist);
		return exist;
	}

	private static File gemfile(File folder) {
		return new File(folder, "Gemfile");
	}

}
