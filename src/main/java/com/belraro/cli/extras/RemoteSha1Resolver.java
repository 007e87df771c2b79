package com.belraro.cli.extras;

import com.belraro.cli.remote.Server;
import com.belraro.common.concepts.Language;
import com.belraro.common.concepts.bare.BareComponent;
import com.belraro.servers.dependency.Sha1Resolver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends lookups in slices. When a request fails, the slice is halved and retried instead of giving
 * up.
 */
public class RemoteSha1Resolver implements Sha1Resolver {

	public interface Callback {
		void onProgress(int done, int total);
	}

	private static final Logger log = LoggerFactory.getLogger(RemoteSha1Resolver.class);

	private final Server server;
	private final Language language;
	private final Callback callback;

	/**
	 * Default slice sizes. Values below 1 are not checked, so callers must pass at least 1.
	 */
	private int maxRequestSliceForSha1s = 20;
	private int maxRequestSliceForNames = 100;

	public RemoteSha1Resolver(Server server, Language language, Callback callback) {
		this.server = server;
		this.language = language;
		this.callback = callback;
	}

	/**
	 * 
	 * Sets the maximum slice length when requesting sha1s. This is by default set
	 * to 20 but can be adjusted for whatever reason. Call this method before
	 * calling {@link #findComponentsBySHa1(Collection)}.
	 * 
	 * @param maxRequestSliceForSha1s
	 */
	public void setMaxRequestSliceForSha1s(int maxRequestSliceForSha1s) {
		this.maxRequestSliceForSha1s = maxRequestSliceForSha1s;
	}

	/**
	 * 
	 * Sets the maximum slice length when requesting names. This is by default set
	 * to 100 but can be adjusted for whatever reason. Call this method before
	 * calling {@link #findComponentsByName(Collection)}.
	 * 
	 * @param maxRequestSliceForNames
	 */
	public void setMaxRequestSliceForNames(int maxRequestSliceForNames) {
		this.maxRequestSliceForNames = maxRequestSliceForNames;
	}

	/**
	 * Finds all components associated with these sha1s using the Belraro server.
	 * 
	 * @param sha1s
	 * @return a map of sha1 with associated components (an array)
	 * @throws IOException
	 */
	@Override
	public Map<String, BareComponent[]> findComponentsBySHa1(Collection<String> sha1s) throws IOException {
		log.info("Will try to resolve {} sha1s...", sha1s.size());
		log.debug("sha1s: {}", sha1s);

		return findComponents(sha1s, new Finder() {
			@Override
			public Map<String, BareComponent[]> findComponents(Collection<String> sha1s) throws IOException {
				return server.findComponentsBySha1(sha1s, language);
			}
		}, maxRequestSliceForSha1s);
	}

	/**
	 * Finds all components associated with these names using the Belraro server.
	 * 
	 * @param names
	 * @return a map of name with associated components (an array)
	 * @throws IOException
	 */
	@Override
	public Map<String, BareComponent[]> findComponentsByName(Collection<String> names) throws IOException {
		log.info("Will try to resolve {} names...", names.size());
		log.debug("names: {}", names);

		return findComponents(names, new Finder() {
			@Override
			public Map<String, BareComponent[]> findComponents(Collection<String> names) throws IOException {
				return server.findComponentsByName(names, language);
			}
		}, maxRequestSliceForNames);
	}

	// -------------------------------------------------------------------------------
	// Privates
	// -------------------------------------------------------------------------------

	private Map<String, BareComponent[]> findComponents(Collection<String> idensToFind, Finder finder, int initialSliceSize)
			throws IOException {
		Map<String, BareComponent[]> results = new HashMap<>();

		// Capped at the input size. An empty input gives 0, the loop never runs, and only the
		// final (0, 0) progress call happens.
		int sliceSize = Math.min(initialSliceSize, idensToFind.size());
		List<String> allIdens = new ArrayList<>(idensToFind);

		log.debug("Slice size is {}", sliceSize);
		while (allIdens.size() != 0) {
			try {
				// Runs again with the same numbers after a failed attempt, because nothing was
				// removed.
				invokeCallback(idensToFind.size() - allIdens.size(), idensToFind.size());

				int size = Math.min(sliceSize, allIdens.size());
				log.debug("Finding {} elements, {} remaining...", size, allIdens.size());
				// The slice is always taken from the head. After a failure the same leading ids
				// are retried with the smaller size.
				List<String> slice = allIdens.subList(0, size);

				Map<String, BareComponent[]> compos = finder.findComponents(slice);

				// aggregating results
				results.putAll(compos);

				// removing slice from list
				allIdens.removeAll(slice);
			} catch (IOException ex) {
				// Rethrown only once single-id requests fail. For example 20 halves to 10, 5, 2,
				// 1, so that is five failures on the same head id.
				if (sliceSize == 1) {
					log.error("Unable to resolve names, even if a 1 element slice is used", ex);
					throw ex;
				}
				int oldSize = sliceSize;
				// Integer division, so 3 becomes 1.
				sliceSize /= 2;
				log.warn("IOException caught - reducing slice size from {} to to {}", oldSize, sliceSize);
			}
		}

		// results holds only the keys the server returned, so its size can be below the input
		// size.
		log.debug("Found overall {}/{} idens", results.size(), idensToFind.size());
		// Always reports completion as total/total, even if some ids were not resolved.
		invokeCallback(idensToFind.size(), idensToFind.size());
		return results;
	}

	private void invokeCallback(int count, int total) {
		if (callback != null) {
			callback.onProgress(count, total);
		}
	}

	/**
	 * Lets the sha1 and name lookups share the slicing and retry logic.
	 */
	private interface Finder {
		Map<String, BareComponent[]> findComponents(Collection<String> idens) throws IOException;
	}

}
