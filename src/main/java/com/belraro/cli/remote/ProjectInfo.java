/*
 * Plain data holder with public fields for a project, returned by Server's build, project and
 * publish calls.
 */
package com.belraro.cli.remote;

import java.util.List;

public class ProjectInfo {
	public String uuid;
	public String url;
	public boolean readonly;
	public boolean exposed;
	public boolean opensource;
	public List<String> branches;
	public String scmToken;
	public String tags;
}
