package net.minecraft.client;

import java.util.ArrayDeque;
import java.util.Queue;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Stand-in for the game client: its level, camera, main render target and resources. Work handed
 * to execute() runs at once on the client thread, or waits there when called from elsewhere.
 */
public class Minecraft {
    private static Minecraft instance;
    public ClientLevel level;
    public final GameRenderer gameRenderer = new GameRenderer();
    private final Thread thread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final RenderTarget mainRenderTarget;
    private final ResourceManager resourceManager;

    public Minecraft(RenderTarget mainRenderTarget, ResourceManager resourceManager) {
        this.mainRenderTarget = mainRenderTarget;
        this.resourceManager = resourceManager;
        instance = this;
    }

    public static Minecraft getInstance() { return instance; }

    public RenderTarget getMainRenderTarget() { return mainRenderTarget; }
    public ResourceManager getResourceManager() { return resourceManager; }
    public boolean isSameThread() { return Thread.currentThread() == thread; }

    public void execute(Runnable task) {
        if (isSameThread()) task.run();
        else synchronized (tasks) { tasks.add(task); }
    }

    /** Runs the work other threads queued, as the client does once a frame. */
    public void runAllTasks() {
        for (Runnable task; (task = next()) != null; ) task.run();
    }

    private Runnable next() { synchronized (tasks) { return tasks.poll(); } }
}
