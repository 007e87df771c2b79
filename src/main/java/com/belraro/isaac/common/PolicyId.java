/*
 * Identifies a policy by the tool that defines it and by that tool's id string, and Jackson
 * serializes it through the two annotated fields. equals and hashCode treat the id without regard
 * to case. compareTo orders by tool and then by id. convertToString and convertFromString give a
 * "tool-id" text form that parses back to an equal PolicyId when the id is non-empty.
 */
package com.belraro.isaac.common;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PolicyId implements Comparable<PolicyId> {

    private final static Logger log = LoggerFactory.getLogger(PolicyId.class);

    @JsonProperty
    private IsaacTool tool;
    @JsonProperty
    private String id;

    public PolicyId(IsaacTool tool, String id) {
        this.tool = tool;
        this.id = id;
    }

    public IsaacTool tool() {
        return tool;
    }

    public String id() {
        return id;
    }

    @Override
    public String toString() {
        return id + ":" + tool;
    }

    // ids are compared case-insensitively, so the hash uses the upper-cased id
    @SuppressWarnings("squid:S2097")
    @Override
    public int hashCode() {

        int result = 1;
        final int prime = 31; // = 0x001F;
        // A null id contributes 0, which matches equals treating two null ids as equal.
        result = prime * result + ((id == null) ? 0 : id.toUpperCase().hashCode());
        result = prime * result + ((tool == null) ? 0 : tool.hashCode());
        return result;
    }

    @SuppressWarnings("squid:S2097")
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        PolicyId other = (PolicyId) obj;
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equalsIgnoreCase(other.id))
            return false;
        if (tool != other.tool)
            return false;
        return true;
    }

    @Override
    public int compareTo(PolicyId o) {
        // Tools sort in IsaacTool declaration order, so checkov comes before tfsec, and ties are
        // broken by String.compareTo on the id.
        int dx = this.tool.compareTo(o.tool);
        if (dx == 0) {
            dx = this.id.compareTo(o.id);
        }
        return dx;
    }

    public String convertToString() {
        return tool.name() + "-" + id;
    }

    public static PolicyId convertFromString(String text) {

        // Splits at the first '-', so the id may itself contain dashes: "tfsec-a-b" gives tool
        // tfsec and id "a-b". Text with no dash returns null.
        int i = text.indexOf('-');

        if (i == -1) {
            log.warn("Cannot convert NULL text");
            return null;
        }

        try {
            // An unknown tool name, or one in the wrong case, makes valueOf throw. The catch below
            // turns that into null.
            IsaacTool tool = IsaacTool.valueOf(text.substring(0, i));
            String id = text.substring(i + 1);

            // An empty id, as in "checkov-", is forced into the catch and so returns null with a
            // warning.
            if (id.isEmpty())
                throw new NullPointerException("id is null in text " + text);

            return new PolicyId(tool, id);

        } catch (Exception ex) {
            log.warn("Cannot convert text '{}'", text);
            return null;
        }
    }
}
