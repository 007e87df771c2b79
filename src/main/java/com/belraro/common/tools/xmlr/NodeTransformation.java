/*
 * Defines the contract of a rule: the replacer first asks isPotentiallyApplicable and, only on
 * true, calls apply, which edits the buffer in place and reports whether it changed it.
 * computePathAsString turns the open-element stack into a slash-joined path.
 */
package com.belraro.common.tools.xmlr;

import java.util.Deque;
import java.util.Iterator;

import com.belraro.common.tools.xmlr.XmlrReplacer.Mode;

public interface NodeTransformation {
	public boolean isPotentiallyApplicable(Deque<XmlrNode> nodes, StringBuilder buffer, Mode mode);
	public boolean apply(Deque<XmlrNode> nodes, StringBuilder buffer, Mode mode);

	public static String computePathAsString(Deque<XmlrNode> nodes) {
		final StringBuilder currentPathBuf = new StringBuilder();
		// Nodes are pushed at the head, so the descending iterator runs from the outermost element
		// to the current one: for the stack [c, b, a] it gives "a/b/c". An empty stack gives "".
		Iterator<XmlrNode> it=nodes.descendingIterator();
		while (it.hasNext()) {
			if (currentPathBuf.length()!=0) {
				currentPathBuf.append("/");
			}
			currentPathBuf.append(it.next().name);
		}
		return currentPathBuf.toString();
	}
}
