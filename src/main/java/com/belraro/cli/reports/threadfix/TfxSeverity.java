/*
 * Finding severities from least to most severe, assigned by ThreadfixReportGenerator.
 */
package com.belraro.cli.reports.threadfix;

public enum TfxSeverity {

	Info, 
	Low, 
	Medium, 
	High, 
	Critical; 
}
