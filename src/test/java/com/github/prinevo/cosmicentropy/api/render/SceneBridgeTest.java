/*
 * Checks SceneBridge, which hands an addon pass the scene's attachments. showNormal registers a
 * feature that draws the NORMAL view to the output, or the albedo when there is none. The first
 * test moves from no normals, to derived normals, to a provider's texture. The second test checks
 * the argument rules of Binding and attach.
 */
package com.github.prinevo.cosmicentropy.api.render;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.util.Map;

import launcher.Launcher;
import launcher.TestGame;

import org.junit.jupiter.api.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11C;

class SceneBridgeTest {
    /**
     * Row-major index of the frame's middle pixel.
     */
    static final int CENTER = Launcher.HEIGHT / 2 * Launcher.WIDTH + Launcher.WIDTH / 2;

    /** An addon feature that shows the bridged normal buffer, or the albedo when there is none. */
    static CosmicRender.Registration showNormal(boolean derived) {
        return CosmicRender.register("testaddon:bridge", (g, caps) -> {
            var view = SceneBridge.attach(g, "testaddon:bridge", derived);
            // Without a NORMAL view the albedo is drawn, so the frame should then match the plain
            // scene.
            var source = view.optional(SceneAttachments.Attachment.NORMAL).orElse(view.albedo());
            g.program("testaddon:bridge/show", RenderGraph.Program.raster("cosmicentropy:shaders/api/fullscreen.vert", "testaddon:shaders/scene_bridge/show.frag"));
            g.pass("testaddon:bridge/show", Map.of(source.resource(), RenderGraph.Access.READ, RenderGraph.OUTPUT, RenderGraph.Access.WRITE), c -> {
                c.target(RenderGraph.OUTPUT); c.program("testaddon:bridge/show");
                // Nearest sampling with clamping reads texels unfiltered, which the exact colour
                // checks below rely on.
                c.texture(source.resource(), source.attachment(), 0, "uSource"); c.sampling(0, RenderGraph.Sampling.NEAREST_CLAMP);
                c.fullscreen();
            });
        });
    }

    @Test
    void bridgeHandsAddonPassesTheDerivedOrTheProvidedNormals() throws Exception {
        TestGame.fresh();
        int[] plain = TestGame.frame();
        int texture = GL11C.glGenTextures();
        // One opaque red texel. flip readies the buffer for the upload below.
        ByteBuffer red = BufferUtils.createByteBuffer(4).put(new byte[] {(byte) 255, 0, 0, (byte) 255}).flip();
        GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, texture);
        GL11C.glTexImage2D(GL11C.GL_TEXTURE_2D, 0, GL11C.GL_RGBA8, 1, 1, 0, GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE, red);
        var registration = showNormal(false);
        AutoCloseable provider = null;
        try {
            // With derived features off and no provider, the centre pixel matches the frame
            // without the addon.
            assertEquals(plain[CENTER], TestGame.frame()[CENTER], "no normals without derived features: the albedo shows");
            // Only one registration is open at a time, so the old one is closed before the derived
            // variant is registered.
            registration.close();
            registration = showNormal(true);
            // A derived normal of (0, 0, 1) shows as pure blue.
            assertEquals(0x0000FF, TestGame.frame()[CENTER], "the derived normal of the far plane faces the camera (looking along z)");
            // The provider answers only for NORMAL and returns null for any other attachment.
            provider = SceneAttachments.registerProvider("testaddon:normals", 0, a -> a == SceneAttachments.Attachment.NORMAL
                    ? new SceneAttachments.TextureView(texture, GL11C.GL_TEXTURE_2D, 1, 1, RenderGraph.Format.RGBA8, false) : null);
            // The 1x1 red texture now shows at the centre instead of the derived blue.
            assertEquals(0xFF0000, TestGame.frame()[CENTER], "a provided normal buffer wins over the derived one");
        } finally {
            registration.close();
            if (provider != null) provider.close();
            GL11C.glDeleteTextures(texture);
        }
    }

    @Test
    void bindingsAndIdsAreChecked() {
        // Attachment indices from -1 up to 7 are accepted and 8 is refused. A null resource throws
        // NullPointerException rather than IllegalArgumentException.
        new SceneBridge.Binding(RenderGraph.SCENE, -1, false);
        new SceneBridge.Binding(RenderGraph.SCENE, 7, false);
        assertThrows(IllegalArgumentException.class, () -> new SceneBridge.Binding(RenderGraph.SCENE, 8, false));
        assertThrows(NullPointerException.class, () -> new SceneBridge.Binding(null, 0, false));
        // An id without a namespace is refused.
        assertThrows(IllegalArgumentException.class, () -> SceneBridge.attach(new RenderGraph.Builder(), "No Namespace", true));
    }
}
