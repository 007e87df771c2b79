/*
 * Holds the advisories of one language in a set of its own, so an advisory that is equal to one
 * already held is kept only once.
 */
package com.belraro.cli.contained.advisories;

import com.belraro.common.concepts.Language;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class AdvisoriesDatabase {

  private final Language language;
  private final Set<Advisory> advisories;

  public AdvisoriesDatabase(Language language) {
    this(language, new HashSet<Advisory>());
  }

  public AdvisoriesDatabase(Language language, Set<Advisory> advisories) {
    this.language = language;
    // Copies the given set, so later changes by the caller do not reach this database.
    this.advisories = new HashSet<Advisory>(advisories);
  }

  public Language language() {
    return language;
  }

  public int size() {
    return advisories.size();
  }

  public Set<Advisory> advisories() {
    // Read-only, but a live view: advisories ingested later show up through it.
    return Collections.unmodifiableSet(advisories);
  }

  public void ingest(Advisory advice) {
    // An advisory equal to one already held leaves the set unchanged.
    advisories.add(advice);
  }
}
