/*
 * Reads SCM info from the files under root/.git without running git: the URL from the config file,
 * and the branch and commit from the ref that HEAD points to. A missing .git folder gives EMPTY.
 * Missing config or HEAD files throw IOException.
 */
package com.belraro.cli.scminfo.providers;

import com.belraro.cli.scminfo.ScmInfo;
import com.belraro.cli.scminfo.ScmInfoProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ThreadSafe
public class GitFsProvider implements ScmInfoProvider {

	private static final Logger log = LoggerFactory.getLogger(GitFsProvider.class);

	private final File root;

	public GitFsProvider(File root) {
		this.root = root;
	}

	@Override
	public ScmInfo load() throws IOException {
		File git = new File(root, ".git");
		if (!git.exists()) {
			log.debug("Folder {} not found", git);
			return ScmInfo.EMPTY;
		}

		String url = loadUrl(git);
		String headRefPath = loadHeadRefFile(git);
		String branch = loadBranch(headRefPath);
		String commit = loadCommit(git, headRefPath);
		return new ScmInfo(url, branch, commit);
	}

	private String loadUrl(File git) throws IOException {
		String url = null;
		File configFile = new File(git, "config");
		try (BufferedReader reader = new BufferedReader(new FileReader(configFile))) {
			String line;
			boolean inRemote = false;
			while ((line = reader.readLine()) != null) {
				// inRemote is never reset, so once a line starts with [remote, the first later url
				// line is taken.
				if (inRemote) {
					line = line.trim();
					if (line.startsWith("url")) {
						url = parseToken(line, '=');
						break;
					}
				} else {
					inRemote = line.startsWith("[remote");
				}
			}
		}
		log.debug("url: {}", url);
		return url;
	}

	private String loadCommit(File git, String headRefPath) throws IOException {
		String commit = null;
		if (headRefPath != null) {
			File headerRefFile = new File(git, headRefPath);
			try (BufferedReader reader = new BufferedReader(new FileReader(headerRefFile))) {
				commit = reader.readLine();
			}
		}

		log.debug("attached - commit: {}", commit);
		return commit;
	}

	/**
	 * Keeps the text after the last slash, so refs/heads/main gives main.
	 */
	private String loadBranch(String headRefPath) {
		String branch = null;
		if (headRefPath != null) {
			int i = headRefPath.lastIndexOf('/');
			branch = headRefPath.substring(i + 1);
		}

		log.debug("attached - branch: {}", branch);
		return branch;
	}

	private String loadHeadRefFile(File git) throws IOException {
		String headRefPath = null;
		File headFile = new File(git, "HEAD");
		try (BufferedReader reader = new BufferedReader(new FileReader(headFile))) {
			String line = reader.readLine();
			// For a detached HEAD the file holds a bare hash with no colon, so this gives null and
			// both the branch and the commit stay null.
			headRefPath = parseToken(line, ':');
		}
		log.debug("headRefPath: {}", headRefPath);
		return headRefPath;
	}

	/**
	 * Returns the trimmed text after the last separator, so "ref: refs/heads/main" with ':' gives
	 * "refs/heads/main". Returns null when the separator is absent.
	 */
	private String parseToken(String line, char separator) {
		int i = line.lastIndexOf(separator);
		if (i == -1) {
			return null;
		}

		return line.substring(i + 1).trim();
	}
}
