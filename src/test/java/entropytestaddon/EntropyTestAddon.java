/*
 * Data takes this path once on is set. The feature's graph declares the NORMAL attachment and the
 * uniform buffer. The two providers answer those with one-texel GL objects made on first request.
 * A fullscreen pass then scales their product by amount into the output.
 */
package entropytestaddon;

import com.github.prinevo.cosmicentropy.api.render.Compatibility;
import com.github.prinevo.cosmicentropy.api.render.CosmicRender;
import com.github.prinevo.cosmicentropy.api.render.ExternalBuffers;
import com.github.prinevo.cosmicentropy.api.render.RenderGraph;
import com.github.prinevo.cosmicentropy.api.render.RenderStage;
import com.github.prinevo.cosmicentropy.api.render.RendererAdapters;
import com.github.prinevo.cosmicentropy.api.render.SceneAttachments;

import java.util.Map;
import java.util.Set;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL31C;

/**
 * A tiny addon mod, loaded by the launcher from the test resources' neoforge.mods.toml. Before the
 * game's client setup it registers a render feature, scene and buffer providers and a renderer
 * adapter, all idle until a test sets {@link #on}, so other tests' frames are unchanged.
 */
@Mod("entropytestaddon")
public final class EntropyTestAddon {
    public static final String FEATURE = "entropytestaddon:tint", BUFFER = "entropytestaddon:tint_buffer";
    public static final String PROGRAM = "entropytestaddon:tint_program", PASS = "entropytestaddon:tint/pass";
    static final SceneAttachments.Attachment ATTACHMENT = SceneAttachments.Attachment.NORMAL;

    /**
     * Gates the feature, both providers and the adapter; while it is false, each of them
     * contributes nothing.
     */
    public static volatile boolean on;
    /** The feature's one setting: how bright its output is. */
    public static volatile float amount = 1;
    /**
     * GL object names; 0 means not yet created, since GL never returns 0 as a name.
     */
    private static int texture, buffer;

    public EntropyTestAddon(IEventBus modBus, ModContainer container) {
        CosmicRender.register(FEATURE, (graph, caps) -> { if (on) build(graph); });
        // Only the NORMAL attachment is served, as a 1x1 RGBA8 2D texture; any other request, or
        // any request while off, gets null.
        SceneAttachments.registerProvider("entropytestaddon:normal", 0, a -> on && a == ATTACHMENT
                ? new SceneAttachments.TextureView(texture(), GL11C.GL_TEXTURE_2D, 1, 1, RenderGraph.Format.RGBA8, false) : null);
        // Serves 16 bytes, the four floats of the tint, under BUFFER alone.
        ExternalBuffers.registerProvider("entropytestaddon:buffers", 0, id -> on && id.equals(BUFFER)
                ? new ExternalBuffers.BufferView(buffer(), 16, ExternalBuffers.Kind.UNIFORM) : null);
        // The adapter's stage, attachment and buffer claims apply only while on, so compatibility
        // detection in other tests sees only the native table.
        RendererAdapters.register(new RendererAdapters.Adapter("entropytestaddon:renderer", 0, () -> on,
                new RendererAdapters.Contribution(Set.of("entropytestrenderer"),
                        Map.of(RenderStage.BEFORE_TERRAIN, Compatibility.StagePrecision.EXACT),
                        Set.of(SceneAttachments.Attachment.EMISSION.id), Set.of(BUFFER), "test renderer")));
    }

    /** Output = the provided attachment (0, 1, 1) times the buffer's tint (1, 0.5, 1) times amount. */
    private static void build(RenderGraph.Builder graph) {
        SceneAttachments.declare(graph, ATTACHMENT);
        ExternalBuffers.declare(graph, BUFFER, 16, ExternalBuffers.Kind.UNIFORM);
        graph.program(PROGRAM, RenderGraph.Program.raster("cosmicentropy:shaders/api/fullscreen.vert", "entropytestaddon:shaders/tint.frag"));
        graph.pass(PASS, Map.of(ATTACHMENT.id, RenderGraph.Access.READ, BUFFER, RenderGraph.Access.READ,
                RenderGraph.OUTPUT, RenderGraph.Access.WRITE), c -> {
            c.target(RenderGraph.OUTPUT);
            c.program(PROGRAM);
            c.texture(ATTACHMENT.id, 0, 0, "uAttachment");
            c.uniformBuffer(BUFFER, 0, "TintBlock");
            c.uniform("uAmount", amount);
            c.fullscreen();
        });
    }

    /** The addon's own scene texture and uniform buffer, made on first use on the render thread. */
    private static int texture() {
        if (texture == 0) {
            texture = GL11C.glGenTextures();
            GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, texture);
            // The minifying filter is set to NEAREST because GL's default mipmap filter would
            // leave this single-level texture incomplete.
            GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MIN_FILTER, GL11C.GL_NEAREST);
            // On a little-endian machine the int's bytes run 00 FF FF FF, which gives R 0, G 255,
            // B 255 and A 255, the (0, 1, 1) the build comment names.
            GL11C.glTexImage2D(GL11C.GL_TEXTURE_2D, 0, GL11C.GL_RGBA8, 1, 1, 0, GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE, new int[] { 0xFFFFFF00 });
            GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, 0);
        }
        return texture;
    }

    private static int buffer() {
        if (buffer == 0) {
            buffer = GL15C.glGenBuffers();
            GL15C.glBindBuffer(GL31C.GL_UNIFORM_BUFFER, buffer);
            // Four floats make the 16 bytes that build declares for this buffer.
            GL15C.glBufferData(GL31C.GL_UNIFORM_BUFFER, new float[] { 1, 0.5F, 1, 1 }, GL15C.GL_STATIC_DRAW);
            GL15C.glBindBuffer(GL31C.GL_UNIFORM_BUFFER, 0);
        }
        return buffer;
    }
}
