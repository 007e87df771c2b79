/*
 * Turns the indented specs lines of a Gemfile.lock into a tree of GemDependency nodes under a
 * synthetic project root, then converts the tree into BareDependency nodes. Each gem name maps to
 * a single shared node in gems, so a gem listed both at top level and under another gem is one
 * node with several parents. An exact version in parentheses locks a node and replaces an earlier
 * range. ingest must receive lines in file order, because nesting comes from comparing each line's
 * indentation with the previous one and from a stack of parents.
 */
package com.belraro.servers.dependency.ruby;

import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.functions.CollectionFunctions;
import com.belraro.servers.dependency.DependencyGenerator;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RubyDependencyParser {

	public static class GemDependency {

		/**
		 * Returns null for null or blank input, and also when construction throws, for example on
		 * parentheses with nothing inside; callers treat null as a line to skip.
		 */
		public static GemDependency create(String line) {
			if(line == null || line.trim().length() == 0) return null;
			try {
				return new GemDependency(line);
			} catch(Exception any) {
				return null;
			}
		}

		public final String name;
		public String version;
		public boolean locked;
		public List<GemDependency> dependencies = new ArrayList<GemDependency>();

		GemDependency(String text) {
			String[] tokens = split(text);
			name = tokens[0];
			update(tokens);
		}

		public GemDependency update(String text) {
			return update(split(text));
		}

		/**
		 * rake (13.0.6) splits into rake and (13.0.6); rake alone splits into rake and null.
		 */
		private String[] split(String text) {
			int i = text.indexOf("(");
			if(i != -1) {
				return new String[] {
						text.substring(0,  i).trim(),
						text.substring(i).trim()
				};
			} else {
				return new String[] {
						text.trim(),
						null
				};
			}
		}

		public GemDependency update(String[] tokens) {
			loadVersion(tokens[1]);
			return this;
		}

		/**
		 * The outer parentheses are stripped and the text is split on spaces: (13.0.6) gives one
		 * token, so the version is 13.0.6 and locked; (>= 1.2) gives >= and 1.2, so the version is
		 * 1.2 and stays unlocked. After a node is locked, later versions are ignored.
		 */
		private void loadVersion(String vstring) {
			if(locked || vstring == null) return;
			String text = vstring.substring(1,  vstring.length() - 1);
			String[] tokens = text.split(" ");
			if(tokens.length == 1) {
				this.version = text;
				this.locked = true;
			} else {
				this.version = tokens[1];
			}
		}

		public String stringified() {
			return name + " (" + version + ")";
		}

		public BareDependency toBare(BareDependency.Scope scope) {
			return new BareDependency(name, version, scope);
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// The hash and equals include the child list, so they walk the whole subtree below the
			// node.
			result = prime * result + ((dependencies == null) ? 0 : dependencies.hashCode());
			result = prime * result + (locked ? 1231 : 1237);
			result = prime * result + ((name == null) ? 0 : name.hashCode());
			result = prime * result + ((version == null) ? 0 : version.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			GemDependency other = (GemDependency) obj;
			if (dependencies == null) {
				if (other.dependencies != null)
					return false;
			} else if (!dependencies.equals(other.dependencies))
				return false;
			if (locked != other.locked)
				return false;
			if (name == null) {
				if (other.name != null)
					return false;
			} else if (!name.equals(other.name))
				return false;
			if (version == null) {
				if (other.version != null)
					return false;
			} else if (!version.equals(other.version))
				return false;
			return true;
		}

		@Override
		public String toString() {
			return "GemDependency [name=" + name + ", version=" + version + ", locked=" + locked + ", dependencies="
					+ dependencies + "]";
		}

	}

	/**
	 * Canonical node for each gem name; getDependency and updateDependency read it and only
	 * getDependency adds to it.
	 */
	private Map<String, GemDependency> gems = new HashMap<>();
	/**
	 * Parents of the lines being read, with root at the bottom; each new node is attached to the
	 * top entry.
	 */
	private Deque<GemDependency> stack;
	/**
	 * -1 means no line has been read yet, so the first line goes under root whatever its
	 * indentation.
	 */
	private int currentIndent = -1;
	private GemDependency root = new GemDependency("project ()");
	/**
	 * The node from the previous line; it becomes the parent when the indentation grows.
	 */
	private GemDependency last;

	public RubyDependencyParser() {
		stack = new ArrayDeque<>();
		stack.push(root);
	}

	public boolean ingest(String line) {
		GemDependency gem = getDependency(line);

		if(gem == null) return false;

		int indent = computeIndent(line);
		// For example, rake at indent 4 followed by a line at indent 6 pushes rake, and a later
		// line back at 4 pops it; each decrease pops exactly one level.
		if(currentIndent != -1) {
			if(indent > currentIndent) {
				stack.push(last);
			} else if(indent < currentIndent) {
				stack.pop();
			}
		}
		// gem may be a shared node that is already a child of another gem, so this adds one more
		// parent link to it.
		stack.peek().dependencies.add(gem);
		last = gem;

		currentIndent = indent;

		return true;
	}

	private GemDependency getDependency(String line) {
		GemDependency gem = GemDependency.create(line);
		if(gem == null) return null;
		// For a repeated name the existing node is returned; it takes the new version only when it
		// is unlocked and the new line is locked, otherwise the new parse is dropped.
		GemDependency curr = gems.get(gem.name);
		if(curr == null) {
			gems.put(gem.name, gem);
			curr = gem;
		} else if(!curr.locked && gem.locked) {
			// update version and locked status
			curr.version = gem.version;
			curr.locked = true;
		}
		return curr;
	}

	private int computeIndent(String line) {
		// A space counts 1 and a tab counts 4, up to the first other character.
		int indent = 0;
		for(int i = 0 ; i < line.length() ; i++) {
			char c = line.charAt(i);
			if(c == ' ') {
				indent += 1;
			} else if(c == '\t') {
				indent += 4;
			} else {
				return indent;
			}
		}
		return indent;
	}

	public boolean updateDependency(String line) {
		// Update the dependency with the locked version, if both found
		// Return true if changed, false otherwise
		boolean updated = false;
		// Unlike getDependency, this never adds a gem; names not seen under specs are ignored.
		GemDependency gem = GemDependency.create(line);
		if(gem != null) {
			GemDependency curr = gems.get(gem.name);
			if(curr != null) {
				// only update if not previously locked dep and add dep is locked
				if(!curr.locked && gem.locked) {
					curr.version = gem.version;
					curr.locked = true;
					updated = true;
				}
			}
		}
		return updated;
	}

	public GemDependency getRoot() {
		return root;
	}

	public Set<BareDependency> dependencies(File rootFolder, File manifest) {
		Map<String, BareDependency> map = new HashMap<>();
		// The returned set holds only the root node, with root scope; the rest of the tree is
		// reached through its dependencies.
		BareDependency first = toBare(rootFolder, manifest, map, root).withScope(BareDependency.Scope.root);
		return CollectionFunctions.asSet(first);
	}

	private BareDependency toBare(File rootFolder, File manifest, Map<String, BareDependency> map, GemDependency gem) {
		// The tree is walked depth-first, and the map makes every visit of a gem name reuse the
		// same BareDependency.
		BareDependency res = getBareOrCreate(rootFolder, manifest, map, gem);
		for(GemDependency child : gem.dependencies) {
			BareDependency dependency = toBare(rootFolder, manifest, map, child);
			res.addDependency(dependency);
		}
		return res;
	}

	public BareDependency getBareOrCreate(File rootFolder, File manifest, Map<String, BareDependency> map, GemDependency gem) {
		BareDependency res = map.get(gem.name);
		if(res == null) {
			// Every new node gets compile scope and the same location, the manifest path relative
			// to the root folder; dependencies then sets root scope on the top node.
			res = gem.toBare(BareDependency.Scope.compile);
			String location = DependencyGenerator.asRelativeForFile(rootFolder, manifest);
			res.updateLocations(CollectionFunctions.asSet(location));
			map.put(gem.name, res);
		}
		return res;
	}

}
