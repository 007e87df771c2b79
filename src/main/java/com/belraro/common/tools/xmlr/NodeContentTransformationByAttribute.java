/*
 * Applies the parent's text replacement only when the chunk is exactly one `name=value` pair whose
 * name is the given attribute.
 */
package com.belraro.common.tools.xmlr;

import java.util.Deque;

import com.belraro.common.tools.xmlr.XmlrReplacer.Mode;

public class NodeContentTransformationByAttribute extends NodeContentTransformation {

	private String attribute;

	public NodeContentTransformationByAttribute(String nodeName, String attributeName, String oldContents,
												String newContents) {
		super(nodeName, oldContents, newContents);
		this.attribute = attributeName;
	}

	@Override
	public boolean apply(Deque<XmlrNode> nodes, StringBuilder buffer, Mode mode) {
		// All whitespace is removed before splitting, so ` lang = "en"` gives ["lang", "\"en\""].
		// A value containing '=' gives more than two tokens and is refused.
		final String[] tokens = buffer.toString().replaceAll("\\s+","").split("=");
		if (tokens.length == 2 && tokens[0].equals(this.attribute)) {
			return super.apply(nodes, buffer, mode);
		}

		return false;
	}
}
