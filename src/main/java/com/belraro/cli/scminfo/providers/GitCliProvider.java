/*
 * Reads the URL, branch and commit by running git commands in the root folder through a Shell.
 * Each command's output is kept only when it is exactly one line.
 */
package com.belraro.cli.scminfo.providers;

import com.belraro.cli.scminfo.ScmInfo;
import com.belraro.cli.scminfo.ScmInfoProvider;
import com.belraro.common.system.LineGobbler;
import com.belraro.common.system.Shell;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GitCliProvider implements ScmInfoProvider {

	private static final Logger log = LoggerFactory.getLogger(GitCliProvider.class);

	private final File root;
	private final Shell shell;

	public GitCliProvider(File root, Shell shell) {
		this.root = root;
		this.shell = shell;
	}

	@Override
	public ScmInfo load() throws IOException {
		String url = executeOneLiner(root, shell, "git", "config", "--get", "remote.origin.url");

		String branch = executeOneLiner(root, shell, "git", "rev-parse", "--abbrev-ref", "HEAD");
		// A detached HEAD makes rev-parse --abbrev-ref print "HEAD", so the nearest tag is used as
		// the branch instead; a command yielding null also falls back here.
		if (branch == null || "HEAD".equals(branch)) {
			branch = executeOneLiner(root, shell, "git", "describe", "--tags", "--abbrev=0");
		}

		String commit = executeOneLiner(root, shell, "git", "rev-parse", "HEAD");

		return new ScmInfo(url, branch, commit);
	}

	private String executeOneLiner(File folder, Shell shell, String... commands) throws IOException {
		final List<String> output = new ArrayList<>();
		Shell.Options options = new Shell.Options()
				.onDirectory(folder)
				.withOutputGobbler(new LineGobbler() {
					@Override
					public void process(String type, String line) {
						log.debug("gobbled {}", line);
						output.add(line);
					}
				});
		// When exec returns null, no output is gathered and the result is null; otherwise the wait
		// is capped at 5000 ms.
		Shell.Task job = shell.exec(commands, options);
		if (job != null) {
			job.waitFor(5000L); // 5 secs
		}
		// Zero or several output lines give null, which lets the merge fill the field from a later
		// provider.
		if (output.size() == 1) {
			return output.get(0);
		} else {
			return null;
		}
	}

}
