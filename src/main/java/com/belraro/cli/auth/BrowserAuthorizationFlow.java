/*
 * Runs the browser login. The constructor starts a local HTTP server with a /callback handler.
 * execute opens the login page and blocks until the handler signals. The token reaches the auth
 * file rather than being returned. The server and its single worker thread are stopped once
 * execute ends, so an instance serves one login.
 */
package com.belraro.cli.auth;

import com.belraro.cli.io.Tty;
import com.sun.net.httpserver.HttpServer;

import java.awt.Desktop;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BrowserAuthorizationFlow  {

    private static final Logger log = LoggerFactory.getLogger(Authorization.class);

    private final AuthConfig config;
    private final HttpServer httpServer;
    private final ExecutorService threadPool;
    /**
     * Count of one. The handler releases it only after receiving a token from the expected origin,
     * so rejected requests leave execute waiting.
     */
    private final CountDownLatch callback;
    
    public BrowserAuthorizationFlow(AuthConfig config) throws IOException {
        this.config = config;
        this.callback = new CountDownLatch(1);
        try {
            // Backlog 0 means the system default. A port already in use fails here and is rethrown
            // naming the port.
            this.httpServer = HttpServer.create(new InetSocketAddress(config.webServerPort()), 0);
        }
        catch(IOException e) {
            log.debug("Unexpected exception starting web server: " + e.getMessage(), e);
            throw new IOException("Unable to start HTTP server on port " + config.webServerPort());
        }
        this.threadPool = Executors.newFixedThreadPool(1);
        this.httpServer.setExecutor(threadPool);
        this.httpServer.createContext("/callback", new CallbackHandler(config, new Runnable() {
            @Override
            public void run() {
                callback.countDown();
            }
        }));
        this.httpServer.start();
    }

    public boolean execute() {
        // step records how far the try got, so the catch can tell whether the desktop, the browser
        // launch or the wait failed.
        int step = 0;
        try {
            Desktop desktop = Desktop.getDesktop();
            step++;
            desktop.browse(config.belraroCliURI());
            step++;
            // No timeout: only the callback or an interrupt ends the wait.
            callback.await();
            return true;
        }
        catch(Exception ex) {
            Tty.println();
            switch(step) {
            case 0: 
                Tty.println("Unable to acquire connect to a desktop: ", ex.getMessage());
                break;
            case 1:
                Tty.println("Unable to open the platform browser: ", ex.getMessage());
                break;
            case 2:
                Tty.println("Unable to receive a callback from the browser: ", ex.getMessage());
                break;
            }
            Tty.println();
            log.debug("Unexpected exception while waiting for authorization: ", ex);
            return false;
        }
        finally {
            stop();
        }
    }

    public void stop() {
        log.debug("Stopping http server...");
        // Gives exchanges up to one second to finish so the handler's response can still go out,
        // then interrupts the worker.
        this.httpServer.stop(1);
        this.threadPool.shutdownNow();
        log.debug("Done!");
    }

    public static Authorization run(AuthConfig config) {
        try {
            BrowserAuthorizationFlow flow = new BrowserAuthorizationFlow(config);
            // The outcome of execute is not checked. The result is whatever the auth file holds
            // afterwards, or null.
            flow.execute();
            return Authorization.loadFromAuthFile(config);
        } catch (IOException e) {
            log.error("Unable to start authorization flow!", e.getMessage(), e);
            return null;
        }
    }
}
