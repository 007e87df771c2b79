/*
 * Licensing result for one library version: its warnings, violations, licenses and exclusion
 * UUIDs. Only exclusions is final.
 */
package com.belraro.common.concepts.bare.reports;

import java.util.Collections;
import java.util.Set;
import java.util.UUID;

public class BareLicensingEntry {
	public String name;
	public String version;
	public Set<String> warnings;
	public Set<BareLicenseViolation> violations;
	public Set<BareLicenseV2> licenses;
	public final Set<UUID> exclusions;

	public BareLicensingEntry(
			final String name,
			final String version,
			final Set<String> warnings,
			final Set<BareLicenseViolation> violations,
			final Set<BareLicenseV2> licenses) {
		// Defaults exclusions to an immutable empty set, so callers without exclusions get an
		// iterable but unmodifiable set.
		this(name, version, warnings, violations, licenses, Collections.emptySet());
	}

	public BareLicensingEntry(
			final String name,
			final String version,
			final Set<String> warnings,
			final Set<BareLicenseViolation> violations,
			final Set<BareLicenseV2> licenses,
			final Set<UUID> exclusions) {
		this.name = name;
		this.version = version;
		this.warnings = warnings;
		this.violations = violations;
		this.licenses = licenses;
		// Sets are stored as given without copying, so changes the caller makes later show
		// through; exclusions may be null.
		this.exclusions = exclusions;
	}
}
