/*
 * Lists the supported languages and platforms. Each one is tagged with whether vulnerability data
 * is used and with the set of tools that handle it. A static block, which runs after every
 * constant exists, caches the BOSS and BOSSC languages for forComponents. retrieveLanguagesByTool
 * filters values() again on each call, and toRootLanguage folds scala and clojure into java.
 */
package com.belraro.common.concepts;

import com.belraro.common.functions.CollectionFunctions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public enum Language {

	// These are the languages directly handled by BOSS.

	java(false, Tool.BOSS),
	javascript(true, Tool.BOSS),
	nodejs(false, Tool.BOSS),
	python(false, Tool.BOSS),
	dotnet(false, Tool.BOSS, Tool.SASHA),
	ruby(false, Tool.BOSS),
	clojure(false, Tool.BOSS),
	scala(false, Tool.BOSS),
	php(false, Tool.BOSS),
	swift(false, Tool.BOSS),
	golang(false, Tool.BOSS),
	rust(false, Tool.BOSS),
	erlang(false, Tool.BOSS),
	perl(false, Tool.BOSS),
	cpp(false, Tool.BOSS),
	dart(false, Tool.BOSS),
	r(false, Tool.BOSS),

	// bossc
	linux(true, Tool.BOSSC),

	// Isaac

	terraform(true, Tool.ISAAC),
	cloudformation(true, Tool.ISAAC),
	kubernetes(true, Tool.ISAAC),
	serverless(true, Tool.ISAAC),
	arm(true, Tool.ISAAC),
	ansible(true, Tool.ISAAC),
	docker(true, Tool.ISAAC),
	openapi(true, Tool.ISAAC),

	// Selene

	secrets(true, Tool.SELENE),

	;

	public final boolean useVulnerabilities;

	public final Set<Tool> tools;

	private static final Language[] FOR_COMPONENTS;

	static {
		// Built once at class load; because the lookup sorts in declaration order, this holds the
		// BOSS languages in order followed by linux.
		List<Language> list = new ArrayList<>();
		list.addAll(retrieveLanguagesByTool(Tool.BOSS));
		list.addAll(retrieveLanguagesByTool(Tool.BOSSC));

		// Docker and Kubernetes are not added here
		FOR_COMPONENTS = list.toArray(new Language[0]);
	}

	private Language(boolean doUseScanning, Tool... tools) {
		this.useVulnerabilities = doUseScanning;
		this.tools = Collections.unmodifiableSet(CollectionFunctions.asSet(tools));
	}

	public static Language[] forComponents() {
		return FOR_COMPONENTS;
	}

	public static List<Language> retrieveLanguagesByTool(Tool tool) {
		// sorted() uses the enum's natural order, which is declaration order; dotnet matches both
		// BOSS and SASHA.
		return Collections.unmodifiableList(Arrays.asList(values()).stream().sorted()
				.filter(language -> language.tools.contains(tool)).collect(Collectors.toList()));
	}

	public Language toRootLanguage() {
		return (this == scala)|( this == clojure) ? java : this;
	}

}
