/*
 * Finds an element by the tail of its tag path and by a key attribute, then sets or adds a target
 * attribute in the text chunk the replacer hands it. isPotentiallyApplicable runs first: it checks
 * the path and, in standard mode, that the key attribute was already recorded on the current node.
 * apply then edits the buffer in place. In standard mode the buffer is a single attribute chunk.
 * In fuzzy mode the chunk may hold several attributes, which are found by position, edited, or
 * extended with a new one.
 */
package com.belraro.common.tools.xmlr;

import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Objects;

import com.belraro.common.tools.xmlr.XmlrReplacer.Mode;

public class NodeAttributeTransformationByPathAndAttribute implements NodeTransformation {

	private final String nodePath;
	private final XmlrAttribute keyAttrib;
	private final String targetKey;
	private final String targetVal;
	/**
	 * Stays false unless the fluent addTargetIfMissing() is called; only the fuzzy path reads it.
	 */
	private boolean addTargetIfMissing = false;

	public NodeAttributeTransformationByPathAndAttribute(String nodePath,
														 XmlrAttribute attribute,
														 String targetKey,
														 String targetVal) {
		this.nodePath = nodePath;
		this.keyAttrib = attribute;
		this.targetKey = targetKey;
		this.targetVal = targetVal;
	}

	public NodeAttributeTransformationByPathAndAttribute(String nodePath,
														 XmlrAttribute keyAttribute,
														 XmlrAttribute targetAttribute) {
		this(nodePath, keyAttribute,
			 targetAttribute.name,
			 targetAttribute.value);
	}

	public NodeAttributeTransformationByPathAndAttribute addTargetIfMissing() {
		addTargetIfMissing = true;
		return this;
	}

	@Override
	public boolean isPotentiallyApplicable(Deque<XmlrNode> nodes, StringBuilder buffer, Mode mode) {
		// A null target value makes the rule never match, so apply is never reached with nothing
		// to write.
		if (targetVal == null)
			return false;

		final String currentPath = NodeTransformation.computePathAsString(nodes);
		// This is a plain string suffix test, so "root/a/b" matches a nodePath of "a/b".
		if (!currentPath.endsWith(nodePath))
			return false;

		// Standard mode relies on attributes already stored on the top node by the replacer; fuzzy
		// mode defers the key check to applyWhenFuzzy.
		if (mode==Mode.standard) {
			final XmlrNode node = nodes.peek();
			return node.hasAttribute(keyAttrib);
		}
		else {
			return true;
		}
	}

	@Override
	public boolean apply(Deque<XmlrNode> nodes, StringBuilder buffer, Mode mode) {
		if (mode==Mode.standard) {
			return applyWhenStandard(buffer);
		} else if (mode==Mode.fuzzy) {
			return applyWhenFuzzy(buffer);
		} else {
			return false;
		}
	}

	private boolean applyWhenStandard(StringBuilder buffer) {
		final XmlrAttribute attr = XmlrAttribute.parse(buffer.toString());
		if (attr==null)
			return false;

		if (attr.name.equals(this.targetKey)==false)
			return false;

		// Everything after the first '=' is replaced, so ` lang="en"` with targetVal fr becomes `
		// lang="fr"`, and leading spaces are kept.
		int index = buffer.indexOf("=");
		buffer.replace(index+1, buffer.length(), "\"" + this.targetVal + "\"");

		return true;
	}

	public boolean applyWhenFuzzy(StringBuilder buffer) {
		boolean keyFound = false;
		int keyValueEnd = -1;

		final List<XmlrAttributeWithPosition> attrs = collectAttributes(buffer);
		for (XmlrAttributeWithPosition attr : attrs) {
			// Only the first attribute equal to the key in both name and value counts; keyValueEnd
			// is the index of its closing quote.
			if (attr.isEqualTo(keyAttrib) && !keyFound) {
				keyFound = true;
				keyValueEnd = attr.position + attr.value.length();
			}
		}

		if (!keyFound)
			return false;

		for (XmlrAttributeWithPosition attr : attrs) {
			// The first attribute named targetKey has only the text between its quotes replaced,
			// so the quotes and spacing stay.
			if (attr.name.equals(targetKey)) {
				buffer.replace(attr.position, attr.position + attr.value.length(), targetVal);
				return true;
			}
		}

		if (addTargetIfMissing) {
			// Insert just past the closing quote of the first matching key attribute's value. e.g.
			// `<d id="x">`: "x" is at 7, and 7+1+1 = 9 is right after the quote.
			int index = keyValueEnd+1;
			String targetText = " " + targetKey + "=\"" + targetVal + "\"";

			buffer.insert(index, targetText);

			return true;
		}

		return false;
	}

	private List<XmlrAttributeWithPosition> collectAttributes(StringBuilder buffer) {
		// handling attributes
		short status = 0;
		StringBuilder attrKey = new StringBuilder();
		StringBuilder attrVal = new StringBuilder();
		List<XmlrAttributeWithPosition> attrs = new ArrayList<XmlrAttributeWithPosition>();
		// Small state machine: 0 skips blanks, 1 reads the key up to '=', 2 waits for the opening
		// double quote, 3 reads the value up to the closing quote. An attribute still open when
		// the buffer ends is dropped.
		for (int i = 0; i < buffer.length(); i++) {
			char c = buffer.charAt(i);
			switch (status) {
			case 0: // before attr
				// Unicode space separators and whitespace such as tabs and newlines are skipped.
				if (Character.isSpaceChar(c) == false && Character.isWhitespace(c) == false) {
					status = 1;
					attrKey.append(c);
				}
				break;
			case 1: // collecting key
				// Spaces before '=' stay in the key, so `id = "x"` yields the key "id ".
				if (c == '=')
					status = 2;
				else
					attrKey.append(c);
				break;
			case 2: // collecting val (seek first ")
				if (c == '"')
					status = 3;
				break;
			case 3: // collecting val (seek last ")
				if (c == '"') {
					// The recorded position is the index of the first value character: for
					// `id="x"`, i is 5 at the closing quote, and 5-1 gives 4.
					attrs.add(new XmlrAttributeWithPosition(attrKey, attrVal, i-attrVal.length()));
					attrKey.setLength(0);
					attrVal.setLength(0);
					status = 0;
				} else {
					attrVal.append(c);
				}
				break;
			}
		}
		return attrs;
	}

	public class XmlrAttributeWithPosition extends XmlrAttribute {

		public final int position;

		public XmlrAttributeWithPosition(StringBuilder name, StringBuilder value, int position) {
			super(name.toString(), value.toString());
			this.position = position;
		}

		/**
		 * Both name and value must match; Objects.equals lets either side be null.
		 */
		public boolean isEqualTo(XmlrAttribute attr) {
			return (Objects.equals(name, attr.name) && Objects.equals(value, attr.value));
		}

		@Override
		public String toString() {
			return name + "=" + value + " @" + position;
		}

	}

}
