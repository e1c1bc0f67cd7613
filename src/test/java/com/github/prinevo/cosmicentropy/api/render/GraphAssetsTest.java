/*
 * Checks that assets from an addon reach the render graph. One test draws a built mesh, a glTF
 * model, a GLB model and a PNG texture in one pass and reads their colours back. Another uploads a
 * stream mesh every frame and checks that the host's vertex array keeps its element buffer. The
 * third writes broken copies of the model assets into a resource pack folder and matches each
 * one's refusal reason in the pipeline faults listing. A fresh game is started before each test.
 */
package com.github.prinevo.cosmicentropy.api.render;

import static com.github.prinevo.cosmicentropy.api.render.AddonFrames.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import launcher.TestGame;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL30C;

class GraphAssetsTest {
    /**
     * A PNG whose four quadrants are red, green, blue and white, as read back in the first test.
     */
    static final String TEXTURE = "testaddon:textures/quadrants.png";

    @BeforeEach
    void fresh() throws Exception { TestGame.fresh(); }

    /**
     * Reads a test asset's raw bytes from the classpath under assets/testaddon.
     */
    static byte[] asset(String path) throws Exception {
        try (var in = GraphAssetsTest.class.getClassLoader().getResourceAsStream("assets/testaddon/" + path)) { return in.readAllBytes(); }
    }

    /**
     * The caller must have bound the program first; the offset and colour uniforms apply to this
     * one single-instance draw.
     */
    static void mesh(RenderContext c, String mesh, float x, float y, float r, float g, float b) {
        c.uniform("uOffset", x, y);
        c.uniform("uColor", r, g, b);
        c.draw(mesh, 1);
    }

    @Test
    void builtMeshGltfGlbAndPngFromAnAddonAreDrawn() throws Exception {
        // Each vertex is three floats, 12 bytes, and the four corners at ±1 are joined by one
        // quad.
        RenderGraph.Mesh square = new MeshBuilder(12, List.of(new RenderGraph.Attribute(0, 3, RenderGraph.AttributeType.FLOAT, false, false, 0)), RenderGraph.Topology.TRIANGLES)
                .vertex(-1, -1, 0).vertex(1, -1, 0).vertex(1, 1, 0).vertex(-1, 1, 0).quad(0, 1, 2, 3).build();
        int[] frame = frameWith((g, caps) -> {
            g.resource("testaddon:built", square);
            g.resource("testaddon:gltf", new RenderGraph.Model("testaddon:models/triangle.gltf"));
            g.resource("testaddon:glb", new RenderGraph.Model("testaddon:models/square.glb"));
            // Nearest filtering returns exact texel colours, so the quadrant colours can be
            // compared exactly.
            g.resource("testaddon:png", new RenderGraph.Texture(TEXTURE, false, false, RenderGraph.Filter.NEAREST, RenderGraph.Wrap.CLAMP));
            g.program("testaddon:show", RenderGraph.Program.raster(FULLSCREEN, "testaddon:shaders/texture.frag"));
            g.program("testaddon:solid", RenderGraph.Program.raster("testaddon:shaders/mesh.vert", "testaddon:shaders/solid.frag"));
            // The pass reads all four assets and writes OUTPUT; the texture is drawn fullscreen
            // first, so each mesh drawn after it covers the texture where they overlap.
            g.pass("testaddon:draw", Map.of(RenderGraph.OUTPUT, WRITE, "testaddon:png", READ, "testaddon:built", READ,
                    "testaddon:gltf", READ, "testaddon:glb", READ), c -> {
                c.target(RenderGraph.OUTPUT);
                c.program("testaddon:show");
                c.texture("testaddon:png", 0, 0, "uTexture");
                c.fullscreen();
                c.program("testaddon:solid");
                // Offsets of ±0.5 centre each mesh in a quadrant; the asserts read y upward, so
                // W/4, 3H/4 is this mesh's centre, and the lower-right quadrant gets no mesh.
                mesh(c, "testaddon:built", -0.5F, 0.5F, 1, 1, 0);
                mesh(c, "testaddon:gltf", 0.5F, 0.5F, 1, 0, 1);
                mesh(c, "testaddon:glb", -0.5F, -0.5F, 0, 1, 1);
            });
        });
        // The PNG's quadrants: red, green over blue, white; each mesh in the middle of one.
        assertEquals(0xFF0000, at(frame, 20, H - 20));
        assertEquals(0x00FF00, at(frame, W - 20, H - 20));
        assertEquals(0x0000FF, at(frame, 20, 20));
        // No mesh is drawn in this quadrant, so the PNG's white shows at its centre.
        assertEquals(0xFFFFFF, at(frame, W * 3 / 4, H / 4));
        assertEquals(0xFFFF00, at(frame, W / 4, H * 3 / 4));
        assertEquals(0xFF00FF, at(frame, W * 3 / 4, H * 3 / 4));
        assertEquals(0x00FFFF, at(frame, W / 4, H / 4));
    }

    @Test
    void streamMeshIsDrawnAndItsUploadLeavesTheHostVertexArrayAlone() throws Exception {
        // The host's vertex array, with its own element buffer, is bound while the stage runs.
        int vao = GL30C.glGenVertexArrays(), hostIndices = GL15C.glGenBuffers();
        GL30C.glBindVertexArray(vao);
        GL15C.glBindBuffer(GL15C.GL_ELEMENT_ARRAY_BUFFER, hostIndices);
        // 48 matches four 12-byte vertices, and 6 matches the index count uploaded below.
        RenderGraph.StreamMesh spec = new RenderGraph.StreamMesh(48, 6, 12, List.of(new RenderGraph.Attribute(0, 3, RenderGraph.AttributeType.FLOAT, false, false, 0)), RenderGraph.Topology.TRIANGLES);
        ByteBuffer vertices = BufferUtils.createByteBuffer(48);
        for (float v : new float[] { -1, -1, 0, 1, -1, 0, 1, 1, 0, -1, 1, 0 }) vertices.putFloat(v);
        // Flipping sets the limit to the 48 bytes written and the position back to 0, so the
        // upload reads the whole vertex data.
        vertices.flip();
        IntBuffer indices = BufferUtils.createIntBuffer(6).put(new int[] { 0, 1, 2, 0, 2, 3 }).flip();
        var registration = CosmicRender.register("testaddon:stream", RenderStage.AFTER_WEATHER, (g, caps) -> {
            g.resource("testaddon:stream/mesh", spec);
            g.program("testaddon:stream/solid", RenderGraph.Program.raster("testaddon:shaders/mesh.vert", "testaddon:shaders/solid.frag"));
            // READ_WRITE because the same pass uploads into the mesh and then draws it.
            g.pass("testaddon:stream/draw", Map.of(RenderGraph.OUTPUT, WRITE, "testaddon:stream/mesh", RenderGraph.Access.READ_WRITE), c -> {
                // The mesh is uploaded on every frame, into the slot for the current frame index.
                c.uploadMesh("testaddon:stream/mesh", c.frame().index(), vertices, indices);
                c.target(RenderGraph.OUTPUT);
                c.program("testaddon:stream/solid");
                c.uniform("uOffset", 0F, 0F);
                c.uniform("uColor", 1F, 1F, 0F);
                c.drawStream("testaddon:stream/mesh", 1);
            });
        });
        try {
            // The first frame builds the mesh; the second uploads it again while the host's array is bound.
            TestGame.frame();
            assertEquals(0xFFFF00, at(TestGame.frame(), W / 2, H / 2));
            // The host's array is bound again and its element binding read back, which must still
            // be the host's own buffer.
            GL30C.glBindVertexArray(vao);
            assertEquals(hostIndices, GL11C.glGetInteger(GL15C.GL_ELEMENT_ARRAY_BUFFER_BINDING));
        } finally {
            // The host objects are unbound and deleted even if an assert failed.
            registration.close();
            GL30C.glBindVertexArray(0);
            GL30C.glDeleteVertexArrays(vao);
            GL15C.glDeleteBuffers(hostIndices);
        }
    }

    @Test
    void malformedGltfAndGlbAreRefusedWithTheirReason() throws Exception {
        String gltf = new String(asset("models/triangle.gltf"), StandardCharsets.UTF_8);
        byte[] glb = asset("models/square.glb");
        // Insertion order is kept so that case i is written to i.gltf and registered as bad i,
        // which is what the check loop relies on.
        Map<String, byte[]> cases = new LinkedHashMap<>();
        cases.put("Not glTF 2.x", utf8(gltf.replace("\"2.0\"", "\"1.0\"")));
        cases.put("Only base64 data URIs supported", utf8(gltf.replace(";base64", "")));
        cases.put("glTF URI traversal", utf8(gltf.replaceAll("\"uri\":\"[^\"]*\"", "\"uri\":\"../up.bin\"")));
        cases.put("POSITION must be VEC3", utf8(gltf.replace("\"VEC3\"", "\"VEC2\"")));
        cases.put("Unsupported glTF primitive mode 2", utf8(gltf.replace("\"indices\":1", "\"indices\":1,\"mode\":2")));
        // In the GLB header the version sits at byte 4, and byte 12 starts the first chunk's
        // length field.
        cases.put("Only glTF 2.0 is supported", patched(glb, 4, 1));
        cases.put("Invalid GLB chunk", patched(glb, 12, 9999));
        // Files placed here act as a resource pack overriding the addon's assets.
        Path folder = TestGame.dir.resolve("resourcepacks/assets/testaddon/models/bad");
        List<CosmicRender.Registration> registrations = new ArrayList<>();
        try {
            Files.createDirectories(folder);
            int i = 0;
            for (byte[] bytes : cases.values()) {
                // Each case gets its own feature id, model resource and asset path, so each fault
                // names only one reason.
                String id = "testaddon:bad" + i, model = id + "/model", asset = "testaddon:models/bad/" + i + ".gltf";
                Files.write(folder.resolve(i++ + ".gltf"), bytes);
                registrations.add(CosmicRender.register(id, (g, caps) -> {
                    g.resource(model, new RenderGraph.Model(asset));
                    // A pass that reads the model gives the graph a use for it; the pass draws
                    // nothing.
                    g.pass(id + "/draw", Map.of(model, READ), c -> {});
                }));
            }
            // One frame compiles every registered graph, and the command lists the faults that
            // were recorded.
            TestGame.frame();
            String faults = String.join("\n", TestGame.run("/entropyclient pipeline faults"));
            i = 0;
            for (String reason : cases.keySet()) {
                String id = "testaddon:bad" + i++;
                // The full faults text is the failure message, to show what was actually reported.
                assertTrue(faults.contains(" - " + id + ": compile: Resource " + id + "/model: " + reason), faults);
            }
        } finally {
            registrations.forEach(CosmicRender.Registration::close);
            // The files are deleted and the game reloaded so the broken assets do not reach later
            // tests.
            for (int i = 0; i < cases.size(); i++) Files.deleteIfExists(folder.resolve(i + ".gltf"));
            TestGame.run("/entropyclient reload");
        }
    }

    static byte[] utf8(String text) { return text.getBytes(StandardCharsets.UTF_8); }

    /** The GLB with one little-endian int replaced. */
    static byte[] patched(byte[] glb, int offset, int value) {
        // The clone keeps the loaded GLB intact for the other patched case.
        byte[] copy = glb.clone();
        // An absolute putInt writes at the given offset in little-endian, the byte order of GLB
        // fields.
        ByteBuffer.wrap(copy).order(ByteOrder.LITTLE_ENDIAN).putInt(offset, value);
        return copy;
    }
}
