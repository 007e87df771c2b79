/*
 * Holds the scope group for each of security, stability and licensing, built from a parameter
 * word, merged with another set, and converted to Scopes for the server.
 */
package com.belraro.cli.builds;

import com.belraro.cli.remote.RemoteAccount;
import com.belraro.common.concepts.Scopes;
import com.belraro.common.functions.GsonFunctions;
import com.belraro.common.functions.StringFunctions;

public class AnalysisScopes {

    public Scopes.ScopeGroup security;
    public Scopes.ScopeGroup stability;
    public Scopes.ScopeGroup licensing;

    public AnalysisScopes() {
        this(null, null, null);
    }

    public AnalysisScopes(Scopes.ScopeGroup forSecurity, Scopes.ScopeGroup forStability, Scopes.ScopeGroup forLicensing) {
        security = forSecurity;
        stability = forStability;
        licensing = forLicensing;
    }

    /**
     * Each group is merged by mergePriorityFirst with this object's group passed first; a null
     * other returns this object itself.
     */
    public AnalysisScopes merge(AnalysisScopes other) {
        if (other == null)
            return this;
        return new AnalysisScopes(
                RemoteAccount.mergePriorityFirst(this.security, other.security), 
                RemoteAccount.mergePriorityFirst(this.stability, other.stability), 
                RemoteAccount.mergePriorityFirst(this.licensing, other.licensing));
    }

    @Override
    public String toString() {
        return GsonFunctions.gson.toJson(this);
    }

    public Scopes toScopes() {
        return new Scopes(this.security, this.stability, this.licensing);
    }

    /**
     * Matching is case-insensitive after trimming, so " PROD " sets every group to prod. Any other
     * word, including null or blank, gives all groups null.
     */
    public static AnalysisScopes createFromParameter(String scopeText) {
        switch (toLowerCase(scopeText)) {
            case "all": return new AnalysisScopes(Scopes.ScopeGroup.all, Scopes.ScopeGroup.all, Scopes.ScopeGroup.all);
            case "prod": return new AnalysisScopes(Scopes.ScopeGroup.prod, Scopes.ScopeGroup.prod, Scopes.ScopeGroup.prod);
        }

        return new AnalysisScopes();
    }

    /**
     * Blank or null text maps to "" so the switch never receives null.
     */
    private static final String toLowerCase(String text) {
        return StringFunctions.isEmptyOrWhitespaces(text) ? "" : text.trim().toLowerCase();
    }

}
