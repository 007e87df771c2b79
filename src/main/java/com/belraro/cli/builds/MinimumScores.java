/*
 * Holds optional minimum security, stability and licensing scores, where null means no minimum is
 * set. NONE has all three unset, and fromThresholds maps a null Thresholds to it. mergeMissings
 * combines each score with the other's through RemoteAccount.mergePriorityFirst, passing this
 * object's value first. mergeToMinimums keeps the larger value per score and ignores nulls.
 */
package com.belraro.cli.builds;

import com.belraro.cli.remote.RemoteAccount;
import com.belraro.common.concepts.Thresholds;
import com.belraro.common.functions.GsonFunctions;

public class MinimumScores {
    
    public static final MinimumScores NONE = new MinimumScores();
    
    public final Integer security;
    public final Integer stability;
    public final Integer licensing;

    public MinimumScores() {
        this(null, null, null);
    }

    public MinimumScores(Integer security, Integer stability, Integer licensing) {
        this.security = security;
        this.stability = stability;
        this.licensing = licensing;
    }
    
    /**
     * True when at least one minimum is set.
     */
    public boolean isPopulated() {
        return ((this.security != null) || (this.stability != null) || (this.licensing != null));
    }
    
    public MinimumScores mergeMissings(MinimumScores other) {
        if (other == null) return this;

        return new MinimumScores(
           RemoteAccount.mergePriorityFirst(security, other.security),
           RemoteAccount.mergePriorityFirst(stability, other.stability),
           RemoteAccount.mergePriorityFirst(licensing, other.licensing));
    }
    
    /**
     * A null other returns this object. Per score the larger value wins and a null side is
     * ignored; e.g. (50, null, 30) with (70, 40, null) gives (70, 40, 30).
     */
    public MinimumScores mergeToMinimums(MinimumScores other) {
        if (other == null) return this;
        
        return new MinimumScores(
                mergeToMax(security, other.security),
                mergeToMax(stability, other.stability),
                mergeToMax(licensing, other.licensing));
    }
    
    private Integer mergeToMax(Integer v1, Integer v2) {
        if (v1 == null)
            return v2;
        if (v2 == null)
            return v1;
        return Math.max(v1, v2);
    }
    
    @Override
    public String toString() {
        return GsonFunctions.gson.toJson(this);
    }

    public static MinimumScores fromThresholds(Thresholds thresholds) {
        if (thresholds == null) 
            return NONE;
        return new MinimumScores(thresholds.minSecurityScore, thresholds.minStabilityScore, thresholds.minLicensingScore);
    }
}
