/*
 * Loads two CSV lists of CWE entries into id-keyed maps at construction and only reads them
 * afterwards. find is an exact id lookup. findBestMatch turns free text into a lowercase word set
 * and scores every entry's summary against it. It returns an entry only when that entry is the
 * single top scorer, trying the belraro list only if the mitre list gives no unique hit.
 */
package com.belraro.cli.reports;

import com.belraro.common.functions.CollectionFunctions;
import com.belraro.common.functions.GsonFunctions;
import com.belraro.common.functions.StringFunctions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves CWE entries from two bundled CSV lists, "mitre" and "belraro". Every lookup consults
 * the mitre list before the belraro one.
 */
public class CWEDatabase {

	private static final Logger log = LoggerFactory.getLogger(CWEDatabase.class);
	
	public static class CWEData {
		
		public final String id;
		public final String summary;
		public final String description;
		
		public CWEData(String id, String summary, String description) {
			this.id = id;
			this.summary = summary;
			this.description = description;
		}
	}
	
	/**
	 * Keyed by the text before a line's first comma; a later line with the same id replaces the
	 * earlier one.
	 */
	private Map<String,CWEData> mitre;
	private Map<String,CWEData> belraro;
	
	
	/**
	 * Any exception from loading is logged and swallowed, so construction never throws.
	 */
	public CWEDatabase() {
		try {
			loadCWES();
		} catch (Exception any) {
			log.warn("Unexpected");
		}
	}
	
	
	/**
	 * An id found in the mitre list wins over the same id in the belraro list. Returns null when
	 * neither list holds the id.
	 */
	public CWEData find(String cwe) {
		CWEData data = mitre.get(cwe);
		if (data==null) {
			data = belraro.get(cwe);
		}
		return data;
	}
	
	
	public CWEData findBestMatch(String description) {
		// Splitting on whitespace, parentheses, '|', '.' and apostrophes turns "(ASP.NET" into "",
		// "asp" and "net"; empty pieces can enter the set but never match, since computeScore
		// ignores summary words shorter than three characters.
		Set<String> words = CollectionFunctions.asSet(description.toLowerCase().split("\\s+|\\)|\\(|\\||\\.|'"));
		
		CWESearchResult mitreMatch = findBestMatch(mitre, words);
		// A unique best hit in the mitre list is returned at once, and the belraro list is not
		// scored.
		if (mitreMatch.count==1) {
			return mitreMatch.cwe;
		}
		
		CWESearchResult belraroMatch = findBestMatch(belraro, words);
		
		// When the two scores are equal, the belraro result is preferred.
		CWESearchResult res = mitreMatch.score>belraroMatch.score ? mitreMatch : belraroMatch;
		
		return res.count==1 ? res.cwe : null;
	}
	
	
	/**
	 * When no entry scores above zero the result is null, the score 0 and the count equal to the
	 * map's size, which findBestMatch then rejects.
	 */
	private CWESearchResult findBestMatch(Map<String, CWEData> cwes, Set<String> words) {
		int count = 0;
		int maxScore = 0;
		CWEData result = null;
		
		for (CWEData cwe : cwes.values()) {
			int score = computeScore(cwe.summary, words);
			
			// A new maximum resets the tie count to 1; among tied entries the one kept depends on
			// HashMap iteration order, but any tie makes findBestMatch return nothing for that
			// list.
			if (score>maxScore) {
				result = cwe;
				maxScore = score;
				count = 1;
			} else
				if (score==maxScore) {
					count++;
				}
		}
		
		return new CWESearchResult(result, maxScore, count);
	}
	
	
	/**
	 * Each occurrence of a summary word of three or more characters counts, so "Improper Input
	 * Validation" against {improper, input} scores 2. Summary words are split on whitespace only,
	 * so one with attached punctuation like "(xss)" cannot match.
	 */
	private int computeScore(String summary, Set<String> lookupWords) {
		int score = 0;
		String[] summaryWords = summary.toLowerCase().split("\\s+");
		for (String summaryWord : summaryWords) {
			if (summaryWord.length()>=3) {
				if (lookupWords.contains(summaryWord)) {
					score++;
				}
			}
		}
		return score;
	}


	private void loadCWES() throws IOException {
		mitre      = loadCWES("/cwe-lists/mitre.csv");
		belraro   = loadCWES("/cwe-lists/belraro.csv");
	}
	
	
	/**
	 * The first two commas split the fields and the description keeps any later commas:
	 * 79,"Scripting",a, b gives id 79, summary Scripting and description "a, b".
	 */
	private Map<String, CWEData> loadCWES(String filename) throws IOException {
		Map<String,CWEData> cwes = new HashMap<>();
		
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream(filename)))) {
			String line;
			while ((line=reader.readLine())!=null) {
				if (StringFunctions.isEmptyOrWhitespaces(line)) {
					continue;
				}
				int firstComma = line.indexOf(',');
				int secondComma = line.indexOf(',', firstComma+1);
				if (firstComma!=-1 && secondComma!=-1) {
					String cwe = line.substring(0, firstComma);
					String summary = unquote(line.substring(firstComma+1, secondComma));
					String description = unquote(line.substring(secondComma+1));
					
					CWEData data = new CWEData(cwe, summary, description);
					cwes.put(cwe, data);
				} else {
					log.warn("Unable to parse line {}", line);
				}
			}
		}
		
		return cwes;
	}
	
	
	/**
	 * Strips one surrounding pair of double quotes only when the text is longer than two
	 * characters, so a bare pair of quotes is kept.
	 */
	private String unquote(String text) {
		if (text.length()>2) {
			if (text.charAt(0)=='"' && text.charAt(text.length()-1)=='"') {
				return text.substring(1, text.length ()-1);
			}
		}
		return text;
	}
	
	
	static class CWESearchResult {
		
		final CWEData cwe;
		final int score; 
		final int count; 
		
		CWESearchResult(CWEData cwe, int score, int count) {
			this.cwe = cwe;
			this.score = score;
			this.count = count;
		}
	}

	
	
	/**
	 * Tests
	 */
	public static void main(String[] args) {
		CWEDatabase db = new CWEDatabase();
		showMatch(db, "A security feature bypass vulnerability exists in the way Microsoft ASP.NET Core parses encoded cookie names.The ASP.NET Core cookie parser decodes entire cookie strings which could allow a malicious attacker to set a second cookie with the name being percent encoded.The security update addresses the vulnerability by fixing the way the ASP.NET Core cookie parser handles encoded names., aka 'Microsoft ASP.NET Core Security Feature Bypass Vulnerability'.");
		showMatch(db, "A denial of service vulnerability exists when ASP.NET Core improperly handles web requests, aka 'ASP.NET Core Denial of Service Vulnerability'.");
	}

	/**
	 * Prints each sample text and its best match as JSON to standard error.
	 */
	private static void showMatch(CWEDatabase db, String text) {
		CWEData data = db.findBestMatch(text);
		System.err.println("\n" + text);
		System.err.println(GsonFunctions.prettyGson.toJson(data));
	}
}
