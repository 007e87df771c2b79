/*
 * Derives fallback SCM info from the pom.xml in root: groupId/artifactId becomes the URL and the
 * version becomes the branch, with no commit. A missing pom, or one lacking a top-level groupId or
 * artifactId, gives EMPTY. Any parse failure is rethrown as IOException.
 */
package com.belraro.cli.scminfo.providers;

import com.belraro.cli.scminfo.ScmInfo;
import com.belraro.cli.scminfo.ScmInfoProvider;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

public class PomProvider implements ScmInfoProvider {

	private static final Logger log = LoggerFactory.getLogger(PomProvider.class);

	/**
	 * One factory is shared across instances and configured once; each load creates its own
	 * DocumentBuilder from it.
	 */
	private static final DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
	static {
		documentBuilderFactory.setNamespaceAware(false);
		documentBuilderFactory.setValidating(false);
		// do not resolve external entities or DTDs while parsing
		try {
			// If the parser rejects one of these features, the remaining setFeature calls are
			// skipped and only a warning is logged. The settings after the catch still apply.
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException e) {
			log.warn("Unable to disable external entities", e);
		}
		documentBuilderFactory.setXIncludeAware(false);
		documentBuilderFactory.setExpandEntityReferences(false);
	}

	private final File root;

	public PomProvider(File root) {
		this.root = root;
	}

	@Override
	public ScmInfo load() throws IOException {
		File pom = new File(root, "pom.xml");
		if (!pom.exists()) {
			return ScmInfo.EMPTY;
		}

		try {
			DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();
			Document doc = builder.parse(pom);
			XPathFactory xfactory = XPathFactory.newInstance();
			XPath xpath = xfactory.newXPath();
			// Only direct children of the root project element are read, so a pom that declares no
			// groupId of its own gives a null mavenGroup and an EMPTY result.
			String mavenGroup = extractValueOf(doc, xpath, "/project/groupId/text()");
			String mavenArtifact = extractValueOf(doc, xpath, "/project/artifactId/text()");
			String mavenVersion = extractValueOf(doc, xpath, "/project/version/text()");

			log.debug("Maven group: {}", mavenGroup);
			log.debug("Maven artifact: {}", mavenArtifact);
			log.debug("Maven version: {}", mavenVersion);
			
			if (mavenGroup != null && mavenArtifact != null) {
				return new ScmInfo(mavenGroup + "/" + mavenArtifact, mavenVersion, null);
			} else {
				return ScmInfo.EMPTY;
			}
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	/**
	 * Evaluating as STRING turns a missing node into an empty string, which is mapped to null. Any
	 * evaluation error also yields null rather than failing the load.
	 */
	private static String extractValueOf(Document doc, XPath xpath, String path) throws XPathExpressionException {
		try {
			XPathExpression expr = xpath.compile(path);
			Object result = expr.evaluate(doc, XPathConstants.STRING);
			String value = result.toString();
			return value.isEmpty() ? null : value;
		} catch (Exception any) {
			return null;
		}
	}

}
