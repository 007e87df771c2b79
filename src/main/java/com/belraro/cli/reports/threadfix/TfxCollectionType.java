/*
 * Collection types a ThreadFix report can declare; ThreadfixReport always sets DEPENDENCY.
 */
package com.belraro.cli.reports.threadfix;

enum TfxCollectionType {
		SAST,
		DAST,
		DEPENDENCY,
		MIXED,
		HYBRID,
		IAST,
		NETWORK;
}
