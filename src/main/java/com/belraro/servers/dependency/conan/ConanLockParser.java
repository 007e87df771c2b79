/*
 * Turns the graph_lock.nodes object of a Conan lock file into a BareDependency tree. Each node's
 * JSON is read into a Node, which splits its ref into name and version and caches one
 * BareDependency. parse then links every node to the nodes in its requires list. It returns the
 * tree under node "0" after CircularDependencyKiller.apply has run on it.
 */
package com.belraro.servers.dependency.conan;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.functions.CollectionFunctions;
import com.belraro.common.functions.GsonFunctions;
import com.belraro.servers.dependency.CircularDependencyKiller;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConanLockParser {
	
	private static final Logger log = LoggerFactory.getLogger(ConanLockParser.class);

	private final ConanConfig config;

	public ConanLockParser(ConanConfig config) {
		this.config = config;
	}

	/**
	 * Builds the tree from graph_lock.nodes and returns a set holding only node "0" as the root.
	 * Returns null when the lock file is missing, is not readable as JSON, or has no graph_lock nodes.
	 */
	public Set<BareDependency> parse(File folder) {
		File lockFile = new File(folder, config.conanLockFileName());
		if (!lockFile.exists()) {
			return null;
		}

		JsonObject json = loadJsonFromLockfile(lockFile);
		if (json == null) {
			return null;
		}

		Map<String, Node> idToNode = new HashMap<>();
		JsonObject nodesObject = GsonFunctions.asJsonObject(GsonFunctions.getValueUsingPath(json, "graph_lock", "nodes"));
		if (nodesObject == null) {
			return null;
		}
		for (Map.Entry<String, JsonElement> entry : nodesObject.entrySet()) {
			String id = entry.getKey();
			Node node = GsonFunctions.gson.fromJson(entry.getValue(), Node.class);
			// Any node requiring node 1 passes isReallyRoot, but only node "0" is the root.
			node.isRoot = node.isRoot && id.equals("0");
			idToNode.put(id, node);
		}
		
		// getBare caches its object, so a node required by several others is shared as one child
		// among all of them.
		for (Node node : idToNode.values()) {
			BareDependency bare = node.getBare();
			for (String require : node.requires) {
				bare.addDependency(idToNode.get(require).getBare());
			}
		}
		
		// Only the tree under node "0" is returned; nodes that "0" cannot reach through requires
		// are built but left out.
		BareDependency root = idToNode.get("0").getBare();
		CircularDependencyKiller.apply(root);
		return CollectionFunctions.asSet(root);

	}

	private JsonObject loadJsonFromLockfile(File lockFile) {
		try (Reader reader = new BufferedReader(new FileReader(lockFile))) {
			// Any failure, whether I/O or malformed JSON, is logged and given to the caller as
			// null.
			return GsonFunctions.gson.fromJson(reader, JsonObject.class);
		} catch (Exception e) {
			log.warn("Unexpected exception parsing meta json file {}", lockFile);
			return null;
		}
	}
	
	private static class Node implements GsonFunctions.PostProcessable {
		
		String ref;
		String[] requires;
		String name;
		String version;
		boolean isRoot;
		
		/**
		 * Created once by getBare, with its scope fixed by isRoot at that moment, so isRoot must
		 * be final before the first call.
		 */
		BareDependency bare;
		
		public BareDependency getBare() {
			if ( bare == null ) {
				if ( isRoot ) {
					bare = new BareDependency(name, version, BareDependency.Scope.root);
				}
				else {
					bare = new BareDependency(name, version, BareDependency.Scope.compile);
				}
			}
			return bare;
		}
		
		@Override
		public void postProcess() {
			if ( ref == null ) {
				// this is a root 
				name = "Project";
				version = "--";
			}
			else {
				// For ref "zlib/1.2.11@conan/stable" the name is "zlib" and the version
				// "1.2.11@conan/stable", which is cut at the @ to "1.2.11"; a ref without @ keeps
				// everything after the first slash as the version.
				int slashIndex = ref.indexOf('/');
				name = ref.substring(0, slashIndex);
				version = ref.substring(slashIndex+1);
				int atIndex = version.indexOf('@');
				if ( atIndex != -1 ) {
					version = version.substring(0, atIndex);
				}
			}
			if ( requires == null) {
				requires = new String[0];
			}
			if ( isReallyRoot()) {
				isRoot = true;
			}
		}

		/**
		 * Takes the smallest numeric entry in requires, skipping entries that are not integers,
		 * and answers true only when it is 1: ["3","1"] gives true, ["2"] gives false, and an
		 * empty array leaves MAX_VALUE and gives false.
		 */
		private boolean isReallyRoot() {
			int minRequirement = Integer.MAX_VALUE;
			for (String requirement : Arrays.asList(requires)) {
				minRequirement = Math.min(minRequirement, parseIntOrDefault(requirement, minRequirement));
			}
			if ( minRequirement == 1) {
				return true;
			}
			return false;
		}

		private int parseIntOrDefault(String requirement, int defaultValue) {
			int num;
			try {
				num = Integer.parseInt(requirement);
			} catch (NumberFormatException e) {
				num = defaultValue;
			}
			return num;
		}
		
	}
}
