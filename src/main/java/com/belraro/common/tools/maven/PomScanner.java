/*
 * Parses a Maven POM into a DOM and an XPath evaluator, bundled in a Context by start(), which
 * every other instance method takes. Through that Context it reads the project coordinates, direct
 * dependencies, parent, SCM and license data, and edits the parent version and dependency versions
 * or adds dependency nodes in memory until save() writes the DOM to a file. The Source overload of
 * the license lookup parses its own documents and climbs parent POMs through the PomSourceFinder.
 * Most methods log failures and return null or 0; the SCM lookup, the Context license lookup and
 * save throw IOException instead.
 */
package com.belraro.common.tools.maven;

import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.io.FileSource;
import com.belraro.common.io.Source;
import com.belraro.common.tools.XmlParsers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PomScanner {

	/**
	 * Returns null for every lookup, so a scanner built with the no-argument constructor never
	 * climbs to a parent POM when searching for licenses.
	 */
	public static final PomSourceFinder NO_FINDER = new PomSourceFinder() {
		@Override
		public Source toMavenPomSource(String group, String artifact, String version) throws IOException {
			return null;
		}
	};

	private static final Logger log = LoggerFactory.getLogger(PomScanner.class);

	/**
	 * Shared empty list from Collections.emptyList, which is immutable, returned when a source is
	 * missing or the parent chain is too deep.
	 */
	protected static final List<PomLicenseInfo> NO_POM_LICENSES = Collections.emptyList();

	/**
	 * Bundles the parsed document and its XPath with the source's string form, which log messages
	 * use, and the source's file when it is a FileSource, otherwise null.
	 */
	public static class Context {
		private final Document doc;
		private final XPath xpath;
		private final String pom;
		private final File file;

		public Context(Document doc, XPath xpath, Source source) {
			super();
			this.doc = doc;
			this.xpath = xpath;
			this.pom = source.toString();
			this.file = source instanceof FileSource ? ((FileSource)source).file() : null;
		}
		public File file() {
			return file;
		}
		@Override
		public String toString() {
			return "[doc=" + doc + ", xpath=" + xpath + ", pom=" + pom + "]";
		}
		
	}

	public interface PomSourceFinder {
		Source toMavenPomSource(String group, String artifact, String version) throws IOException;
	}

	/**
	 * Used only by the recursive license lookup to turn parent coordinates into a Source.
	 */
	private PomSourceFinder finder;

	public PomScanner(PomSourceFinder finder) {
		super();
		this.finder = finder;
	}

	public PomScanner() {
		this(NO_FINDER);
	}

	/**
	 * Returns null when the source does not exist or parsing fails, after logging, so callers
	 * should check the result before passing it to the extract and set methods.
	 */
	public Context start(Source pom) throws IOException {
		if (!pom.exists()) {
			log.debug("File not found: {}", pom);
			return null;
		}

		log.debug("Checking {}", pom);
		try {
			DocumentBuilder builder = XmlParsers.newDocumentBuilder();

			Document doc = XmlParsers.parseFile(builder, pom);

			XPathFactory xfactory = XPathFactory.newInstance();
			XPath xpath = xfactory.newXPath();

			return new Context(doc, xpath, pom);
		} catch (Exception e) {
			handleException(pom.toString(), e);
			return null;
		}
	}

	/**
	 * Missing or empty version and group fall back to the parent's values, but the artifact has no
	 * fallback. A version such as "${revision}" is turned into null by sanitizeVersion, so the
	 * parent's version is used instead.
	 */
	public BareDependency extractDependency(Context ctx) {
		try {
			// First get the root artifact (the one defined in the pom)
			String artifact = XmlParsers.extractValueOf(ctx.doc, ctx.xpath, "/project/artifactId/text()");
			String version = sanitizeVersion(XmlParsers.extractValueOf(ctx.doc, ctx.xpath, "/project/version/text()"));
			if (version == null || version.isEmpty()) {
				version = sanitizeVersion(XmlParsers.extractValueOf(ctx.doc, ctx.xpath, "/project/parent/version/text()"));
			}

			String group = XmlParsers.extractValueOf(ctx.doc, ctx.xpath, "/project/groupId/text()");
			if (group == null || group.isEmpty()) {
				group = XmlParsers.extractValueOf(ctx.doc, ctx.xpath, "/project/parent/groupId/text()");
			}

			return toBareDependency(group, artifact, version);
		} catch (Exception e) {
			handleException(ctx, e);
			return null;
		}
	}

	/**
	 * Returns null rather than a partial set if anything throws, so extractDirectDependencyTree
	 * can end up storing null dependencies.
	 */
	public Set<BareDependency> extractDependencies(Context ctx) {
		Set<BareDependency> dependencies = new HashSet<>();
		try {
			// The // axis matches dependency elements at any depth, such as under plugins or
			// profiles, as long as they are not inside dependencyManagement.
			List<Element> nodes = XmlParsers.extractNodes(ctx.doc, ctx.xpath, "//dependency[not(ancestor::dependencyManagement)]");

			for (Element node : nodes) {
				String group = getFirstChildText(node, "groupId");
				String artifact = getFirstChildText(node, "artifactId");
				// getElementsByTagName searches every descendant in document order and the first
				// match wins, so values inside nested elements count when they come first.
				String version = sanitizeVersion(getFirstChildText(node, "version"));

				BareDependency bare = toBareDependency(group, artifact, version);
				// Every dependency found here gets Scope.other, whatever scope the POM declares.
				bare.updateScope(BareDependency.Scope.other);

				dependencies.add(bare);
			}

			return dependencies;
		} catch (Exception e) {
			handleException(ctx, e);
			return null;
		}
	}

	public BareDependency extractDirectDependencyTree(Context ctx) {
		// Returns null only when the root coordinates cannot be read.
		BareDependency root = extractDependency(ctx);
		if (root == null) {
			return null;
		}

		Set<BareDependency> dependencies = extractDependencies(ctx);
		root.setDependencies(dependencies);
		return root;
	}

	/**
	 * Only a value that is a whole placeholder, starting with "${" and ending with "}", is
	 * dropped; "1.${x}" is kept as it is.
	 */
	private String sanitizeVersion(String version) {
		if (version == null) {
			return null;
		}

		if (version.startsWith("${") && version.endsWith("}")) {
			return null;
		}

		return version;
	}

	/**
	 * Returns the trimmed text of the first descendant with the tag, or null when there is none.
	 */
	private String getFirstChildText(Element node, final String tag) {
		NodeList elements = node.getElementsByTagName(tag);
		if (elements.getLength() == 0) {
			return null;
		}
		return elements.item(0).getTextContent().trim();
	}

	public BareDependency extractParentDependency(Context ctx) {
		return extractParentDependency(ctx, true);
	}

	public BareDependency extractParentDependency(Context ctx, boolean validate) {
		try {
			String group = XmlParsers.extractValueOf(ctx.doc, ctx.xpath, "/project/groupId/text()");
			String parentGroup = XmlParsers.extractValueOf(ctx.doc, ctx.xpath, "/project/parent/groupId/text()");
			String parentArtifact = XmlParsers.extractValueOf(ctx.doc, ctx.xpath, "/project/parent/artifactId/text()");
			String parentVersion = XmlParsers.extractValueOf(ctx.doc, ctx.xpath, "/project/parent/version/text()");
			// When validate is set, all three parent coordinates must be non-empty and the groups
			// must pass isValidParent; without validate the coordinates are returned as read, even
			// if null.
			if (validate && (!(isValid(parentGroup) && isValid(parentArtifact) && isValid(parentVersion))
					|| !isValidParent(group, parentGroup))) {
				return null;
			}

			return toBareDependency(parentGroup, parentArtifact, parentVersion);
		} catch (Exception e) {
			handleException(ctx, e);
			return null;
		}
	}

	public String getParentVersion(Context ctx, String name) {
		BareDependency parent = extractParentDependency(ctx);
		// Returns the parent's version only when a validated parent exists and its name() equals
		// the given name; the name handed to BareDependency is built as "group:artifact".
		return parent != null && parent.name().equals(name) ? parent.version() : null;
	}

	/**
	 * Returns 1 after replacing the text of /project/parent/version. Without that element the node
	 * is null, the call throws, and the method logs the error and returns 0.
	 */
	public int setParentVersion(Context ctx, final String newVersion) {
		try {
			XPathExpression expr = ctx.xpath.compile("/project/parent/version");
			Node versionNode = (Node) expr.evaluate(ctx.doc, XPathConstants.NODE);
			versionNode.setTextContent(newVersion);
			return 1;
		} catch (Exception e) {
			handleException(ctx, e);
			return 0;
		}
	}

	public int setDependencyVersion(Context ctx, final String name, final String newVersion, final boolean addVersion) {
		// The name must have the form "group:artifact"; with fewer than two tokens indexing throws
		// before the try block is reached.
		String[] tokens = name.split(":");
		String grup = tokens[0];
		String artf = tokens[1];
		int count = 0;
		try {
			// the artifact name is bound as a variable, never spliced into the query
			ctx.xpath.setXPathVariableResolver(variable -> artf);
			String query = "//artifactId[text()=$artifact]";
			NodeList nodes = (NodeList) ctx.xpath.evaluate(query, ctx.doc, XPathConstants.NODESET);
			// Every artifactId element with the matching text counts, wherever it is, as long as
			// its parent has a groupId child with the exact group; the total of updates is
			// returned.
			for (int idx = 0; idx < nodes.getLength(); idx++) {
				Node parent = getCorrectParent(nodes.item(idx), grup);
				if (parent != null) {
					count += doSetDependencyVersion(ctx, parent, name, newVersion, addVersion);
				}
			}
		} catch (XPathExpressionException e) {
			handleException(ctx, e);
		}
		return count;
	}

	/**
	 * Adds a dependency by cloning the first existing dependency element as a template and
	 * overwriting its groupId, artifactId, version and scope. Returns 0 when there is no
	 * dependencies container or no dependency to clone.
	 */
	public int addDependencyNode(Context ctx, final String name, final String version, final String scope) {
		String[] tokens = name.split(":");
		String grup = tokens[0];
		String artf = tokens[1];
		try {
			Node dependencies = getDependenciesRootNode(ctx);
			if (dependencies == null) {
				return 0;
			}

			Node spacer = null;
			Node newDependency = null;

			NodeList dependenciesChildren = dependencies.getChildNodes();
			for (int idx = 0; idx < dependenciesChildren.getLength(); idx++) {
				Node child = dependenciesChildren.item(idx);
				// The first whitespace text node before the first dependency is copied as
				// indentation for the new entry.
				if (child.getNodeType() == Node.TEXT_NODE && spacer == null) {
					spacer = child.cloneNode(false);
				}

				if ("dependency".equals(child.getNodeName())) {
					newDependency = child.cloneNode(true);
					break;
				}
			}

			if (newDependency == null) {
				return 0;
			}

			NodeList newChildren = newDependency.getChildNodes();
			for (int idx = 0; idx < newChildren.getLength(); idx++) {
				Node child = newChildren.item(idx);
				if ("groupId".equals(child.getNodeName())) {
					child.setTextContent(grup);
				} else if ("artifactId".equals(child.getNodeName())) {
					child.setTextContent(artf);
				} else if ("version".equals(child.getNodeName())) {
					child.setTextContent(version);
				} else if ("scope".equals(child.getNodeName())) {
					// A null scope removes the template's scope element, so the new entry gets the
					// default scope.
					if (scope != null) {
						child.setTextContent(scope);
					} else {
						newDependency.removeChild(child);
					}
				}
			}

			// Both inserts go before the original first child, so the result starts with the
			// copied indentation and then the new dependency, with the old content following.
			Node first = dependencies.getFirstChild();
			if (spacer != null) {
				dependencies.insertBefore(spacer, first);
			}
			dependencies.insertBefore(newDependency, first);

			// Makes sure the new entry has a version even if the template had none, and also sets
			// the same version on every other entry that matches the name.
			setDependencyVersion(ctx, name, version, true);

			return 1;
		} catch (Exception e) {
			handleException(ctx, e);
			return 0;
		}
	}

	/**
	 * Prefers dependencyManagement/dependencies and falls back to /project/dependencies; item(0)
	 * on an empty NodeList yields null, so the result is null when neither exists.
	 */
	private Node getDependenciesRootNode(Context ctx) throws XPathExpressionException {
		NodeList nodes = (NodeList) ctx.xpath.evaluate("/project/dependencyManagement/dependencies", ctx.doc,
				XPathConstants.NODESET);
		Node dependencies = nodes.item(0);

		if (dependencies == null) {
			nodes = (NodeList) ctx.xpath.evaluate("/project/dependencies", ctx.doc, XPathConstants.NODESET);
			dependencies = nodes.item(0);
		}
		return dependencies;
	}

	/**
	 * Returns the raw, untrimmed text of the first version child in the first matching dependency
	 * that has one, or null. The name must be "group:artifact", as in setDependencyVersion.
	 */
	public String getDependencyVersion(final Context ctx, final String name) {
		String[] tokens = name.split(":");
		String grup = tokens[0];
		String artf = tokens[1];
		try {
			// the artifact name is bound as a variable, never spliced into the query
			ctx.xpath.setXPathVariableResolver(variable -> artf);
			String query = "//artifactId[text()=$artifact]";
			NodeList nodes = (NodeList) ctx.xpath.evaluate(query, ctx.doc, XPathConstants.NODESET);
			for (int idx = 0; idx < nodes.getLength(); idx++) {
				Node parent = getCorrectParent(nodes.item(idx), grup);
				if (parent != null) {
					NodeList children = parent.getChildNodes();
					for (int childIdx = 0; childIdx < children.getLength(); childIdx++) {
						Node child = children.item(childIdx);
						if ("version".equals(child.getNodeName())) {
							return child.getTextContent();
						}
					}
				}
			}
			return null;
		} catch (XPathExpressionException e) {
			handleException(ctx, e);
			return null;
		}
	}

	/**
	 * Returns the artifactId's parent only when one of its groupId children has text exactly equal
	 * to grup; no trimming is done, so surrounding whitespace stops a match.
	 */
	private Node getCorrectParent(Node item, final String grup) {
		Node parent = item.getParentNode();
		NodeList children = parent.getChildNodes();
		for (int idx = 0; idx < children.getLength(); idx++) {
			Node child = children.item(idx);
			if ("groupId".equals(child.getNodeName())) {
				if (child.getTextContent().equals(grup)) {
					return parent;
				}
			}
		}
		return null;
	}

	/**
	 * Returns 1 when the first existing version child is rewritten or a new one is appended, and 0
	 * when there is none and adding is not allowed.
	 */
	private int doSetDependencyVersion(Context ctx, Node parent, final String name, final String version,
			boolean addVersionIfMissing) {
		Node last = null;

		Node spacer = null;
		Node lastSpacer = null;

		NodeList children = parent.getChildNodes();
		for (int idx = 0; idx < children.getLength(); idx++) {
			Node child = children.item(idx);
			// && binds tighter than ||, so the condition is "group" OR ("artifactId" AND spacer is
			// still null); spacer becomes the node just before artifactId, normally its
			// indentation.
			if ("group".equals(child.getNodeName()) || "artifactId".equals(child.getNodeName()) && spacer == null) {
				spacer = last;
			}

			if ("version".equals(child.getNodeName())) {
				log.debug("Modified existing version node to {} for dependency {}", version, name);
				child.setTextContent(version);
				return 1;
			}

			last = child;
			// lastSpacer ends up as the last text node, normally the whitespace before the closing
			// tag.
			if (child.getNodeType() == Node.TEXT_NODE) {
				lastSpacer = child;
			}
		}

		if (addVersionIfMissing) {
			Node versionNode = ctx.doc.createElement("version");
			versionNode.setTextContent(version);
			// Keeps the layout: for children [ws1, groupId, ws2, artifactId, ws3], spacer is ws2
			// and lastSpacer is ws3, giving [ws1, groupId, ws2, artifactId, copy of ws2, version,
			// ws3].
			if (spacer != null && lastSpacer != null) {
				parent.removeChild(lastSpacer);
				parent.appendChild(spacer.cloneNode(true));

				parent.appendChild(versionNode);
				parent.appendChild(lastSpacer);
			} else {
				parent.appendChild(versionNode);
			}
			log.debug("Added new version node to {} for dependency {}", version, name);
			return 1;
		}
		return 0;
	}

	/**
	 * Returns the scm info from the given pom, if present. The result could be
	 * null if not found.
	 */
	public PomScmInfo extractScmInfo(Context ctx) throws IOException {
		PomScmInfo result = null;

		try {
			XPathExpression expr = ctx.xpath.compile("/project/scm");
			NodeList nodes = (NodeList) expr.evaluate(ctx.doc, XPathConstants.NODESET);

			// Returns null when there is no scm element; only the first one is read, and its child
			// values are trimmed.
			if (nodes.getLength() > 0) {
				String url = null;
				String connection = null;
				String developerConnection = null;

				NodeList children = nodes.item(0).getChildNodes();

				for (int i = 0; i < children.getLength(); i++) {
					Node attribute = children.item(i);
					switch (attribute.getNodeName()) {
					case "connection":
						connection = attribute.getTextContent().trim();
						break;
					case "url":
						url = attribute.getTextContent().trim();
						break;
					case "developerConnection":
						developerConnection = attribute.getTextContent().trim();
						break;
					default:
						break;
					}
				}

				// PomScmInfo derives its scmUrl from these three values.
				result = new PomScmInfo(url, connection, developerConnection);
			}
			
			return result;
		} catch (Exception e) {
			log.warn("Unexpected", e);
			throw new IOException(e);
		}
	}

	/**
	 * Returns the list of license, if any, that can be found on the pom.
	 */
	public List<PomLicenseInfo> extractLicensesFromDeclaration(Context ctx) throws IOException {
		// Reads only this document; unlike the Source overload, it never looks at parent POMs.
		List<PomLicenseInfo> licenses = new ArrayList<>();

		try {
			collectLicenses(ctx.doc, ctx.xpath, licenses);
			return licenses;
		} catch (XPathExpressionException e) {
			log.warn("Unexpected", e);
			throw new IOException(e);
		}
	}

	public List<PomLicenseInfo> extractLicensesFromDeclaration(Source pom) throws IOException {
		return extractLicensesFromDeclaration(pom, 0);
	}

	/**
	 * level starts at 0 and lookup stops once it exceeds 9, so at most ten POMs in a parent chain
	 * are parsed. Parse failures are logged, and whatever was collected, possibly nothing, is
	 * returned.
	 */
	private List<PomLicenseInfo> extractLicensesFromDeclaration(Source pom, final int level) throws IOException {
		if (!pom.exists()) {
			log.debug("File not found: {}", pom);
			return NO_POM_LICENSES;
		}

		if (level > 9) {
			log.warn("Too many recursions: {}", level);
			return NO_POM_LICENSES;
		}

		log.debug("Checking {}", pom);
		List<PomLicenseInfo> licenses = new ArrayList<>();
		try {
			DocumentBuilder builder = XmlParsers.newDocumentBuilder();

			Document doc = XmlParsers.parseFile(builder, pom);

			XPathFactory xfactory = XPathFactory.newInstance();
			XPath xpath = xfactory.newXPath();

			collectLicenses(doc, xpath, licenses);

			// The parent is consulted only when this POM declares no licenses at all.
			if (licenses.size() == 0) {
				// OK. No licenses for this project. Let's see if we can find
				// one through the parent
				String group = XmlParsers.extractValueOf(doc, xpath, "/project/groupId/text()");

				String parentGroup = XmlParsers.extractValueOf(doc, xpath, "/project/parent/groupId/text()");
				String parentArtifact = XmlParsers.extractValueOf(doc, xpath, "/project/parent/artifactId/text()");
				String parentVersion = XmlParsers.extractValueOf(doc, xpath, "/project/parent/version/text()");
				if (isValid(parentGroup) && isValid(parentArtifact) && isValid(parentVersion)
						&& isValidParent(group, parentGroup)) {
					log.debug("Cannot find license info for {}, looking at the parent node: {}/{}/{}", pom, parentGroup,
							parentArtifact, parentVersion);

					Source mavenPomfile = finder.toMavenPomSource(parentGroup, parentArtifact, parentVersion);
					if (mavenPomfile != null) {
						// The parent's result replaces the empty list.
						licenses = extractLicensesFromDeclaration(mavenPomfile, level + 1);
					}
				} else {
					log.debug("Cannot find license info for {}, no parent information", pom);
				}
			}
		} catch (Exception e) {
			// NullPointerExceptions are logged with their stack trace; other exceptions only with
			// their class name and message.
			if (e instanceof NullPointerException) {
				log.warn("Unable to parse file {}", pom, e);
			} else {
				log.warn("Unable to parse file {}: {}", pom, e.getClass().getSimpleName() + ":" + e.getMessage());
			}
		}

		return licenses;
	}

	/**
	 * Appends one PomLicenseInfo for each license element, with null fields for any children that
	 * are missing.
	 */
	private void collectLicenses(Document doc, XPath xpath, List<PomLicenseInfo> licenses) throws XPathExpressionException {
		XPathExpression expr = xpath.compile("/project/licenses/license");
		NodeList nodes = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);

		if (nodes.getLength() > 0) {
			for (int idx = 0; idx < nodes.getLength(); idx++) {
				String name = null;
				String url = null;
				String dist = null;
				String comms = null;

				NodeList children = nodes.item(idx).getChildNodes();

				for (int i = 0; i < children.getLength(); i++) {
					Node attribute = children.item(i);
					switch (attribute.getNodeName()) {
					case "name":
						name = attribute.getTextContent().trim();
						break;
					case "url":
						url = attribute.getTextContent().trim();
						break;
					case "distribution":
						dist = attribute.getTextContent().trim();
						break;
					case "comments":
						comms = attribute.getTextContent().trim();
						break;
					default:
						break;
					}
				}
				PomLicenseInfo license = new PomLicenseInfo(name, url, dist, comms);
				licenses.add(license);
			}
		}
	}

	/**
	 * Accepts the parent when the child group is empty or when the first two dot-separated tokens
	 * match. For example "org.acme.tools" against "org.acme" passes, "org.acme" against
	 * "org.other" fails, and "org" against "org" fails because only one token can be compared.
	 */
	private boolean isValidParent(String group, String parentGroup) {
		if (group.isEmpty()) {
			return true;
		}

		/*
		 * The parent info should share at least two tokens with the child.
		 * Java's naming conventions should help us here
		 */
		String[] childTokens = group.split("\\.");
		String[] parntTokens = parentGroup.split("\\.");
		int total = Math.min(childTokens.length, parntTokens.length);
		int counter = 0;

		for (int i = 0; i < total; i++) {
			if (!childTokens[i].equals(parntTokens[i])) {
				return false;
			}
			counter++;
			if (counter == 2) {
				return true;
			}
		}

		return false;
	}

	private boolean isValid(String iden) {
		return iden != null && !iden.isEmpty();
	}

	public static BareDependency toBareDependency(String group, String artifact, String version) {
		// Null group or artifact values are concatenated as the text "null".
		return BareDependency.createByNameAndVersion(group + ":" + artifact, version);
	}

	private void handleException(Context ctx, Exception e) {
		// A null context is logged at info level only, with no exception details.
		if (ctx == null) {
			log.info("Context was null: not much to do here");
			return;
		}
		handleException(ctx.pom, e);
	}

	private void handleException(String pom, Exception e) {
		// A FileNotFoundException is logged twice, once at info level here and again as a warning
		// below.
		if (e instanceof FileNotFoundException) {
			log.info("File not found: {}", pom);
		}
		if (e instanceof NullPointerException) {
			log.warn("Unable to parse file {}", pom, e);
		} else {
			log.warn("Unable to parse file {}: {}", pom, e.getClass().getSimpleName() + ":" + e.getMessage());
		}
	}

	/**
	 * Saves the pom represented by the given context into the given file.
	 */
	public void save(Context ctx, File file) throws IOException {
		log.debug("Saving pom to {}", file);
		try {
			Transformer xformer = TransformerFactory.newInstance().newTransformer();
			xformer.transform(new DOMSource(ctx.doc), new StreamResult(file));
		} catch (Exception any) {
			log.warn("Unexpected!", any);
			throw new IOException(any);
		}

	}

}
