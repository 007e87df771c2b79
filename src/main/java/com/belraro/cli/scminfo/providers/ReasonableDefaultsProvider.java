package com.belraro.cli.scminfo.providers;

import com.belraro.cli.scminfo.ScmInfo;
import com.belraro.cli.scminfo.ScmInfoProvider;

import java.io.File;
import java.io.IOException;

/**
 * This class represents a sort of Plan B: if everything else fails, use the name of the root folder
 *
 */
public class ReasonableDefaultsProvider implements ScmInfoProvider {

	/**
	 * Last in the chain, so these values only fill fields no earlier provider set.
	 */
	private final File root;

	public ReasonableDefaultsProvider(File root) {
		this.root = root;
	}

	@Override
	public ScmInfo load() throws IOException {
		// The commit stays null, so this provider alone never makes the info complete.
		return new ScmInfo(
				root.getName(),
				"head",
				null);
	}

}
