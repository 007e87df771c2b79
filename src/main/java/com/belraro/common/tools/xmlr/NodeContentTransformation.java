/*
 * Replaces the first occurrence of a fixed text in the buffer when the current, innermost element
 * has the given name; the mode is ignored.
 */
package com.belraro.common.tools.xmlr;

import java.util.Deque;

import com.belraro.common.tools.xmlr.XmlrReplacer.Mode;

public class NodeContentTransformation implements NodeTransformation {
	
	private String node;
	private String oldContents;
	private String newContents;
	
	public NodeContentTransformation(String nodeName, String oldContents, String newContents) {
		this.node = nodeName;
		this.oldContents = oldContents;
		this.newContents = newContents;
	}

	@Override
	public boolean isPotentiallyApplicable(Deque<XmlrNode> nodes, StringBuilder buffer, Mode mode) {
		String nodeName = XmlrNode.name(nodes.peek());
		if (!node.equals(nodeName))
			return false;

		// The same text search is repeated in apply, so both checks see the same buffer.
		return (buffer.indexOf(oldContents)!=-1);
	}

	@Override
	public boolean apply(Deque<XmlrNode> nodes, StringBuilder buffer, Mode mode) {
		// This relies on isPotentiallyApplicable having found the text; an index of -1 would make
		// replace throw.
		int index = buffer.indexOf(oldContents);
		buffer.replace(index, index+oldContents.length(), newContents);
		return true;
	}

}
