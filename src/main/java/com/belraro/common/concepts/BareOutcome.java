/*
 * Three verdict values, PASS, FAIL and UNDECLARED, carrying no data.
 */
package com.belraro.common.concepts;

public enum BareOutcome {

	PASS, FAIL, UNDECLARED

}
