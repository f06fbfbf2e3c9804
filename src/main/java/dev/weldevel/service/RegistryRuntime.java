/*
 * Holds at most one open RegistrySession for the process, with every access synchronized on the
 * class. Opening a new session first closes the previous one, and isCurrent lets a holder tell
 * whether its session has since been replaced.
 */
package dev.weldevel.service;

import java.nio.file.Path;
import java.util.Optional;

public final class RegistryRuntime {
    private static RegistrySession current;

    private RegistryRuntime() {
    }

    public static synchronized RegistrySession open(Path databasePath, String worldId) {
        // Closing first ensures the replaced session is shut down before the new one is created.
        close();
        current = new RegistrySession(databasePath, worldId);
        return current;
    }

    public static synchronized Optional<RegistrySession> current() {
        return Optional.ofNullable(current);
    }

    public static synchronized boolean isCurrent(RegistrySession session) {
        return current == session;
    }

    public static synchronized void close() {
        if (current != null) {
            current.close();
            // Cleared after closing so current() reports no session and a repeated close does
            // nothing.
            current = null;
        }
    }
}
