/*
 * Replaces the first occurrence of a text in the buffer when the tag path ends with nodePath and
 * the element just above the current one carries the given attribute. The attribute check only
 * sees attributes the replacer has stored on that parent node.
 */
package com.belraro.common.tools.xmlr;

import java.util.Deque;
import java.util.Iterator;

import com.belraro.common.tools.xmlr.XmlrReplacer.Mode;

public class NodeContentTransformationByPathAndParentAttribute  implements NodeTransformation {

	private final String nodePath;
	private final XmlrAttribute parentAttribute;
	private final String oldContents;
	private final String newContents;

	public NodeContentTransformationByPathAndParentAttribute(String nodePath,
															 String oldContents,
															 String newContents,
															 XmlrAttribute parentAttribute) {
		this.nodePath = nodePath;
		this.oldContents = oldContents;
		this.newContents = newContents;
		this.parentAttribute = parentAttribute;
	}


	@Override
	public boolean isPotentiallyApplicable(Deque<XmlrNode> nodes, StringBuilder buffer, Mode mode) {
		final String path = NodeTransformation.computePathAsString(nodes);

		if (!path.endsWith(nodePath))
			return false;

		// The head of the deque is the current node at index 0, so index 1 is its parent.
		final XmlrNode parent = getElementAt(nodes, 1);
		return parent.hasAttribute(parentAttribute);
	}


	@Override
	public boolean apply(Deque<XmlrNode> nodes, StringBuilder buffer, Mode mode) {
		// Unlike NodeContentTransformation, a missing text returns false here instead of reaching
		// replace.
		int index = buffer.indexOf(oldContents);
		if (index==-1) {
			return false;
		}

		buffer.replace(index, index+oldContents.length(), newContents);

		return true;
	}

	/**
	 * Walks from the head; if the deque has fewer than index+1 nodes, it returns the last node
	 * visited instead, and null when the deque is empty.
	 */
	public static XmlrNode getElementAt(Deque<XmlrNode> nodes, int index) {
		XmlrNode res = null;
		int i = 0;
		Iterator<XmlrNode> it=nodes.iterator();
		while(it.hasNext()) {
			res = it.next();
			if (i++==index)
				break;
		}
		return res;
	}
}
