/*
 * Produces a Scala project's dependency trees by having SbtRunner run sbt in the folder, then
 * parsing every dependencies-compile.dot file found under it into root BareDependency nodes kept
 * in one list. run drives the sequence: sbt first, returning early on failure, then the dot files,
 * then each collected dependency's locations set to the build.sbt path relative to the folder. The
 * list is instance state that this class only adds to, and the instance is marked not thread safe.
 */
package com.belraro.servers.dependency.scala.sbt;

import com.belraro.common.concepts.Language;
import com.belraro.common.concepts.Result;
import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.concepts.bare.BareResult;
import com.belraro.common.io.FileFinder;
import com.belraro.servers.dependency.AbstractDependencyGenerator;
import com.belraro.servers.dependency.BuildTool;
import com.belraro.servers.dependency.DependencyGenerator;
import com.belraro.servers.dependency.Reporter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@NotThreadSafe
@Scope("prototype")
public class SbtDependencyGenerator extends AbstractDependencyGenerator {

	private static final Logger log = LoggerFactory.getLogger(SbtDependencyGenerator.class);

	private final Reporter reporter;
	private final SbtRunner sbt;
	/**
	 * Root nodes, one per dot file whose parser yields a non-null root; never cleared, so repeated
	 * run calls on the same instance accumulate results.
	 */
	private Collection<BareDependency> dependencies;
	
	
	public SbtDependencyGenerator(SbtRunner sbt, Reporter reporter) {
		this.sbt = sbt;
		this.reporter = reporter;
		this.dependencies = new ArrayList<>();
	}

	@Override
	public Result run(File folder) throws IOException {
		Result result = sbt.generateDependencies(folder, reporter);
		// A failed sbt run is returned as is, leaving dependencies unchanged and skipping the dot
		// scan.
		if (!result.success()) {
			return result;
		}

		// A failure from the scan is still returned only after the location update below runs on
		// whatever has been collected.
		Result res = processDotFiles(folder, result);
		// Read only after a successful run, because generateDependencies clears the manifest and
		// sets it only on exit code zero.
		String manifestPath = DependencyGenerator.asRelativeForFile(folder, sbt.getOriginalManifest());
		DependencyGenerator.updateAllLocations(dependencies, Collections.singleton(manifestPath));
		return res;
	} 
	
	/*
	 * After we generate the dependencies with SBT, we look for all files 
	 * named dependencies-compile.dot and for each one of them we run
	 * the parser.
	 * 
	 * The results will be in this.dependencies. 
	 */
	Result processDotFiles(File folder, Result result) throws IOException, FileNotFoundException {
		FileFinder finder = new FileFinder("dependencies-compile.dot");
		List<File> dotfiles = finder.scan(folder); 
		// An empty scan is a failure even though sbt succeeded.
		if (dotfiles.size()==0) {
			return BareResult.asFailure("No processable files found in folder "+folder);
		}
		
		for (File dotfile : dotfiles) {
			// A fresh parser per file, since the parser keeps its own root and eviction state.
			SbtDependencyParser parser = new SbtDependencyParser();
			parser.process(dotfile);
			BareDependency root = parser.root();
			if (root!=null) {
				dependencies.add(root);
				// sizeof counts a node plus all descendants, e.g. a root with two leaf children
				// gives 3; the debug check avoids walking the tree otherwise.
				if (log.isDebugEnabled()) log.info("Loaded {} dependencies from file {}", sizeof(root), dotfile);
			} else {
				log.info("Nil dependencies loaded from file {}", dotfile);
			}
		}
		// On success the sbt result is passed through unchanged.
		return result;
	}

	/**
	 * An exception while walking a subtree makes that subtree count as 0 while its siblings are
	 * still counted.
	 */
	private int sizeof(BareDependency root) {
		try {
			int total = 1;
			for (BareDependency dep : root.dependencies()) {
				total += sizeof(dep);
			}
			return total;	
		} catch (Exception any) {
			return 0;
		}
	}
	
	@Override
	public Collection<BareDependency> getDependencies() {
		return dependencies;
	}

	@Override
	public BuildTool tool(File folder) {
		// The folder is ignored; the same injected runner serves every folder.
		return sbt;
	}

	@Override
	public boolean canProcess(File folder) {
		return supports(folder);
	}

	@Override
	public Language language() {
		return Language.scala;
	}
	
	public static boolean supports(File folder) {
		// Only a build.sbt directly in the folder qualifies; subfolders are not searched.
		return (new File(folder, "build.sbt").exists());
	}
}
