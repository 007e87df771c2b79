package com.belraro.servers.dependency.dotnet.minfo;

import com.belraro.servers.dependency.dotnet.DotnetRunner;

import java.io.File;

/**
 * Manifest info for a dotnet solution file and the projects it lists. The project list starts
 * empty and is filled only through addProject.
 */
public class ManifestsInfoBySolutionFile extends ManifestsInfoByCsProj {

    private File solution;

    public ManifestsInfoBySolutionFile(DotnetRunner tool, File solution) {
        super(tool);
        this.solution = solution;
    }

    public File getSolution() {
        return this.solution;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("[");
        builder.append("type=");
        builder.append(this.type());
        builder.append(", tool=");
        builder.append(this.toolName());
        builder.append(", solution=");
        builder.append(this.solution);
        builder.append(", projects=");
        builder.append(this.getProjects());
        builder.append("]");
        return builder.toString();
    }

    @Override
    public String type() {
        return "bysln";
    }

}
