/*
 * Holds AutoCloseable resources registered during a build so that a failure releases them. Track
 * each one, then commit on success to hand them off; close releases them only when no commit came
 * first, and repeat calls do nothing.
 */
package de.zalnerex.smoothterrain;

import java.util.ArrayList;
import java.util.List;

/**
 * Owns tracked mesh resources until they are committed. Closing before a
 * commit releases every tracked resource once.
 */
public final class RenderResources implements AutoCloseable {
    private final List<AutoCloseable> owned = new ArrayList<>();
    private boolean committed;
    private boolean closed;

    /**
     * Null passes through. If the ledger refuses the resource or the add fails, the resource is
     * closed at once so it never goes unowned, and any close failure is attached to the rethrown
     * one.
     */
    public <T extends AutoCloseable> T track(T resource) {
        if (resource == null) return null;
        try {
            if (closed || committed) {
                throw new IllegalStateException("Terrain mesh ownership is already closed or transferred");
            }
            owned.add(resource);
        } catch (RuntimeException | Error failure) {
            try {
                resource.close();
            } catch (Throwable cleanup) {
                suppress(failure, cleanup);
            }
            throw failure;
        }
        return resource;
    }

    /**
     * Forgets every tracked resource, so a later close releases nothing; it may be called
     * repeatedly, but not after close.
     */
    public void commit() {
        if (closed) {
            throw new IllegalStateException("Cannot transfer an already closed terrain mesh ledger");
        }
        committed = true;
        owned.clear();
    }

    @Override
    public void close() {
        if (closed) return;
        closed = true;
        Throwable first = null;
        List<AutoCloseable> resources = owned;
        try {
            if (!committed) {
                for (AutoCloseable resource : resources) {
                    try {
                        resource.close();
                    } catch (Throwable failure) {
                        // Every resource is attempted; the first failure becomes the cause and
                        // later ones are suppressed onto it.
                        if (first == null) first = failure;
                        else suppress(first, failure);
                    }
                }
            }
        } finally {
            resources.clear();
        }
        if (first != null) {
            throw new IllegalStateException("Failed to release an unfinished terrain mesh", first);
        }
    }

    /**
     * addSuppressed rejects self-suppression, hence the identity check.
     */
    private static void suppress(Throwable original, Throwable extra) {
        if (original == extra) return;
        try { original.addSuppressed(extra); } catch (Throwable ignored) {}
    }
}
