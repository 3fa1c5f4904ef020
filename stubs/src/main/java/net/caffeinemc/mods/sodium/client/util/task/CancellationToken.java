// Stand-in for Sodium's CancellationToken: tells a running task whether it was cancelled.
package net.caffeinemc.mods.sodium.client.util.task;

public interface CancellationToken {
    boolean isCancelled();
}
