/*
 * Autofix advice that records whether it came from a security or a stability finding, with its
 * safe versions and, for security, the source advisories. The security constructor needs non-null
 * safeVersions and takes patch, minor and major from them. The stability constructor sets
 * advisories to null and rebuilds the versions from the inherited latest fields.
 */
package com.belraro.cli.autofix;

import com.belraro.common.concepts.bare.BareAdvice;
import com.belraro.common.concepts.bare.BareLatestVersions;
import com.belraro.common.concepts.bare.reports.BareSecurityAdvice;
import com.belraro.common.concepts.bare.reports.BareStabilityAdvice;

import java.util.Collections;
import java.util.Set;

public class BareStabilityAdviceForAutofix extends BareStabilityAdvice {

	public enum Reason {
		security,
		stability
	}

	public final Set<BareAdvice> advisories;
	public final Reason reason;
	public final BareLatestVersions versions;

	public BareStabilityAdviceForAutofix(BareSecurityAdvice advice) {
		super(	advice.dependency.name(),
				advice.dependency.version(),
				advice.safeVersions.getLatestPatch(),
				advice.safeVersions.getLatestMinor(),
				advice.safeVersions.getLatestMajor());
		this.reason = Reason.security;
		this.advisories = Collections.unmodifiableSet(advice.advices);
		this.versions = advice.safeVersions;
	}

	public BareStabilityAdviceForAutofix(BareStabilityAdvice advice) {
		super(advice.name, advice.version, advice.latestPatch, advice.latestMinor, advice.latestMajor);
		this.reason = Reason.stability;
		this.advisories = null;
		this.versions = new BareLatestVersions(latestPatch, latestMinor, latestMajor);
	}
}
