/*
 * Declares the Python dependency settings read through the OWNER config library. It combines the
 * Jupyter, pipreqs, Poetry and uv settings with the pipenv and requirements-file keys declared
 * here, and each method maps one property key to a typed value with a default.
 */
package com.belraro.servers.dependency.python;

import com.belraro.servers.dependency.jupyter.JupyterConfig;
import com.belraro.servers.dependency.python.notebooks.PipReqsConfig;
import com.belraro.servers.dependency.python.poetry.PoetryConfig;
import com.belraro.servers.dependency.python.uv.UvConfig;

import java.util.Set;

import org.aeonbits.owner.Config;

public interface PythonConfig extends Config, JupyterConfig, PipReqsConfig, PoetryConfig, UvConfig {

    @Key("pipenv.binary")
    @DefaultValue("pipenv")
    String pipenvBinary();    
	
    @Key("pip.lock.file")
    @DefaultValue("Pipfile.lock")
    String pipLockFile();
    
    @Key("pip.file")
    @DefaultValue("Pipfile")
    String pipFile();

    /**
     * The comma separator splits the default into six candidate file names that differ in case,
     * spelling and plural form.
     */
    @Separator(",")
    @Key("requirement.file")
    @DefaultValue("requirement.txt, requirements.txt, Requirements.txt, Requirement.txt, Req.txt, req.txt")
    String[] requirementFiles();
    
	@Key("pip.root.only")
	@DefaultValue("false")
	boolean pipRootOnly();

	/**
	 * Folder names are given as a comma-separated property value.
	 */
	@Separator(",")
	@Key("pip.folders.excluded")
	@DefaultValue("")
	Set<String> pipFoldersExcluded();
    
}
