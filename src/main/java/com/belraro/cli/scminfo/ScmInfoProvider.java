/*
 * Contract for a source of ScmInfo that may fail with IOException.
 */
package com.belraro.cli.scminfo;

import java.io.IOException;

public interface ScmInfoProvider {
	ScmInfo load() throws IOException;
}
