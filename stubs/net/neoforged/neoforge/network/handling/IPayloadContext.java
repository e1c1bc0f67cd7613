package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

/** Stand-in for NeoForge's payload context. */
public interface IPayloadContext {
    /** Runs the work on the client thread. */
    CompletableFuture<Void> enqueueWork(Runnable work);
}
