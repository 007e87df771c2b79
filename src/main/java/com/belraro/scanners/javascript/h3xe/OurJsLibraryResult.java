/*
 * Wraps one library detection from the retire.js repository together with the JsFile it was found
 * in, the set of paths where it was seen, an optional detected name and a flag for a verified
 * name. Callers are expected to test a pair with canMerge and then fold one into the other with
 * merge. Relevance adds BareComponent weights for each kind of evidence held. merge uses that
 * weight to decide whether the other result's version replaces this one.
 */
package com.belraro.scanners.javascript.h3xe;

import com.h3xstream.retirejs.repo.JsLibraryResult;
import com.belraro.common.concepts.bare.BareComponent;
import com.belraro.scanners.javascript.JsFile;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OurJsLibraryResult extends JsLibraryResult {
	private static final Logger log = LoggerFactory.getLogger(OurJsLibraryResult.class);
	
	private JsFile file;
	/**
	 * Paths where this library was seen; it starts empty and grows through addLocation and merge,
	 * and duplicate paths collapse because it is a set.
	 */
	private Set<String> locations;
	private String detectedName;
	private boolean verifiedName = false;
	
	public OurJsLibraryResult(JsLibraryResult result, JsFile file, String detectedName) {
		super(result.getLibrary(), result.getVuln(), result.getDetectedVersion(), result.getRegexRequest(), result.getRegexResponse());
		this.file = file;
		this.locations = new HashSet<>();
		this.detectedName = detectedName;
	}
	
	public boolean isVerifiedName() {
		return verifiedName;
	}
	
	public boolean isMinified() {
		return this.file.minified;
	}
	
	public JsFile getFile() {
		return file;
	}

	public String getDetectedName() {
		return detectedName;
	}
	
	public String getLibraryName() {
		return getLibrary().getName();
	}
	
	public String[] getSha1s() {
		return getFile().sha1s;
	}

	/**
	 * A detected or verified name wins; otherwise the repository library's name is used.
	 */
	public String getFinalName() {
		return detectedName != null ? detectedName : getLibraryName();
	}
	
	public Set<String> getLocations() {
		return locations;
	}

	public void addLocation(String path) {
		this.locations.add(path);
	}

	public String toString() {
		return "name="+detectedName+
				", libName="+getLibraryName()+
				", libVersion="+getDetectedVersion()+
				", relevance="+getRelevance()+
				", file="+file;
	}

	/**
	 * The test is not symmetric: when the versions differ, a versioned other is refused outright,
	 * while a version-less other is accepted only if it shares a location with this result.
	 */
	public boolean canMerge( OurJsLibraryResult other ) {
		// Other names
		if ( ! getLibraryName().equals(other.getLibraryName()) )
			return false;

		// Conflicting detections?
		if ( getDetectedName() != null && other.getDetectedName() != null )
			if ( ! getDetectedName().equals(other.getDetectedName()) ) 
				return false;
			
		// Conflicting versions?
		if ( ! Objects.equals(getDetectedVersion(), other.getDetectedVersion())) {
			// For example, this holds 1.2 and other holds null: the two merge only if some pair of
			// locations matches or looks alike.
			if ( other.getDetectedVersion() != null )
				return false; 
			else
				return this.hasLocationInCommon(other);
		}
		
		return true;
	}

	private boolean hasLocationInCommon(OurJsLibraryResult other) {
		try {
			for( String thisLocation : locations )
				for( String otherlocation : other.locations )
					if ( thisLocation.equals(otherlocation) || havePathInCommon(thisLocation, otherlocation) )
						return true;
			return false;
		} catch( Exception any ) {
			log.warn("Unexpected", any);
			return false;
		}
	}

	/**
	 * Paths are compared both front-aligned and end-aligned, so a shared file name counts even
	 * when the prefixes differ in length. For example, "a/lib.js" and "bb/lib.js" fail
	 * front-aligned, but reversed as "sj.bil/a" against "sj.bil/bb" the first 7 of 8 characters
	 * match, and 7 is more than 4.
	 */
	private boolean havePathInCommon(String thisLocation, String otherlocation) {
		return areSimilar(thisLocation, otherlocation)
		        || areSimilar(reverse(thisLocation), reverse(otherlocation));
	}

	private boolean areSimilar(String one, String two) {
		int count = 0;
		int max = Math.min(one.length(), two.length());
		for( int i=0; i<max; i++)
			if ( one.charAt(i) == two.charAt(i))
				count++;
		return count > (max/2); // more than half of the characters match in the same position
	}

	private String reverse(String text) {
		return new StringBuffer(text).reverse().toString();
	}

	/**
	 * Sum of the BareComponent weights for each kind of evidence present. merge compares two such
	 * sums.
	 */
	public int getRelevance() {
		int relevance = 0;
		
		if ( getDetectedVersion() != null )
			relevance += BareComponent.HAS_DETECTED_VERSION;
		
		if ( getSha1s().length > 0)
			relevance += BareComponent.HAS_LOCAL_SHAS;
		
		if ( getDetectedName() != null )
			relevance += BareComponent.HAS_DETECTED_NAME;
		
		if ( this.verifiedName )
			relevance += BareComponent.HAS_VERIFIED_NAME;
		
		return relevance;
	}

	public void merge(OurJsLibraryResult other) {
		// Both scores are taken before any field changes, so the version decision reflects the
		// results as they were before this merge.
		int othrRelevance = other.getRelevance();
		int thisRelevance = this.getRelevance();
		
		if ( other.detectedName != null )
			this.detectedName = other.detectedName;
		
		// The file with SHA-1s replaces this one, so getSha1s and isMinified then describe the
		// other file.
		if ( other.getSha1s().length > 0 )
			this.file = other.file; 
		
		// Take the other version only if the other result is more relevant
		if ( other.getDetectedVersion() != null && othrRelevance > thisRelevance )
			this.setDetectedVersion(other.getDetectedVersion());
			
		this.locations.addAll(other.locations);
	}

	public void setVerifiedName(String name) {
		this.verifiedName = true;
		this.detectedName = name;
	}
}
