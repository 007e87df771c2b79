/*
 * Builds a .NET dependency tree for a folder by trying a fixed list of generators in priority
 * order and keeping the roots of the first valid outcome, optionally adding a synthetic root for
 * DLLs found by a scanner. After success, cycles are removed and roots that reappear as direct
 * children can be swapped for those children. Local license data from project files is then merged
 * with DLL licenses. Roots, licenses and manifests info are mutable instance state filled by run
 * and read back through the getters, so run must come first.
 */
package com.belraro.servers.dependency.dotnet;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

import com.belraro.common.concepts.Language;
import com.belraro.common.concepts.Result;
import com.belraro.common.concepts.bare.BareComponent;
import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.concepts.bare.BareLicense;
import com.belraro.common.concepts.bare.BareResult;
import com.belraro.common.concepts.bare.NamingConventions;
import com.belraro.common.concepts.bare.tools.BareDumper;
import com.belraro.common.concepts.bare.tools.BareDumper.Mode;
import com.belraro.common.functions.CollectionFunctions;
import com.belraro.common.functions.StringFunctions;
import com.belraro.common.system.Shell;
import com.belraro.servers.dependency.AbstractDependencyGenerator;
import com.belraro.servers.dependency.BuildTool;
import com.belraro.servers.dependency.CircularDependencyKiller;
import com.belraro.servers.dependency.DependencyFunctions;
import com.belraro.servers.dependency.DependencyGenerator;
import com.belraro.servers.dependency.ManifestsInfo;
import com.belraro.servers.dependency.MultiPathMatcher;
import com.belraro.servers.dependency.Reporter;
import com.belraro.servers.dependency.dotnet.dll.DllScanner;
import com.belraro.servers.dependency.dotnet.generators.BasicGenerator;
import com.belraro.servers.dependency.dotnet.generators.ByCsproj;
import com.belraro.servers.dependency.dotnet.generators.ByPackagesConfig;
import com.belraro.servers.dependency.dotnet.generators.ByPackagesFolder;
import com.belraro.servers.dependency.dotnet.generators.ByPaket;
import com.belraro.servers.dependency.dotnet.generators.BySolutionsFile;

import java.io.File;
import java.io.IOException;
import java.nio.file.PathMatcher;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import net.jcip.annotations.NotThreadSafe;

import org.aeonbits.owner.ConfigFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Generates dependency hierarchy out of a .Net type folder, using the first valid of:
 * <ol>
 * <li>paket files, if exist, otherwise</li>
 * <li>solution files, if exist, otherwise</li>
 * <li>packages.config, if exists, otherwise</li>
 * <li>packages folder if exists, otherwise</li>
 * <li>(as a fallback) all the *.csproj, if exist.</li>
 * </ol>
 */
@Component
@NotThreadSafe
@Scope(value = SCOPE_PROTOTYPE)
public class DotnetDependencyGenerator extends AbstractDependencyGenerator {

	private static final Logger log = LoggerFactory.getLogger(DotnetDependencyGenerator.class);
	/**
	 * Read once at class load from the JVM system property killer.dumps.enabled; it lets the
	 * cycle-killer dumps print without debug logging.
	 */
	private static final boolean KILLER_DUMPS_ENABLED = Boolean.getBoolean("killer.dumps.enabled");

	/**
	 * Accumulates roots from the accepted generator and the DLL fake root; run never clears it,
	 * and tree adjustment replaces it with a new set.
	 */
	private Set<BareDependency> roots = new HashSet<>();
	/**
	 * Filled from DLL license texts first and from the local collector later, so putAll lets
	 * collector entries overwrite DLL entries for an equal key.
	 */
	private Map<BareDependency, Set<BareLicense>> licenses = new HashMap<>();
	private final Reporter reporter;
	private final DotnetRunner runner;
	private final BasicGenerator[] generators;
	private final DotnetLocalLicenseCollector licenseCollector;
	/**
	 * Shared with every generator, which add to it, and handed out as is by getManifestInfo.
	 */
	private final Set<ManifestsInfo> manifestsInfo;
	private final DotnetConfig config;
	private DllScanner dllScanner;
	private PathMatcher exclusionMatcher = MultiPathMatcher.FALSE;
	
	public DotnetDependencyGenerator(DotnetConfig config, Reporter reporter, DotnetRunner runner) {
		this.reporter = reporter;
		this.runner = runner;
		this.config = config;
		this.manifestsInfo = new HashSet<>();
		// Array order is priority order: generateDependenciesByManifests stops at the first
		// generator that supports the folder and yields a valid outcome.
		this.generators = new BasicGenerator[] {
			new ByPaket(manifestsInfo, config, reporter),
			new BySolutionsFile(manifestsInfo, reporter, config, runner),
			new ByPackagesConfig(manifestsInfo),
			new ByPackagesFolder(manifestsInfo),
			new ByCsproj(manifestsInfo, reporter, config, runner)
		};
		this.licenseCollector = new DotnetLocalLicenseCollector();
	}
	
	public void setDllScanner(DllScanner dllScanner) {
		log.info("DLL scanner loaded!");
		this.dllScanner = dllScanner;
	}

	@Override
	public Set<ManifestsInfo> getManifestInfo() {
		return manifestsInfo;
	}

	@Override
	public void setFolderExclusion(String[] patterns) {
		log.debug("Using exclusion patterns for folders: '{}'", Arrays.toString(patterns));
		this.exclusionMatcher = MultiPathMatcher.create(patterns);
	}

	/**
	 * Cycle removal and tree adjustment run only on success, but license collection runs either
	 * way against whatever roots exist, and the result is returned unchanged.
	 */
	@Override
	public Result run(File folder) throws IOException {
		log.info("Generating dependencies on folder {}...", folder);
		Result result = generateDependencies(folder);
		if (result.success()) {
			killRecursiveDependencies(folder);
			executeTreeAdjustment();
			reporter.onProgress("dependencies generated");
		} else {
			reporter.onProgress("dependencies generation failed!");
		}

		licenses.putAll(licenseCollector.collectFrom(folder, roots));
		reporter.onProgress("local licenses collected");
		if (log.isDebugEnabled()) {
			if (!licenses.isEmpty()) {
				log.debug("{} packages found locally, with licenses: ", licenses.size());
				for (BareDependency depe : licenses.keySet()) {
					log.debug("{}: {}", depe.toStr(), licenses.get(depe));
				}
			} else {
				log.debug("No packages found locally or licenses");
			}
		}
		return result;
	}

	/**
	 * Does nothing unless dotnet.tree.adjustment is true. Starting from the roots kept by
	 * removeRootsAsRequired, it scans each root's direct children; when a child matches another
	 * root by name, version and scope, that root is dropped and the child object added instead.
	 * With roots A and B where A has a child B2 equal to B in those fields, the result holds A and
	 * B2.
	 */
	private void executeTreeAdjustment() {
		if (!config.dotnetTreeAdjustment()) {
			log.info("Excluding tree adjustment");
			return;
		}
		log.info("Executing tree adjustment");
		if (log.isDebugEnabled()) { BareDumper.dump("Before deploy adjustment (roots)", this.roots, Mode.DUMP_EVERYTHING); }
		Set<BareDependency> adjustedRoots = new HashSet<>(removeRootsAsRequired(this.roots));
		for (BareDependency root : this.roots) {
			Set<BareDependency> directs = root.dependencies(); 
			for (BareDependency aRoot : this.roots) {
				for (BareDependency child : directs) {
					if (isSimilar(aRoot, child)) {
						log.info("- adjusting child '{}' based on parent '{}'", child.name(), root.name());
						adjustedRoots.remove(aRoot);
						adjustedRoots.add(child);
					}
				}
			}
		}
		this.roots = adjustedRoots;
		if (log.isDebugEnabled()) { BareDumper.dump("Before deploy adjustment (roots)", this.roots, Mode.DUMP_EVERYTHING); }
	}
	
	private boolean isSimilar(BareDependency aRoot, BareDependency child) {
		return 
				child.name().equals(aRoot.name()) && 
				child.version().equals(aRoot.version()) &&
				child.scope().equals(aRoot.scope())
		;
	}

	/**
	 * When a DLL scanner is set, its result replaces the manifest result.
	 */
	private Result generateDependencies(File folder) throws IOException {
		
		Result result = generateDependenciesByManifests(folder, exclusionMatcher);
		
		if (dllScanner != null) {
			reporter.onProgress("Detecting and analysing DLLs...");
			result = addDllDependencies(folder, result);
		}
		
		return result;
	}

	/**
	 * Returns the manifest result untouched when no DLL is found; otherwise every DLL hangs under
	 * one new fake root and the result is success even if no manifest was valid, so a DLL-only
	 * folder still yields a tree.
	 */
	private Result addDllDependencies(File folder, Result currentResult) {
		List<BareComponent> dlls = this.dllScanner.collect(folder);
		if (dlls.isEmpty()) {
			log.info("No DLLs detected in folder {}", folder);
			return currentResult;
		}
			
		log.info("DLLs detected in folder {}: {}", folder, dlls);
		BareDependency root = BareDependency.createFakeRoot(new LinkedHashSet<>());

		this.roots.add(root);
		log.debug("Linking DLLs to new fake root {}", root);
		for (BareComponent dll : dlls) {
			BareDependency bd = new BareDependency(
					NamingConventions.asDLL(dll.name), dll.version, 
					BareDependency.Scope.compile, false, new HashSet<>(), new HashSet<>(dll.locations));
			
			bd.setEcosystem("DLL");
			root.addDependency(bd);
			log.debug("Added dependency {}", bd);

			// Only a non-blank embedded license text becomes a license entry, with no name and no
			// URLs.
			if (!StringFunctions.isEmptyOrWhitespaces(dll.licenseText)) {
				BareLicense lic = new BareLicense(null, dll.licenseText, new String[0]);
				this.licenses.put(bd, CollectionFunctions.asSet(lic));
			}
		}

		return BareResult.asSuccess();
	}

	/**
	 * Dumps are written before and after so the effect of cycle removal can be compared.
	 */
	private void killRecursiveDependencies(File folder) {
		log.info("Cleaning dependency tree for folder {}...", folder);
		if (log.isDebugEnabled() || KILLER_DUMPS_ENABLED) {
			BareDumper.dump("Before killer", roots, Mode.DUMP_EVERYTHING);
		}
		CircularDependencyKiller.apply(roots);
		if (log.isDebugEnabled() || KILLER_DUMPS_ENABLED) {
			BareDumper.dump("After killer", roots, Mode.DUMP_EVERYTHING);
		}
	}

	/**
	 * Generators that don't support the folder are skipped, and an invalid outcome just moves on
	 * to the next one, since ingest adds roots only for valid outcomes. With none valid, res stays
	 * null and a failure is returned.
	 */
	private Result generateDependenciesByManifests(File folder, PathMatcher exclusions) throws IOException {
		Result res = null;

		for (BasicGenerator generator : generators) {
			if (generator.supports(folder)) {
				log.debug("Trying generator {}", generator.getClass().getSimpleName());
				BasicGenerator.Outcome outcome = ingest(folder, exclusions, generator);
				if (outcome.isValid()) {
					res = outcome.result;
					log.info("Valid generator {} result: {}", generator.getClass().getSimpleName(), res);
					break;
				}
			}
		}
		
		if (res == null || this.roots == null) {
			return BareResult.asFailure("No valid manifest file found");
		} else {
			// Order matters: test then compile scope is pushed down from matching top-level roots,
			// locations are made relative, and root scope is set last so the scope passes cannot
			// overwrite it.
			log.info("Finalising scopes of {} root dependencies", roots.size());
			updateScopeOfSubtree(this.roots, BareDependency.Scope.test);
			updateScopeOfSubtree(this.roots, BareDependency.Scope.compile);
			makeLocationsRelative(folder, roots);
			ensureRootsHaveRootScope();
			return res;
		}
	}

	/**
	 * First gives every top-level root root scope and records a name-and-version hash, then walks
	 * each tree and gives root scope to any nested node with the same hash; a project Lib 1.0 that
	 * is a root and also referenced under App ends up root-scoped there too. Scope and other
	 * fields are not compared.
	 */
	private void ensureRootsHaveRootScope() {
		Set<Integer> rootHashes = new HashSet<>();
		
		for (BareDependency root : roots) {
			root.updateScope(BareDependency.Scope.root);
			rootHashes.add(hash(root));
		}
		
		for (BareDependency root : roots) {
			DependencyFunctions.forEachDependencyInTree(root, (BareDependency bare) -> {
				Integer hash = hash(bare);
				if (rootHashes.contains(hash)) {
					bare.updateScope(BareDependency.Scope.root);
				}
			});
		}
	}

	private Integer hash(BareDependency root) {
		return Objects.hash(root.name(), root.version());
	}

	/**
	 * Any exception is logged and swallowed so a bad path never fails the run; locations already
	 * rewritten stay relative.
	 */
	private void makeLocationsRelative(File rootFolder, Set<BareDependency> bares) {
		try {
			makeLocationsRelative(rootFolder, bares, new HashSet<>());
		} catch (Exception any) {
			log.warn("Unexpected!", any);
		}
	}

	/**
	 * The seen set holds only the nodes on the current path, added before recursing and removed
	 * after, so it stops cycles while a node shared by two branches is visited again. A node
	 * without locations is skipped together with its children.
	 */
	private void makeLocationsRelative(File rootFolder, Set<BareDependency> bares, Set<BareDependency> seen) {
		for (BareDependency bare : bares) {
			if (seen.contains(bare) || CollectionFunctions.isEmpty(bare.locations()))
				continue;
			
			Set<String> newLocations = new HashSet<>();
			for (String location : bare.locations()) {
				File fullPath = new File(location);
				String newLocation = DependencyGenerator.asRelative(rootFolder, fullPath);
				newLocations.add(newLocation);
			}
			
			bare.updateLocations(newLocations);
			seen.add(bare);
			makeLocationsRelative(rootFolder, bare.dependencies(), seen);
			seen.remove(bare);
		}
	}

	/**
	 * Only top-level entries already in the given scope have it applied to their whole subtree.
	 */
	private void updateScopeOfSubtree(Set<BareDependency> bares, BareDependency.Scope scope) {
		for (BareDependency bare : bares) {
			if (bare.scope() != scope)
				continue;
			
			DependencyFunctions.updateScopeRecursively(bare, scope);
		}
	}

	/**
	 * Roots are added only when the outcome is valid. Roots from an invalid outcome are not
	 * added to the set.
	 */
	private BasicGenerator.Outcome ingest(File folder, PathMatcher exclusions, BasicGenerator generator) throws IOException {
		BasicGenerator.Outcome outcome = generator.generateDependencies(folder, exclusions);
		if (outcome.isValid())
			roots.addAll(outcome.roots);
		return outcome;
	}

	@Override
	public Map<BareDependency, Set<BareLicense>> licenses() {
		return licenses;
	}

	@Override
	public Collection<BareDependency> getDependencies() {
		return roots;
	}

	/**
	 * The same runner serves as build tool for any folder.
	 */
	@Override
	public BuildTool tool(File folder) {
		return runner;
	}

	@Override
	public boolean canProcess(File folder) {
		return supports(folder);
	}

	@Override
	public Language language() {
		return Language.dotnet;
	}

	/**
	 * True when any generator supports the folder; otherwise DLL detection counts only if
	 * setDllScanner was called first, and canProcess relies on this too.
	 */
	public boolean supports(File folder) {
		for (BasicGenerator generator : generators) {
			if (generator.supports(folder))
				return true;
		}
		
		return dllScanner != null ? dllScanner.supports(folder) : false;
	}

	/**
	 * Configuration comes from JVM system properties over the interface defaults.
	 */
	public static DotnetDependencyGenerator unbound() {
		DotnetConfig config = ConfigFactory.create(DotnetConfig.class, System.getProperties());
		DotnetRunner runner = DotnetRunner.unbound();
		return new DotnetDependencyGenerator(config, Reporter.DEBUG_REPORTER, runner);
	}
	
	/**
	 * Manual harness: runs each listed folder with restore disabled, through the unbound runner
	 * unless bound is set to true, and exits when done.
	 */
	public static void main(String[] args) throws IOException {
		Reporter reporter = new Reporter() {
			public void onProgress(String... information) {
			}
		};
		
		boolean bound = false;
		
		Properties props = new Properties();
		props.put("dotnet.restore", "false");
		
		DotnetConfig config = ConfigFactory.create(DotnetConfig.class, System.getProperties(), props);
		System.err.println("Using dotnet restore: " + config.useDotnetRestore());
		
		String[] folders = new String[] {
				"/home/someuser/projects/samples/tmp.rust/libdatadog",
		};
		
		for (String folder : folders) {
			if (bound) {
				check(config, reporter, new File(folder));
			} else {
				checkUnbound(config, reporter, new File(folder));
			}
		}
		
		System.exit(0);
	}

	private static void checkUnbound(DotnetConfig config, Reporter reporter, File folder) throws IOException {
		DotnetRunner runner = DotnetRunner.unbound();
		DotnetDependencyGenerator generator = new DotnetDependencyGenerator(config, reporter, runner);
		Result result = generator.run(folder);
        Set<String> depes = generator.dependencies().stream().map(x -> x.name()).collect(Collectors.toSet());
		System.err.printf("Supportd: %b - Success: %b - Folder: %s - Roots: %d\n%s\n", generator.supports(folder), result.success(), folder, depes.size(), depes);
	}

	/**
	 * Exits the JVM with -1 when the run fails or finds no dependencies.
	 */
	private static void check(DotnetConfig config, Reporter reporter, File folder) throws IOException {
		Shell shell = new Shell(Executors.newCachedThreadPool());
		DotnetRunner runner = new DotnetRunner(config, shell);
		DotnetDependencyGenerator generator = new DotnetDependencyGenerator(config, reporter, runner);
		
		System.out.println("Supported: " + generator.supports(folder));
		Result result = generator.run(folder);
		int numOfDependencies = BareDumper.dump(folder.getName(), generator.dependencies());
		System.out.println("==============================================================");
		System.out.println("Deps: " + numOfDependencies + ", result: " + result +"\n");
		
		if (numOfDependencies == 0 || !result.success()) {
			System.out.println("Failed on folder " + folder + "!");
			System.exit(-1);
		}
	}


}
