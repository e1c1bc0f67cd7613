package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

/** Stand-in for the game's renderer; the mod only reads its camera. */
public class GameRenderer {
    private final Camera mainCamera = new Camera();

    public Camera getMainCamera() { return mainCamera; }
}
