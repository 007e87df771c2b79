/*
 * Turns a Jupyter notebook into a throwaway Python project folder and reads notebook metadata by
 * coordinating a Jupyter wrapper and a PipReqs wrapper. createPythonProject makes a temporary
 * folder, has Jupyter convert the notebook into a script there, and then has PipReqs write
 * requirements.txt. A failure in either step deletes the folder and propagates as an IOException.
 * A successful folder belongs to the caller, who can use cleanup to drop the venv folder PipReqs
 * may leave inside it.
 */
package com.belraro.servers.dependency.python.notebooks;

import com.google.gson.JsonObject;
import com.belraro.common.concepts.bare.BareLicense;
import com.belraro.common.functions.FileFunctions;
import com.belraro.common.functions.GsonFunctions;
import com.belraro.servers.dependency.jupyter.Jupyter;

import java.io.File;
import java.io.IOException;

import lombok.val;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.FileSystemUtils;

/**
 * Helper class to deal with everything related to jupyter notebooks.
 *
 */
public class NotebooksProcessor {
	
	private static final Logger log = LoggerFactory.getLogger(NotebooksProcessor.class);

	private final PipReqs pipreqs;
	
	private final Jupyter jupyter;

	public NotebooksProcessor(Jupyter jupyter, PipReqs pipreqs) {
		this.jupyter = jupyter;
		this.pipreqs = pipreqs;
	}

	public String getVersion(boolean quiet) throws IOException {
		
		// Both versions are queried before either is checked, so the pipreqs lookup runs even when
		// jupyter is missing.
		val jv = jupyter.getVersion(quiet);
		val pr = pipreqs.getVersion(quiet);
		
		if (jv == null) {
			throw new IOException("Unable to find jupyter in this environment");
		}
		
		if (pr == null) {
			throw new IOException("Unable to find pipreqs in this environment");
		}
		
		return "jupyter " + jv + " and pipreqs:" + pr;
	}

	public BareLicense getBareLicense(File notebookFile) throws IOException {
		
		JsonObject meta = jupyter.getMetaData(notebookFile);
		val text = GsonFunctions.asString(meta.get("license"));
		log.debug("License found for file {}: {}", notebookFile, text);
		
		// Returns null rather than a license object when the metadata has no readable "license"
		// text.
		return (text != null) ? new BareLicense(text) : null;
	}
	
	/**
	 * On success it generates a folder with a python script generated from the notebook,
	 * along with the necessary files to build the project, such as requirements.txt
	 * 
	 * It is up to the caller to manage the whole lifecycle of the folder.
	 */
	public File createPythonProject(File notebookFile) throws IOException {
		// Stays null until both steps succeed; the finally block relies on this to delete the
		// temporary folder on any exception. The script must exist before requirements generation
		// because pipreqs works from the folder's sources.
		File projectFolder = null;
		val tmp = FileFunctions.mktmp("belraro-");
		
		try {
			generateScript(notebookFile, tmp);
			generateRequirements(tmp);
			
			projectFolder = tmp;
			log.debug("Project folder generated at {}", projectFolder);
			
		} finally {
			
			if (projectFolder == null) {
				FileSystemUtils.deleteRecursively(tmp);
			}				
		}
		
		return projectFolder;
	}
	
	/**
	 * Removes only the venv subfolder; deleting the project folder itself is still up to the
	 * caller.
	 */
	public void cleanup(File projectFolder) {
		removeVirtualenv(projectFolder);
	}	
	
	private void removeVirtualenv(File tmp) {
		pipreqs.removeVirtualEnv(tmp);
	}
	

	private void generateRequirements(File tmp) throws IOException {
		
		// A null result means every Python attempt in PipReqs failed, so an exception is thrown,
		// which makes createPythonProject discard the temporary folder.
		val requirements = pipreqs.generateRequirementsTxt(tmp);
		if (requirements == null) {
			throw new IOException("Unable to generate requirements file");
		}
	}

	private void generateScript(File notebookFile, File tmp) throws IOException {
		
		val script = jupyter.convertToScript(tmp, notebookFile);
		if (script == null) {
			throw new IOException("Unable to convert notebook '" + notebookFile + "' to script");
		}
	}
	
	/**
	 * Manual run: prints the tool versions, builds a project from a fixed local notebook path and
	 * exits without cleaning up.
	 */
	public static void main(String[] args) throws IOException {

		NotebooksProcessor helper = NotebooksProcessor.forTest();

		System.err.println(helper.getVersion(false));

		String notebook = "/home/jdoe/projects/rocksolid/samples/tmp.notebooks/plotly-tutorial/Plotly Tutorial.ipynb";
		File folder = helper.createPythonProject(new File(notebook));
		System.err.println("Everything is ready in " + folder);

		System.exit(0);
	}

	public static NotebooksProcessor forTest() {
		return new NotebooksProcessor(
				Jupyter.forTest(), 
				PipReqs.forTest());
	}	
	
}
