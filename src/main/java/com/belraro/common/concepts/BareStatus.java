/*
 * Four status values, OK, PARTIAL, UNSUPPORTED and ERROR, carrying no data.
 */
package com.belraro.common.concepts;

public enum BareStatus {

	OK, PARTIAL, UNSUPPORTED, ERROR

}
