/*
 * Watches a set of files by registering each file's parent directory with a WatchService for
 * create, modify and delete events. A daemon thread started by the constructor takes signalled
 * keys, keeps only events whose resolved path is in the watched set, and passes that path to the
 * consumer. Exceptions from the consumer are logged and the loop continues. close() closes the
 * service, which ends the loop, and then waits for the thread.
 */
package com.elverel.sitesaml.webapp.onprem;

import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Watches one or more files for changes and calls a supplied consumer when a file changes
 */
public class FileWatcher implements AutoCloseable {

    private static final Logger LOG = LoggerFactory.getLogger(FileWatcher.class);

    /**
     * Shared by all instances so each watcher thread gets a distinct name: FileWatcher-0, then
     * FileWatcher-1, and so on.
     */
    private final static AtomicInteger INSTANCE_COUNTER = new AtomicInteger(0);

    private Thread m_thread;
    private final Consumer<Path> m_action;
    private final WatchService m_watchService;
    private final Set<Path> m_watched;

    public FileWatcher(final Collection<Path> files, final Consumer<Path> action) throws IOException {
        m_watched = new HashSet<>();
        m_watchService = FileSystems.getDefault().newWatchService();
        m_action = action;
        for (Path file : files) {
            m_watched.add(file);
        }

        // Watching is per directory, so two files in one directory collapse to a single
        // registration here.
        final Set<Path> parents = new HashSet<>();
        for (final Path filePath : m_watched) {
            parents.add(filePath.getParent());
        }
        for (final Path parent : parents) {
            parent.register(m_watchService, new WatchEvent.Kind[]{StandardWatchEventKinds.ENTRY_MODIFY,
                    StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_DELETE});
        }

        m_thread = new Thread(this::run, "FileWatcher-" + INSTANCE_COUNTER.getAndIncrement());
        // A daemon thread will not keep the JVM running if close() is never called.
        m_thread.setDaemon(true);
        m_thread.start();

        LOG.info("Monitoring files " + m_watched.toString());
    }

    @Override
    public void close() throws Exception {
        // Closing the service first makes a take() blocked in run() throw
        // ClosedWatchServiceException, which breaks the loop before the join.
        m_watchService.close();
        synchronized (m_thread) {
            if (m_thread.isAlive()) {
                m_thread.interrupt();
                m_thread.join();
            }
        }
    }

    private void run() {
        while (true) {
            final WatchKey watchKey;
            try {
                watchKey = m_watchService.take();
                // Events that arrive during this pause gather on the same key, so a burst of
                // writes is read in one pollEvents pass.
                Thread.sleep(50);           // Debounce - wait for activity to settle
            } catch (InterruptedException | ClosedWatchServiceException ex) {
                break;
            }
            for (WatchEvent<?> event : watchKey.pollEvents()) {
                if (event.context() instanceof Path && watchKey.watchable() instanceof Path) {
                    final Path parent = (Path) watchKey.watchable();
                    final Path fileEntry = (Path) event.context();
                    // Each context is a name relative to the registered directory, so /opt/conf
                    // plus app.yml gives /opt/conf/app.yml. The watched set is checked with
                    // equals, so a watched path only matches if it is given in this same form, for
                    // example absolute.
                    final Path file = parent.resolve(fileEntry);
                    if (!m_watched.contains(file)) {
                        continue;
                    }
                    try {
                        m_action.accept(file);
                    } catch (Exception ex) {
                        LOG.warn("Exception processing watch event", ex);
                    }
                }
            }
            // Without a reset the key is not signalled again, and events for that directory would
            // stop arriving.
            watchKey.reset();
        }
        LOG.info("Shut down");
    }
}
