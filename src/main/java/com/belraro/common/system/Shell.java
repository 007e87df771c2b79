/*
 * Launches external processes through ProcessBuilder, configured by an Options object, and returns
 * a Task that the caller waits on for the exit code. Each command gets two reader tasks on the
 * shared executor, one per output stream, which feed every line to a LineGobbler under a
 * per-command lock. Task.waitFor waits for the process and then for both readers, so all output
 * has been handled before the exit code is returned; a timeout kills the process instead.
 * ToStringGobbler and ToFileGobbler are ready-made gobblers that collect lines in memory or write
 * them to a file.
 */
package com.belraro.common.system;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.belraro.common.threading.SmartExecutors;

/**
 * Runs external commands. Standard output and standard error are read line by line on the
 * executor, each stream by its own task, so a process that fills one pipe while the other is being
 * read never blocks. Each line goes to the gobbler set for its stream, called with the stream name
 * ("out" or "err") and the line.
 */
public class Shell {

    private static final Logger log = LoggerFactory.getLogger(Shell.class);

    /**
     * These names are passed to gobblers as the type argument, so a gobbler can tell the two
     * streams apart.
     */
    private static final String OUTPUT_STREAM = "out";
    private static final String ERROR_STREAM = "err";

    /**
     * The default for both streams in Options.
     */
    public static final LineGobbler DEBUG_GOBBLER = new LineGobbler() {
        @Override
        public void process(String type, String line) {
            log.debug("{}> {}", type, line);
        }
    };

    public static final LineGobbler INFO_GOBBLER = new LineGobbler() {
        @Override
        public void process(String type, String line) {
            log.info("{}> {}", type, line);
        }
    };

    public static final LineGobbler WARN_GOBBLER = new LineGobbler() {
        @Override
        public void process(String type, String line) {
            log.warn("{}> {}", type, line);
        }
    };

    /**
     * Discards every line, while the stream is still read to its end.
     */
    public static final LineGobbler NO_GOBBLER = new LineGobbler() {
        @Override
        public void process(String type, String line) {
        }
    };

    /**
     * Shared by every command run through this Shell. Shell never shuts it down, so its owner
     * must.
     */
    private final ExecutorService executor;

    /**
     * Uses a cached pool of daemon threads, so the readers never keep the JVM alive.
     */
    public Shell() {
        this(SmartExecutors.newDaemonExecutor("shell-"));
    }

    /**
     * The executor runs the two stream readers of every command, so it must be able to run at
     * least two tasks at once.
     */
    public Shell(ExecutorService executor) {
        this.executor = executor;
    }

    /**
     * Starts the command and returns at once. A binary that cannot be started throws
     * IOException.
     */
    public Task exec(String[] command, Options options) throws IOException {
        // options must not be null; its fields are read directly here.
        log.debug("Executing {} in {}", Arrays.toString(command), options.directory);

        ProcessBuilder builder = new ProcessBuilder(command);
        // With no directory set, ProcessBuilder starts the process in the working directory of
        // this process.
        if (options.directory != null) {
            builder.directory(options.directory);
        }

        // When variables were given, they are the whole environment of the process. Otherwise the
        // environment of this process is inherited.
        if (!options.environment.isEmpty()) {
            // builder.environment() starts as a copy of this process's variables, so clearing it
            // first leaves exactly the given ones; for example, PATH is absent unless it was
            // given.
            Map<String, String> env = builder.environment();
            env.clear();
            env.putAll(options.environment);
        }

        if (!options.inputDisabled) {
            // INHERIT connects the child to this process's standard input; the child's
            // getOutputStream is then a null stream.
            builder.redirectInput(ProcessBuilder.Redirect.INHERIT);
        }

        // When input is disabled, closing the pipe right after start keeps a child that reads its
        // standard input from waiting forever.
        Process process = builder.start();
        if (options.inputDisabled) {
            // The process reads end of file at once from its standard input.
            process.getOutputStream().close();
        }

        // One lock per task, so a gobbler set on both streams is never called concurrently.
        Object lock = new Object();
        // Both readers must run at the same time, so each gets its own task; with a single-thread
        // executor the second would only start after the first stream ended.
        Future<?> out = executor.submit(() -> gobble(process.getInputStream(), OUTPUT_STREAM, options.outputGobbler, lock));
        Future<?> err = executor.submit(() -> gobble(process.getErrorStream(), ERROR_STREAM, options.errorGobbler, lock));

        return new Task(command, process, out, err);
    }

    private static void gobble(InputStream stream, String type, LineGobbler gobbler, Object lock) {
        // Lines are decoded with the platform default charset. Try-with-resources closes the pipe
        // once reading ends.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, Charset.defaultCharset()))) {
            String line;
            // readLine strips the line terminator, so gobblers receive lines without \n or \r\n.
            while ((line = reader.readLine()) != null) {
                // A failing gobbler must not stop the draining of the stream, or the process
                // could block on a full pipe.
                try {
                    // The lock is shared only by the two readers of one command, so output of
                    // different commands is not serialized against each other.
                    synchronized (lock) {
                        gobbler.process(type, line);
                    }
                } catch (RuntimeException ex) {
                    // Only RuntimeException is caught. An Error ends the reader task and comes
                    // back from drain as an IOException.
                    log.warn("Gobbler failed on {} line: {}", type, ex.toString());
                }
            }
        } catch (IOException ex) {
            // Reading can fail when the pipe is closed, for example after destroyForcibly. That
            // just ends this reader, so drain still completes.
            log.debug("Stream {} closed: {}", type, ex.toString());
        }
    }

    /**
     * A running command.
     */
    public static class Task {

        private final String[] command;
        private final Process process;
        private final Future<?> output;
        private final Future<?> error;

        private Task(String[] command, Process process, Future<?> output, Future<?> error) {
            this.command = command;
            this.process = process;
            this.output = output;
            this.error = error;
        }

        /**
         * Waits for the process to end and for both streams to be fully gobbled, then returns the
         * exit code.
         */
        public int waitFor() throws IOException {
            try {
                // Blocks with no limit until the process exits.
                int code = process.waitFor();
                // The process can exit before its readers reach end of stream, so drain is what
                // guarantees every line has been processed.
                drain();
                log.debug("Exit code {} from {}", code, Arrays.toString(command));
                return code;
            } catch (InterruptedException ex) {
                // The interrupt flag is restored so callers further up still see the interruption,
                // and the child is killed so it does not outlive the wait.
                Thread.currentThread().interrupt();
                process.destroyForcibly();
                throw new InterruptedIOException("Interrupted while waiting for " + Arrays.toString(command));
            }
        }

        /**
         * Waits at most the given seconds. On timeout the process is killed and -1 is returned.
         */
        public int waitFor(int timeoutSeconds) throws IOException {
            // An int argument selects this seconds overload and a long selects the milliseconds
            // one, so waitFor(5) waits 5 seconds while waitFor(5000L) waits 5000 ms.
            return waitFor(TimeUnit.SECONDS.toMillis(timeoutSeconds));
        }

        /**
         * Waits at most the given milliseconds. On timeout the process is killed and -1 is
         * returned.
         */
        public int waitFor(long timeoutMillis) throws IOException {
            try {
                // The timed waitFor returns false when the time runs out before the process exits.
                if (!process.waitFor(timeoutMillis, TimeUnit.MILLISECONDS)) {
                    log.warn("Timeout of {} ms reached, killing {}", timeoutMillis, Arrays.toString(command));
                    process.destroyForcibly();
                    // On timeout the readers are not waited for; they end on their own once the
                    // killed process's pipes close.
                    return -1;
                }

                // Safe to call here, since the timed wait has just reported that the process
                // exited.
                int code = process.exitValue();
                drain();
                log.debug("Exit code {} from {}", code, Arrays.toString(command));
                return code;
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                process.destroyForcibly();
                throw new InterruptedIOException("Interrupted while waiting for " + Arrays.toString(command));
            }
        }

        /**
         * Waits until both readers have reached the end of their stream, so every line has been
         * given to the gobblers when waitFor returns.
         */
        private void drain() throws InterruptedException, IOException {
            try {
                // Blocks until each reader task ends, output first and then error.
                output.get();
                error.get();
            } catch (ExecutionException ex) {
                // A failure inside a reader task is rethrown with its original cause wrapped in an
                // IOException.
                throw new IOException(ex.getCause());
            }
        }
    }

    /**
     * Settings for one command. Every method changes this object and returns it.
     */
    public static class Options {

        private File directory;
        /**
         * Variables build up across calls, and a later value for the same name replaces the
         * earlier one.
         */
        private final Map<String, String> environment = new HashMap<>();
        private LineGobbler outputGobbler = DEBUG_GOBBLER;
        private LineGobbler errorGobbler = DEBUG_GOBBLER;
        /**
         * False by default, so the child reads this process's standard input unless
         * withInputDisabled is called.
         */
        private boolean inputDisabled = false;

        public Options onDirectory(File directory) {
            this.directory = directory;
            return this;
        }

        public Options withEnvironmentVariable(String name, String value) {
            this.environment.put(name, value);
            return this;
        }

        public Options withEnvironmentVariables(Map<String, String> variables) {
            // putAll copies the entries now, so later changes to the given map have no effect
            // here.
            this.environment.putAll(variables);
            return this;
        }

        public Options withOutputGobbler(LineGobbler gobbler) {
            this.outputGobbler = gobbler;
            return this;
        }

        public Options withErrorGobbler(LineGobbler gobbler) {
            this.errorGobbler = gobbler;
            return this;
        }

        /**
         * Without this, the process reads the standard input of this process.
         */
        public Options withInputDisabled() {
            this.inputDisabled = true;
            return this;
        }
    }

    /**
     * Collects the lines, joined by the separator.
     */
    public static class ToStringGobbler implements LineGobbler {

        private final String separator;
        /**
         * Guarded by the synchronized methods, since both stream readers may call process on the
         * same instance.
         */
        private final StringBuilder buffer = new StringBuilder();

        public ToStringGobbler() {
            this(System.lineSeparator());
        }

        public ToStringGobbler(String separator) {
            this.separator = separator;
        }

        @Override
        public synchronized void process(String type, String line) {
            // The separator goes only between lines, never at the start or end, so "a" and "b"
            // give "a\nb". An empty first line leaves the buffer empty, so "" and "b" give just
            // "b".
            if (buffer.length() > 0) {
                buffer.append(separator);
            }
            buffer.append(line);
        }

        public synchronized String contents() {
            return buffer.toString();
        }
    }

    /**
     * Writes each line, followed by a newline, to the file in the platform charset, the one the
     * lines were read with. The file is created or truncated at construction, and must be closed
     * once the command is done.
     */
    public static class ToFileGobbler implements LineGobbler, Closeable {

        private final File file;
        private final Writer writer;

        public ToFileGobbler(File file) throws IOException {
            this.file = file;
            // FileWriter uses the platform default charset and truncates an existing file.
            this.writer = new BufferedWriter(new FileWriter(file));
        }

        @Override
        public void process(String type, String line) {
            // Locking on the writer also covers close, so a write cannot overlap with closing the
            // file.
            synchronized (writer) {
                try {
                    writer.write(line);
                    writer.write('\n');
                } catch (IOException ex) {
                    // A write failure is only logged; the process keeps running and later lines
                    // are still attempted.
                    log.warn("Unable to write to {}: {}", file, ex.toString());
                }
            }
        }

        @Override
        public void close() throws IOException {
            synchronized (writer) {
                // Closing flushes the buffered lines; lines still in the buffer are not in the
                // file until close is called.
                writer.close();
            }
        }
    }
}
