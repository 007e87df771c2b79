/*
 * Reads an npm package-lock.json from a FileSource into a NodeJsLockfile using Jackson. The file
 * is first mapped to the general lock model. If that model lists no dependencies and reports
 * lockfile version "3", the file is mapped again to the v3 model. Jackson and IO failures are
 * wrapped in ManifestParseException, and so is a result that still lists no dependencies.
 */
package com.belraro.metadata.manifests.nodejs.parsers;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.belraro.metadata.base.FileSource;
import com.belraro.metadata.manifests.ManifestParseException;
import com.belraro.metadata.manifests.nodejs.NodeJsLockfile;
import com.belraro.metadata.manifests.nodejs.npm.PackageLockJson;
import com.belraro.metadata.manifests.nodejs.npm.PackageLockJsonV3;

import java.io.IOException;
import java.io.InputStream;

public class NodeJsLockParser {

    public NodeJsLockfile parse(FileSource lockfile) throws ManifestParseException {
        var mapper = new ObjectMapper();
        try {
            // The general model is always tried first; a null dependency listing is the signal to
            // fall back.
            NodeJsLockfile lock = doParsePackageLock(mapper, lockfile, PackageLockJson.class);
            // Example: a v3 lockfile mapped to PackageLockJson gives null from listDependencies
            // and "3" from getVersion, so it is reread with PackageLockJsonV3. Writing
            // "3".equals(...) tolerates a null version.
            if (lock.listDependencies() == null && "3".equals(lock.getVersion())) {
                lock = doParsePackageLockV3(mapper, lockfile, PackageLockJsonV3.class);
            }
            if (lock.listDependencies() == null) {
                throw new ManifestParseException("Unable to parse invalid package-lock.json");
            }
            return lock;
        } catch (JsonParseException e) {
            throw new ManifestParseException("Unable to parse malformed package-lock.json " + lockfile, e);
        } catch (JsonMappingException e) {
            throw new ManifestParseException("Problem mapping package-lock.json " + lockfile, e);
        } catch (IOException e) {
            throw new ManifestParseException("IO problem while dealing with file " + lockfile, e);
        }
    }

    private NodeJsLockfile doParsePackageLockV3(ObjectMapper mapper, FileSource lockfile, Class<PackageLockJsonV3> valueType )
            throws IOException, JsonMappingException, JsonParseException {
        // Each read opens a fresh stream from the FileSource, which lets the v3 fallback reread
        // the file from its start; try-with-resources closes the stream.
        try (InputStream io = lockfile.getInputStream()) {
            return mapper.readValue(io, valueType);
        }
    }

    private NodeJsLockfile doParsePackageLock(ObjectMapper mapper, FileSource lockfile, Class<PackageLockJson> valueType )
            throws IOException, JsonMappingException, JsonParseException {
        try (InputStream io = lockfile.getInputStream()) {
            return mapper.readValue(io, valueType);
        }
    }
}
