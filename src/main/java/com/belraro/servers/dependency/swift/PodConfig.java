/*
 * Names the Podfile, the lock file and the pod executable, each read through Owner with the
 * default shown when the key is not set.
 */
package com.belraro.servers.dependency.swift;

import org.aeonbits.owner.Config;

/**
 * CocoaPods settings. Each key falls back to its default value when it is not configured.
 */
public interface PodConfig extends Config {

	@Key("pod.file")
	@DefaultValue("Podfile")
	String podFile();

	@Key("pod.lock.file")
	@DefaultValue("Podfile.lock")
	String podLockFile();

	@Key("pod.binary")
	@DefaultValue("pod")
	String podBinary();

}
