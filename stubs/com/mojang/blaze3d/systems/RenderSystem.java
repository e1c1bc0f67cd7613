package com.mojang.blaze3d.systems;

import org.joml.Matrix4f;

/** Stand-in for the game's render state holder; the frame sets the model-view matrix. */
public final class RenderSystem {
    private static final Matrix4f MODEL_VIEW = new Matrix4f();

    private RenderSystem() {}

    public static Matrix4f getModelViewMatrix() { return MODEL_VIEW; }
}
