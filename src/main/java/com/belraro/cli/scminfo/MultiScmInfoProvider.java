package com.belraro.cli.scminfo;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * For this implementation, there is a generalization of the ScmInfoProvider. 
 * An important consideration has to be done: each properties (url, branch, commit) 
 * which is serviced by providers should be treated as a whole.
 * 
 * E.g., if a provider is able to provide branch and commit, there is no point in combine
 * providers to obtain the branch from one and the commit from another.
 * Since this path could possibly bring inconsistent information.
 * 
 * Maybe the best option here, is to treat this class as a good default provider
 *
 */
public class MultiScmInfoProvider implements ScmInfoProvider {

	private static final Logger log = LoggerFactory.getLogger(MultiScmInfoProvider.class);

	private ScmInfoProvider[] providers;

	public MultiScmInfoProvider(ScmInfoProvider... providers) {
		this.providers = providers;
	}

	@Override
	public ScmInfo load() {
		ScmInfo info = ScmInfo.EMPTY;
		for (ScmInfoProvider provider : providers) {
			ScmInfo newInfo = execute(provider);
			log.debug("Info from provider {}: {}", provider.getClass().getSimpleName(), newInfo);
			info = info.merge(newInfo);
			if (info.isComplete()) {
				log.debug("Info complete: {}", info);
				break;
			}
		}
		return info;
	}

	private ScmInfo execute(ScmInfoProvider provider) {
		String providerName = provider.getClass().getSimpleName();
		try {
			ScmInfo info = provider.load();
			log.debug("Info provided by {}: {}", providerName, info);

			return info;
		} catch (IOException e) {
			log.warn("Failed execution of provider " + providerName, e);
			return ScmInfo.EMPTY;
		}
	}
}
