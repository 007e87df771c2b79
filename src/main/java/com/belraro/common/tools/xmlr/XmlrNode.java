/*
 * Holds an element name and the attributes the replacer records for it while streaming, so rules
 * can check the current or parent element.
 */
package com.belraro.common.tools.xmlr;

import java.util.ArrayList;
import java.util.List;

public class XmlrNode {
	public final String name;
	public final List<XmlrAttribute> attributes;

	public XmlrNode(String name) {
		this.name = name;
		this.attributes = new ArrayList<>();
	}

	public void addAttribute(String key, String val) {
		this.attributes.add(new XmlrAttribute(key, val));
	}

	public boolean hasAttribute(XmlrAttribute attr) {
		for (XmlrAttribute attribute : attributes) {
			// The match depends on XmlrAttribute.equals. Duplicates can be added, and any one
			// match is enough.
			if (attribute.equals(attr)) {
				return true;
			}
		}

		return false;
	}

	@Override
	public String toString() {
		return "{"+name+" "+attributes+"}";
	}

	/**
	 * Null-safe name lookup, so an empty path yields null instead of throwing.
	 */
	public final static String name(XmlrNode node) {
		return node==null?null:node.name;
	}
}
