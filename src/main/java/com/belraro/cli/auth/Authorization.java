/*
 * Holds the credentials sent to the server and finds them, with an environment token taking
 * priority over a JSON auth file. The Server-aware load also asks the server for the account
 * before accepting either source. Gson reads and writes the name, token and bearer fields as the
 * auth file format. The browser callback writes this file and the loaders read it back. Read and
 * write failures are logged and become null or false; only server errors during validation are
 * thrown.
 */
package com.belraro.cli.auth;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.belraro.cli.io.ClientFS;
import com.belraro.cli.io.Tty;
import com.belraro.cli.remote.RemoteAccount;
import com.belraro.cli.remote.Server;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Authorization {

    private static final File DEFAULT_AUTH_FILE = ClientFS.belraroLocalFile("auth.json");
    
    static final Logger log = LoggerFactory.getLogger(Authorization.class);
    
    private final String name;
    private final String token;
    private final String bearer;
    
    /**
     * Transient, so Gson leaves it out of the auth file. Only validate sets it, so it stays null
     * after a load without a server check.
     */
    private transient RemoteAccount account;
    
    public Authorization(String name, String token, String bearer) {
        this.name = name;
        this.token = token;
        this.bearer = bearer;
    }

    public String getName() {
        return name;
    }

    public String getToken() {
        return token;
    }
    
    public String getBearer() {
        return bearer;
    }
    
    public RemoteAccount remoteAccount() {
        return account;
    }

    public String getAsHeader() {
        // Precedence is the auth.override system property, then the bearer, then the token.
        // Underscores in the override become spaces, so Bearer_abc is sent as Bearer abc.
        String override = System.getProperty("auth.override");
        if (override != null)
            return override.replace('_', ' ');
        if (bearer != null)
            return "Bearer " + bearer;
        return "Token " + token;
    }
    
    @Override
    public String toString() {
        return "Authorization [name=" + name + ", token=" + token + ", bearer=" + bearer + "]";
    }

    /**
     * Does no remote check: the first credential found, environment before file, is returned even
     * if the server would reject it.
     */
    public static Authorization load(AuthConfig config) {
        Authorization auth = loadFromEnvironment();
        if (auth == null)
            auth = loadFromAuthFile(config);
        return auth;
    }
    
    /**
     * Overwrites the configured file, or the default one. Any exception is logged and reported as
     * false rather than thrown.
     */
    public static boolean save(AuthConfig config, Authorization auth) {
        File authFile = getAuthFile(config);
        try {
            saveToAuthFile(auth, authFile);
            log.debug("Authorization stored in file {}", authFile);
            return true;
        }
        catch(Exception ex) {
            log.error("Unexpected eception while writing the authfile: " + authFile, ex);
            return false;
        }
    }

    public static void saveToAuthFile(Authorization auth, File file) throws IOException {
        Gson gson = new Gson();
        try(FileWriter fileWriter = new FileWriter(file)) {
            JsonWriter writer = new JsonWriter(fileWriter);
            gson.toJson(auth, Authorization.class, writer);
        }
    }
    
    public static Authorization load(AuthConfig config, Server server) throws IOException {
        // If the server rejects the environment token, the auth file is still tried, so a rejected
        // variable does not hide a good file.
        Authorization auth = validate(server, loadFromEnvironment());
        if (auth != null) {
            log.debug("Authorisation loaded from the environment");
            return auth;
        }

        auth = validate(server, loadFromAuthFile(config));
        if (auth != null) {
            log.debug("Authorisation loaded from the auth file ");
            return auth;
        }
        
        log.debug("Unable to find a valid authorization either on the environment or the file system");
        return null;
    }

    public static Authorization loadFromEnvironment() {
        
        String token = System.getenv("BELRARO_API_TOKEN");
        if (token != null) {
            log.info("Authorization loaded from environment variable (token)");
            return new Authorization("local", token, null);
        }
        
        log.debug("No authorization found from environment variable");
        return null;
    }

    public static Authorization loadFromAuthFile(AuthConfig config) {
        File authFile = getAuthFile(config);
        return loadFromAuthFile(authFile);
    }

    public static Authorization loadFromAuthFile(File authFile) {
        log.debug("Looking for authorization in file {}", authFile);
        try {
            if (authFile.exists()) {
                Gson gson = new Gson();
                try(FileReader fileReader = new FileReader(authFile)) {
                    JsonReader reader = new JsonReader(fileReader);
                    return gson.fromJson(reader, Authorization.class);
                }
            }
            
            // A missing default file is expected before the first login, so the user is only told
            // when an explicitly configured file is missing.
            if (!DEFAULT_AUTH_FILE.equals(authFile))
                Tty.println("The authorisation file specified does not exist: ", authFile);
            log.warn("Auth file {} does not exist", authFile);  
        }
        catch(Exception ex) {
            // Parse errors and I/O errors both end here and yield null, so a corrupt file looks to
            // callers the same as no file.
            Tty.println("Unable to read from the authorisation file specified: ", authFile);
            log.warn("Unexpected eception while accessing authfile: " + authFile, ex);
        }
        return null;
    }

    static File getAuthFile(AuthConfig config) {
        if (config.getAuthorizationFilename() == null)
            return DEFAULT_AUTH_FILE;
        return config.getAuthorizationFilename();
    }

    public static Authorization validate(Server server, Authorization auth) throws IOException {
        if (auth == null)
            return null;
        // The server must carry the candidate before getMeAccount is called. The auth is cleared
        // again on rejection so the failed candidate is not used for later calls. An IOException
        // from the server propagates.
        server.setAuth(auth);
        RemoteAccount remoteAccount = server.getMeAccount();
        if (remoteAccount == null) {
            server.setAuth(null);
            return null;
        }
        auth.account = remoteAccount;
        return auth;
    }
}
