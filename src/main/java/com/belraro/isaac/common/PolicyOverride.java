/*
 * Holds optional replacement values for severity, tags and enabled. Each new* method returns the
 * override value when it is non-null and otherwise the value passed in, which is how
 * IsaacPolicy.apply lays an override onto a policy.
 */
package com.belraro.isaac.common;

import com.belraro.common.concepts.bare.BareAdvice;

public class PolicyOverride {

    public final BareAdvice.Severity severity;
    public final String tags;
    /**
     * A Boolean rather than a boolean, so null can mean "keep the source value".
     */
    public final Boolean enabled;

    public PolicyOverride(BareAdvice.Severity severity, String tags, Boolean enabled) {
        this.severity = severity;
        this.tags = tags;
        this.enabled = enabled;
    }

    @Override
    public String toString() {
        return "[sev=" + severity + ", tags=" + tags + ", on=" + enabled + "]";
    }

    public BareAdvice.Severity newSeverity(BareAdvice.Severity sourceSeverity) {
        return severity != null ? severity : sourceSeverity;
    }

    public String newTags(String sourceTags) {
        return tags != null ? tags : sourceTags;
    }

    public boolean newEnabled(boolean sourceEnabled) {
        // With enabled null and a source of false, the result is false. With enabled TRUE, it is
        // true whatever the source.
        return enabled != null ? enabled.booleanValue() : sourceEnabled;
    }

}
