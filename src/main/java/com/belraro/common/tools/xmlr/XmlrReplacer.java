/*
 * Streams characters from a reader to a writer and applies registered rules to small text chunks
 * along the way. Each '<' and each end of a tag name closes a chunk. The rules get the chunk, the
 * stack of open elements and the mode, the chunk is written out, and the buffer is cleared. In
 * standard mode the stream also records quoted attributes on the current node. The number of
 * changes is capped for the whole run.
 */
package com.belraro.common.tools.xmlr;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XmlrReplacer {

	private static final Logger log = LoggerFactory.getLogger(XmlrReplacer.class);

	private static final boolean DEBUG = false;

	public enum Mode {

		standard,
		fuzzy

	}

	/**
	 * Rules are tried in the order they were added.
	 */
	private final List<NodeTransformation> nodeTxs = new ArrayList<>();

	public void addNodeContentsTransformation(String nodeName, String oldContents, String newContents) {
		addTransformation(new NodeContentTransformation(nodeName, oldContents, newContents));
	}

	public void addNodeAttributeTransformation(String nodeName, String attributeName, String oldContents, String newContents) {
		addTransformation(new NodeContentTransformationByAttribute(nodeName, attributeName, oldContents, newContents));
	}

	public void addTransformation(NodeTransformation tx) {
		nodeTxs.add(tx);
	}

	public int generate(Reader reader, Writer writer, Mode mode) throws IOException {
		// With the default limit of 1, the first successful rule stops all further edits.
		return generate(reader, writer, mode, 1);
	}

	/**
	 * Returns how many rules reported a change. A maxChanges of zero or less makes
	 * applyTransformations do nothing.
	 */
	public int generate(Reader reader, Writer writer, Mode mode, int maxChanges) throws IOException {
		Deque<XmlrNode> path = new ArrayDeque<XmlrNode>();
		int code = 0;

		int changesCount = 0;

		// Token
		short inAttr = 0;
		short inToken = 0; // 0 outside, 1 inside
		boolean inTokenName = false;
		StringBuilder tokenNameBuffer = new StringBuilder();

		// Main buffer
		boolean apply = false;
		StringBuilder mainBuffer = new StringBuilder();

		// Main loop
		char c;
		while ((code = reader.read()) != -1) {
			c = appendToMainBuffer(mainBuffer, code);

			// The '<' goes out with the text before it, so the tag name starts a fresh chunk.
			if (isTokenNameStarting(c)) {

				apply = true;
				inTokenName = true;
				tokenNameBuffer.setLength(0);

			} else if (inTokenName) {

				if (isTokenNameEnding(c)) {
					inTokenName = false;
					String token = tokenNameBuffer.toString();
					// The '/' is not stored in the name; `</a>` is recognised by the '/' that opens
					// the chunk right after the '<'.
					if (mainBuffer.charAt(0) == '/') {
						inToken = 0;
						path.pop();
					} else {
						inToken = 1;
						path.push(new XmlrNode(token));
					}
					apply = true;
				} else if (code == (int) '/') {
					// ignore /
				} else {
					tokenNameBuffer.append(c);
				}

			}

			// In fuzzy mode the chunk, for example `id="x"/>`, is offered to the rules before the
			// element is popped, so the rules still see it on the stack.
			if (isTokenSelfClosed(mainBuffer)) {
				if (mode == Mode.fuzzy) {
					changesCount += applyTransformations(path, mainBuffer, mode, maxChanges - changesCount);
				}
				path.pop();
			}

			// Counts '=' then an opening quote then a closing quote; only at that closing quote
			// does the chunk hold a full `key="value"` pair.
			if (mode == Mode.standard && inToken == 1) {

				// handling attributes
				if (inAttr == 0) {
					if (c == '=') {
						inAttr = 1;
					}
				} else if (inAttr == 1) {
					if (c == '\"') {
						inAttr = 2;
					}
				} else if (inAttr == 2) {
					if (c == '\"') {
						apply = true;
					}
				}

				if (inAttr == 2 && apply == true) {
					String buff = mainBuffer.toString();
					// After stripping whitespace, ` id="x"` splits into "id" and "\"x\"", so
					// stored values keep their quotes.
					String[] tokens= buff.replaceAll("\\s+","").split("=");
					XmlrNode node = path.peek();
					node.addAttribute(tokens[0], tokens[1]);
					inAttr = 0;
				}

			}

			// apply tx rules
			if (apply) {
				changesCount += applyTransformations(path, mainBuffer, mode, maxChanges - changesCount);
				writer.append(mainBuffer);
				mainBuffer.setLength(0);
				apply = false;
			}

		}
		// The text after the last flush is written unchanged; no rule sees it.
		writer.append(mainBuffer);
		return changesCount;
	}

	private boolean isTokenSelfClosed(StringBuilder mainBuffer) {

		if (mainBuffer.length()<2)
			return false;

		final char cc= mainBuffer.charAt(mainBuffer.length() - 1);
		final char lc= mainBuffer.charAt(mainBuffer.length() - 2);
		return lc==(int)'/' && cc==(int)'>';
	}

	private char appendToMainBuffer(StringBuilder mainBuffer, int code) {
		final char c = (char) code;
		mainBuffer.append(c);
		return c;
	}

	private boolean isTokenNameStarting(final char c) {
		return (c == '<');
	}

	private boolean isTokenNameEnding(final char c) {
		return Character.isWhitespace(c) || c == '>';
	}

	private String nameOf(XmlrNode node) {
		return XmlrNode.name(node);
	}

	private int applyTransformations(Deque<XmlrNode> path, StringBuilder mainBuffer, Mode mode, int maxChanges) {
		// The caller passes the remaining budget, so zero means the cap was already reached in an
		// earlier chunk.
		if (maxChanges==0)
			return 0;

		int count=0;
		for (NodeTransformation nodeTx : nodeTxs) {
			// The budget is checked before each rule, so a chunk can use up what is left of the
			// cap but never go beyond it.
			if (count>=maxChanges) {
				log.debug("Reached max changes of {}", maxChanges);
				break;
			}

			if (nodeTx.isPotentiallyApplicable(path, mainBuffer, mode)) {
				boolean applied = nodeTx.apply(path, mainBuffer, mode);
				if (applied)
					count++;
			}
		}

		return count;
	}

}
