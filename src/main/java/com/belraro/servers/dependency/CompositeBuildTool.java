/*
 * Combines several BuildTool instances into one whose name and version are the members' values
 * joined by "/", and which can return any member, or itself, by name.
 */
package com.belraro.servers.dependency;

import com.belraro.common.concepts.Language;

import java.util.HashMap;
import java.util.Map;

public class CompositeBuildTool implements BuildTool {
    private final String name;
    private final String version;
    private final Language language;
    private final Map<String, BuildTool> toolsByName;

    /**
     * Null tools are skipped without adding a separator. Example: tools A version 1 and B version
     * 2 give name A/B and version 1/2. The composite registers itself last under the joined name,
     * so with a single member named A, getTool("A") returns the composite rather than the member.
     */
    public CompositeBuildTool(Language language, BuildTool... tools) {
        StringBuilder nameBuilder = new StringBuilder();
        StringBuilder versionBuilder = new StringBuilder();
        toolsByName = new HashMap<>();
        boolean first = true;
        for (final BuildTool tool : tools) {
            if (tool != null) {
                if (!first) {
                    nameBuilder.append("/");
                    versionBuilder.append("/");
                } else {
                    first = false;
                }
                nameBuilder.append(tool.getName());
                versionBuilder.append(tool.getVersion());
                toolsByName.put(tool.getName(), tool);
            }
        }
        name = nameBuilder.toString();
        version = versionBuilder.toString();
        this.language = language;
        toolsByName.put(name, this);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public Language getLanguage() {
        return language;
    }

    @Override
    public BuildTool getTool(String name) {
        return toolsByName.get(name);
    }
}
