/*
 * Holds the progress and outcome of one build behind synchronized accessors, so one thread can
 * record progress or the final result while another reads it.
 */
package com.belraro.cli.contained;

import com.belraro.cli.remote.ProjectInfo;

import java.time.LocalDateTime;

public class ContainedStatus {

  private ProjectInfo project;
  private String what;
  private String status;
  private String when;
  private ContainedResult results;

  public ContainedStatus(ProjectInfo project) {
    this.project = project;
    this.status = "";
  }

  public synchronized ProjectInfo getProject() {
    return project;
  }

  public synchronized String getWhat() {
    return what;
  }

  public synchronized String getStatus() {
    return status;
  }

  public synchronized String getWhen() {
    return when;
  }

  public synchronized void update(String what) {
    this.what = what;
    // The time is local and has no zone, in LocalDateTime's text form, e.g.
    // "2020-01-31T10:15:30.123".
    this.when = LocalDateTime.now().toString();
  }

  public synchronized void finished(ContainedResult result) {
    // The result stays null until this is called, so readers can tell a running build from a
    // finished one.
    this.results = result;
  }

  public synchronized ContainedResult getResult() {
    return results;
  }

}
