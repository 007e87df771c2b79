/*
 * Parses a packages.config XML from a Source at construction and turns each package element into a
 * compile-scope dependency named by its id attribute and versioned by its version attribute. Parse
 * failures surface from the constructor as IOException; errors during extraction are logged and
 * the list built so far is returned.
 */
package com.belraro.servers.dependency.dotnet;

import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.io.FileSource;
import com.belraro.common.io.Source;
import com.belraro.common.tools.XmlParsers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PackagesConfig {

	private static final Logger log = LoggerFactory.getLogger(PackagesConfig.class);

	private final Source source;
	private XPath xpath;
	private Document doc;

	/**
	 * Parsing happens here, so an instance always has a document.
	 */
	public PackagesConfig(Source source) throws IOException {
		this.source = source;
		parse();
	}

	private void parse() throws IOException {
		try {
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

	public List<BareDependency> extractDependencies() {
		List<BareDependency> res = new ArrayList<>();
		try {
			// Matches package elements at any depth, not only direct children of the root.
			String query = "//package";
			NodeList nodes = (NodeList) xpath.evaluate(query, doc, XPathConstants.NODESET);

			for (int idx = 0; idx < nodes.getLength(); idx++) {
				BareDependency dep = extractDependencyFrom(nodes.item(idx));
				if (dep != null) {
					res.add(dep);
				}
			}
		} catch (Exception e) {
			log.warn("Unexpected", e);
		}
		return res;
	}

	/**
	 * getAttribute gives an empty string for a missing attribute, so such a package still yields a
	 * dependency with an empty name or version.
	 */
	private BareDependency extractDependencyFrom(Node depnode) {
		Element e = (Element) depnode;
		String name = e.getAttribute("id");
		String version = e.getAttribute("version");
		return new BareDependency(name, version, BareDependency.Scope.compile);
	}

	/**
	 * Manual check that prints the dependency count and each dependency to stderr.
	 */
	public static void main(String[] args) throws IOException {
		File target = new File(
				"/home/devuser/projects/workspace/tmp.net/google-api-dotnet-client-samples/ResumableUpload.CS.Sample/packages.config");
		System.err.println(target);
		PackagesConfig pc = new PackagesConfig(new FileSource(target));
		List<BareDependency> dependencies = pc.extractDependencies();
		System.err.println("Total dependencies: " + dependencies.size());
		for (BareDependency dependency : dependencies) {
			System.err.println(dependency);
		}
	}

}
