/*
 * Loads an MSBuild project file from a Source into a DOM to read the assembly name, version,
 * license data and PackageReference dependencies, and edits dependencies before saving. Two forms
 * of the project are kept: doc, the parsed DOM, and contents, a text copy that is null until an
 * edit fills it. addDependency edits the DOM and regenerates contents from it;
 * updateDependencyVersion edits the text with XmlrReplacer and reparses it into doc. save writes
 * contents verbatim when present and otherwise serializes doc, while changed records edits until
 * setNotChanged clears it.
 */
package com.belraro.servers.dependency.dotnet;

import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.functions.StringFunctions;
import com.belraro.common.io.FileSource;
import com.belraro.common.io.Source;
import com.belraro.common.tools.XmlParsers;
import com.belraro.common.tools.xmlr.NodeAttributeTransformationByPathAndAttribute;
import com.belraro.common.tools.xmlr.NodeContentTransformationByPathAndParentAttribute;
import com.belraro.common.tools.xmlr.XmlrAttribute;
import com.belraro.common.tools.xmlr.XmlrReplacer;
import com.belraro.servers.dependency.DependencyGenerator;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.CharSequenceReader;
import org.apache.commons.io.input.ReaderInputStream;
import org.apache.commons.io.output.StringBuilderWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class MsprojFile {

	private static final Logger log = LoggerFactory.getLogger(MsprojFile.class);

	/**
	 * May be null through the Source constructor, leaving doc and xpath unset; extractProjectName,
	 * extractProjectVersion and extractLicenseData then return null.
	 */
	private final Source source;
	/**
	 * file and location are set only by the File constructors; save() writes to file and toString
	 * prefers location.
	 */
	private File file;
	private String location;

	private XPath xpath;
	private Document doc;
	/**
	 * When non-null this text is what save() writes, so it must match doc; reload clears it so the
	 * next version update rereads the source.
	 */
	private StringBuilder contents;

	/**
	 * Holds the three PackageLicense properties; file may hold the full Include path found in an
	 * ItemGroup instead of the bare name.
	 */
	static public class MsLicenseData {
		public final String url;
		public final String file;
		public final String expression;

		public MsLicenseData(String url, String file, String expression) {
			this.url = url;
			this.file = file;
			this.expression = expression;
		}

		/**
		 * Valid when at least one of the three values is non-empty.
		 */
		public boolean isValid() {
			return !StringFunctions.isEmpty(url) || !StringFunctions.isEmpty(file)
					|| !StringFunctions.isEmpty(expression);
		}

		@Override
		public String toString() {
			return "MsLicenseData [url=" + url + ", file=" + file + ", expression=" + expression + "]";
		}

	}

	/**
	 * Set by a successful addDependency or version update; save and reload leave it as is, only
	 * setNotChanged clears it.
	 */
	private boolean changed = false;

	public MsprojFile(Source source) throws IOException {
		this.source = source;
		if (source != null) {
			reload();
		}
	}

	public MsprojFile(File file) throws IOException {
		// Uses the file's own folder as the project root when computing location.
		this(file.getParentFile(), file);
	}

	public MsprojFile(File projectRoot, File file) throws IOException {
		// Parsing runs inside this() before file and location are assigned.
		this(new FileSource(file));
		this.file = file;
		this.location = DependencyGenerator.asRelative(projectRoot, file);
	}

	public String getLocation() {
		return location;
	}

	public File getFile() {
		return file;
	}

	/**
	 * Any parse failure, a NullPointerException included, is logged and rethrown as an IOException
	 * that does not carry the cause.
	 */
	public void reload() throws IOException {
		try {
			contents = null;
			doc = XmlParsers.parseFile(XmlParsers.newDocumentBuilder(), source);
			xpath = XPathFactory.newInstance().newXPath();
		} catch (Exception e) {
			if (e instanceof NullPointerException) {
				log.warn("Unable to parse file {}" + source, e);
			} else {
				log.warn("Unable to parse file {}: {}", source, e.getClass().getSimpleName() + ":" + e.getMessage());
			}
			throw new IOException("Unable to parse file " + source);
		}
	}

	public String extractProjectName() {
		return extractProjectName(true);
	}

	/**
	 * When the flag is false a missing AssemblyName is returned as found instead of falling back
	 * to the file name.
	 */
	private String extractProjectName(boolean defaultToFilenameIfNone) {
		if (source == null)
			return null;
		String name = XmlParsers.extractValueOf(doc, xpath, "/Project/PropertyGroup/AssemblyName/text()");
		if (StringFunctions.isEmpty(name) && defaultToFilenameIfNone) {
			name = getNameFromSource();
		}
		return name;
	}

	/**
	 * Takes the last path segment of the source URL and drops its last extension, e.g.
	 * ".../App.Core.csproj" gives "App.Core"; any failure yields null.
	 */
	private String getNameFromSource() {
		try {
			URL url = source.url();
			String name = Paths.get(new URI(url.toExternalForm()).getPath()).getFileName().toString();
			int dotIndex = name.lastIndexOf('.');
			if (dotIndex != -1) {
				name = name.substring(0, dotIndex);
			}
			return name;
		} catch (Exception any) {
			return null;
		}
	}

	public String extractProjectVersion() {
		return (source == null ? null
				: XmlParsers.extractValueOf(doc, xpath, "/Project/PropertyGroup/ApplicationVersion/text()"));
	}

	public MsLicenseData extractLicenseData() {
		if (source == null) {
			return null;
		}

		String url = XmlParsers.extractValueOf(doc, xpath, "/Project/PropertyGroup/PackageLicenseUrl/text()");
		String file = XmlParsers.extractValueOf(doc, xpath, "/Project/PropertyGroup/PackageLicenseFile/text()");
		String expression = XmlParsers.extractValueOf(doc, xpath, "/Project/PropertyGroup/PackageLicenseExpression/text()");

		// PackageLicenseFile is replaced by the Include of the first ItemGroup child whose Include
		// contains it, e.g. "LICENSE.txt" becomes "docs\LICENSE.txt"; with no such entry the
		// original value stays.
		if (!StringFunctions.isEmpty(file)) {
			String path = extractPackagedFilePath(file);
			if (path != null) {
				file = path;
			}
		}

		return new MsLicenseData(url, file, expression);
	}

	private String extractPackagedFilePath(String file) {
		try {
			XPathExpression expr = xpath.compile("//ItemGroup");
			NodeList items = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);

			for (int i = 0; i < items.getLength(); i++) {
				Node node = items.item(i);
				NodeList entries = node.getChildNodes();
				for (int e = 0; e < entries.getLength(); e++) {
					Node entry = entries.item(e);
					// Text nodes and children without Include give null here and are skipped.
					String include = getNodeAttribute(entry, "Include");
					if (include != null && include.contains(file)) {
						return include;
					}
				}
			}

			return null;
		} catch (Exception ex) {
			log.warn("Unexpected", ex);
			return null;
		}
	}

	/**
	 * A node with no attribute map or no such attribute throws inside the chain, which becomes
	 * null.
	 */
	private String getNodeAttribute(Node entry, String name) {
		try {
			return entry.getAttributes().getNamedItem(name).getNodeValue();
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Returns the text of the first direct child with exactly this name, or null.
	 */
	private String getChildNodeValue(Node node, String name) {
		NodeList children = node.getChildNodes();
		for (int e = 0; e < children.getLength(); e++) {
			Node child = children.item(e);
			if (name.equals(child.getNodeName())) {
				return child.getTextContent();
			}
		}
		return null;
	}

	public BareDependency extractProjectRoot(String defaultName, String defaultVersion) {
		// The file-name fallback applies only when no defaultName is given; AssemblyName still
		// takes precedence over defaultName.
		String name = extractProjectName(defaultName == null);
		if (StringFunctions.isEmpty(name)) {
			name = defaultName;
		}

		String version = extractProjectVersion();
		if (StringFunctions.isEmpty(version)) {
			version = defaultVersion;
		}

		return new BareDependency(name, version, BareDependency.Scope.root);
	}

	/**
	 * Extracts the full set on every call and matches the name exactly; no match gives null.
	 */
	public BareDependency getDependency(String name) {
		return extractDependencies().stream().filter(x -> x.name().equals(name)).findFirst().orElse(null);
	}

	public Set<BareDependency> extractDependencies() {
		Set<BareDependency> dependencies = new HashSet<>();
		try {
			// Only PackageReference elements under an ItemGroup count. Include and Version are
			// read from an attribute or else a child element, so both the attribute form and a
			// nested <Version> element work. Any exception returns null rather than an empty set.
			List<Element> nodes = XmlParsers.extractNodes(doc, xpath, "//PackageReference[(ancestor::ItemGroup)]");
			for (Element node : nodes) {
				String include = getNodeValue(node, "Include");
				String version = getNodeValue(node, "Version");

				dependencies.add(BareDependency.createByNameAndVersion(include, version));
			}
			return dependencies;
		} catch (Exception e) {
			log.debug("Unexpected", e);
			return null;
		}
	}

	/**
	 * Clones the first PackageReference as a template and inserts the copy at the top of its
	 * group. Returns false when the file has no PackageReference. The DOM is changed, and the cached
	 * text is rewritten from it.
	 */
	public boolean addDependency(String name, String version) {
		Node dependencies = getDependenciesRootNode();
		if (dependencies == null) {
			return false;
		}

		Node spacer = null;
		Node newDependency = null;

		NodeList dependenciesChildren = dependencies.getChildNodes();
		for (int idx = 0; idx < dependenciesChildren.getLength(); idx++) {
			Node child = dependenciesChildren.item(idx);
			// The first text node before the template is kept as indentation for the new entry.
			if (child.getNodeType() == Node.TEXT_NODE && spacer == null) {
				spacer = child.cloneNode(false);
			}
			if ("PackageReference".equals(child.getNodeName())) {
				// The deep copy keeps the template's other attributes; Include and Version are
				// overwritten next and child elements removed after that.
				newDependency = child.cloneNode(true);
				break;
			}
		}

		if (newDependency == null) {
			return false;
		}

		Element elem = (Element) newDependency;
		elem.setAttribute("Include", name);
		elem.setAttribute("Version", version);

		// Removing children such as a nested <Version> leaves the version only in the attribute.
		while (newDependency.hasChildNodes()) {
			newDependency.removeChild(newDependency.getFirstChild());
		}

		Node first = dependencies.getFirstChild();

		// Both go before the original first child, giving spacer, new element, then the old
		// content.
		if (spacer != null) {
			dependencies.insertBefore(spacer, first);
		}
		dependencies.insertBefore(newDependency, first);
		changed = true;

		// Regenerating the text keeps contents in step with doc for save and later version
		// updates. If it fails, contents becomes null, so save serializes doc, but the next
		// version update rereads the source, which lacks the new entry.
		try {
			StringBuilder newContents = new StringBuilder();
			transformDocument(new StreamResult(new StringBuilderWriter(newContents)));
			contents = newContents;
		} catch (Exception ex) {
			log.warn("Unable to refresh contents", ex);
			contents = null;
		}

		return true;
	}

	private Node getDependenciesRootNode() {
		Node root = null;
		try {
			NodeList nodes = (NodeList) xpath.evaluate("//PackageReference[(ancestor::ItemGroup)]", doc,
					XPathConstants.NODESET);
			if (nodes.getLength() > 0) {
				root = nodes.item(0).getParentNode();
			}
		} catch (XPathExpressionException e) {
			log.warn("Cannot get dependencies root node", e);
		}
		return root;
	}

	public synchronized boolean updateDependencyVersion(String name, String oldVersion, String newVersion) {
		return updateDependencyVersion(name, oldVersion, newVersion, false);
	}

	/**
	 * Any exception is logged and turned into false. Synchronized with save so a text edit and a
	 * write do not interleave.
	 */
	public synchronized boolean updateDependencyVersion(String name, String oldVersion, String newVersion,
			boolean override) {
		try {
			return doUpdateDependencyVersion(name, oldVersion, newVersion, override);
		} catch (Exception ex) {
			log.warn("Unexpected!", ex);
			return false;
		}
	}

	private boolean doUpdateDependencyVersion(String name, String oldVersion, String newVersion, boolean override)
			throws IOException, SAXException, ParserConfigurationException {

		XmlrReplacer xmlr = new XmlrReplacer();

		// Two edits are registered: a Version child under a PackageReference whose Include equals
		// name, changing oldVersion to newVersion, and a Version attribute on that
		// PackageReference; override calls addTargetIfMissing on the attribute edit.
		NodeContentTransformationByPathAndParentAttribute txForContent = new NodeContentTransformationByPathAndParentAttribute(
				"ItemGroup/PackageReference/Version", oldVersion, newVersion,
				new XmlrAttribute("Include", name));

		NodeAttributeTransformationByPathAndAttribute txForAttribute = new NodeAttributeTransformationByPathAndAttribute(
				"ItemGroup/PackageReference", new XmlrAttribute("Include", name),
				new XmlrAttribute("Version", newVersion));

		if (override) {
			txForAttribute.addTargetIfMissing();
		}

		xmlr.addTransformation(txForAttribute);
		xmlr.addTransformation(txForContent);

		// The text is loaded from the source on first use, so updates after a reload start from
		// the file.
		if (contents == null) {
			contents = readContents();
		}
		StringBuilder newContents = new StringBuilder();
		int count = xmlr.generate(new CharSequenceReader(contents), new StringBuilderWriter(newContents),
				XmlrReplacer.Mode.standard);
		// The fuzzy pass runs only when the standard pass changed nothing; the buffer is cleared
		// first so the two outputs don't mix.
		if (count == 0) {
			newContents.setLength(0);
			count = xmlr.generate(new CharSequenceReader(contents), new StringBuilderWriter(newContents),
					XmlrReplacer.Mode.fuzzy);
		}
		if (count > 0) {
			// Reparsing makes doc, and so the extract methods, reflect the new text; the platform
			// default charset is used here and when reading.
			try (InputStream in = new ReaderInputStream(new CharSequenceReader(newContents),
					Charset.defaultCharset())) {
				doc = XmlParsers.parseInputstream(XmlParsers.newDocumentBuilder(), in);
			}
			contents = newContents;
			changed = true;
			return true;
		} else {
			changed |= false;
			log.debug("Unable to replace dependency {} from version {} to {}", name, oldVersion, newVersion);
			return false;
		}
	}

	/**
	 * Reads the whole source character by character with the platform default charset.
	 */
	private StringBuilder readContents() throws IOException {
		StringBuilder sb = new StringBuilder();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(source.openInputStream()))) {
			int ch;
			while ((ch = reader.read()) != -1) {
				sb.append((char) ch);
			}
		}
		return sb;
	}

	public synchronized void save() throws IOException {
		save(file);
	}

	/**
	 * Saved text wins over the DOM so text edits reach the file as produced. Any failure is
	 * wrapped in an IOException, and changed is not reset.
	 */
	public synchronized void save(File file) throws IOException {
		try {
			if (contents != null) {
				log.debug("Saving contents directly...");
				try (Writer writer = new BufferedWriter(new FileWriter(file))) {
					IOUtils.copy(new CharSequenceReader(contents), writer);
				}
			} else {
				log.debug("Saving contents using transformer...");
				transformDocument(new StreamResult(file));
			}
		} catch (Exception any) {
			log.warn("Unexpected!", any);
			throw new IOException(any);
		}
	}

	/**
	 * Serializes the DOM without an XML declaration.
	 */
	private void transformDocument(StreamResult result) throws TransformerException {
		Transformer xformer = TransformerFactory.newInstance().newTransformer();
		xformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		xformer.transform(new DOMSource(doc), result);
	}

	public boolean hasChanges() {
		return changed;
	}

	public void setNotChanged() {
		this.changed = false;
	}

	/**
	 * The attribute is preferred; the child element is consulted only when the attribute is
	 * absent.
	 */
	private String getNodeValue(Element node, String name) {
		String version = getNodeAttribute(node, name);
		if (version == null) {
			version = getChildNodeValue(node, name);
		}
		return version;
	}

	@Override
	public String toString() {
		// File-based instances print their relative location, others the source.
		return (location != null ? location : source.toString());
	}

}
