/*
 * Lists the tools a PolicyId can name, each with an oss flag. Declaration order decides how
 * PolicyIds sort.
 */
package com.belraro.isaac.common;

public enum IsaacTool {

    belraro(false),
    checkov(true),
    tfsec(true),
    self(false),
    ;

    public final boolean oss;

    IsaacTool(boolean oss) {
        this.oss = oss;
    }

}
