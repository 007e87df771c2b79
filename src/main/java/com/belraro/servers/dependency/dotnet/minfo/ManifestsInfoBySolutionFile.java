package com.belraro.servers.dependency.dotnet.minfo;

import com.belraro.common.concepts.Language;
import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.servers.dependency.ManifestsInfo;
import com.belraro.servers.dependency.dotnet.DotnetRunner;
import com.belraro.servers.dependency.dotnet.ProjectManifest;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Manifest info for a dotnet solution file and the projects it lists. The project list starts
 * empty and is filled only through addProject.
 */
public class ManifestsInfoBySolutionFile implements ManifestsInfo {

    private String toolName;
    private File solution;
    private List<ProjectManifest> projects;

    public ManifestsInfoBySolutionFile(DotnetRunner tool, File solution) {
        this.toolName = tool.getName();
        this.solution = solution;
        this.projects = new ArrayList<>();
    }

    @Override
    public Language language() {
        return Language.dotnet;
    }

    @Override
    public String toolName() {
        return this.toolName;
    }

    public File getSolution() {
        return this.solution;
    }

    /**
     * Returns the live list, so changes made by a caller show up in later reads and in toString.
     */
    public List<ProjectManifest> getProjects() {
        return this.projects;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("[");
        builder.append("type=");
        builder.append(this.type());
        builder.append(", tool=");
        builder.append(this.toolName);
        builder.append(", solution=");
        builder.append(this.solution);
        builder.append(", projects=");
        builder.append(this.projects);
        builder.append("]");
        return builder.toString();
    }

    /**
     * No duplicate check is made, so adding the same file twice lists it twice.
     */
    public void addProject(BareDependency.Scope scope, File file) {
        this.projects.add(new ProjectManifest(scope, file));
    }

    @Override
    public String type() {
        return "bysln";
    }

}
