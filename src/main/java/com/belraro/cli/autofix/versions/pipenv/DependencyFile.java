/*
 * Base for a Python dependency file that is loaded into memory, changed one advice at a time and
 * saved back. The constructor calls load, and applyChange passes to the subclass's
 * updateDependency. save hands the single change to the subclass's writer in livefiles mode, so
 * the original file is rewritten. backup copies the file, and restoreBackup puts it back and
 * reloads, keeping memory and disk in step.
 */
package com.belraro.cli.autofix.versions.pipenv;

import static com.belraro.cli.autofix.Autofixer.Program.Fixing.livefiles;

import com.belraro.cli.autofix.Autofixer;
import com.belraro.cli.autofix.versions.VersionsFixer.Change;
import com.belraro.cli.autofix.versions.VersionsFixer.ChangeMaker;
import com.belraro.common.concepts.bare.reports.BareStabilityAdvice;
import com.belraro.servers.dependency.python.PythonConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;

abstract class DependencyFile {

    protected final File file;
    protected final PythonConfig config;

    private File backup;

    /**
     * load runs before the subclass constructor body, so it may use only what super has set. A
     * field that load assigns must have no initializer in the subclass, or that initializer would
     * overwrite it.
     */
    public DependencyFile(PythonConfig config, File file) throws FileNotFoundException, IOException {
        this.config = config;
        this.file = file;
        load();
    }

    public File file() {
        return file;
    }

    public Change applyChange(BareStabilityAdvice info, ChangeMaker changeMaker, boolean override) throws IOException {
        return updateDependency(info, changeMaker, override);
    }

    protected abstract VersionWriter getWriter();

    protected abstract void load() throws FileNotFoundException, IOException;

    protected abstract Change updateDependency(BareStabilityAdvice info, ChangeMaker changeMaker, boolean override);

    public void save(Change change) throws IOException {
        VersionWriter writer = getWriter();
        writer.write(Collections.singletonList(change), livefiles);
    }

    public void backup() throws IOException {
        this.backup = Autofixer.createBackup(file());
    }

    public void restoreBackup() throws IOException {
        // Without an earlier backup call this does nothing.
        if (backup != null) {
            Autofixer.restoreBackup(file, backup);
            // all data cached from the backed file must reloaded
            load();
        }
    }

    /**
     * Identity is the file alone, among instances of the same class, matching equals.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((file == null) ? 0 : file.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        DependencyFile other = (DependencyFile) obj;
        if (file == null) {
            if (other.file != null) {
                return false;
            }
        } else if (!file.equals(other.file)) {
            return false;
        }
        return true;
    }

}
