/*
 * Renders HelperScene's floor and box, adds one render-graph helper that writes OUTPUT, and
 * compares pixels at projected floor points with the scene drawn alone. The helper is either
 * screen-space lighting from a point or spot light, screen-space shadows from a light direction,
 * or volumetric fog at two intensities. Each pixel index comes from HelperScene.at, and red, green
 * and blue channels are compared separately to show which channel a helper changes. The last test
 * checks the light buffer's size, its packing and the light argument rules without rendering.
 */
package com.github.prinevo.cosmicentropy.api.render;

import static com.github.prinevo.cosmicentropy.api.render.AddonFrames.*;
import static com.github.prinevo.cosmicentropy.api.render.HelperScene.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteOrder;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** A8 Lighting, A9 Shadows and A10 Volumetrics on the test scene's floor and box. */
class LightingShadowsVolumetricsTest {
    /**
     * The same screen settings are used for every lit frame, so only the light differs between
     * them.
     */
    static final Lighting.ScreenSettings PLAIN = new Lighting.ScreenSettings(0, 0, 0, 1, 0, 1, 4);

    @BeforeEach
    void fresh() throws Exception { HelperScene.fresh(); }

    static int[] lit(Lighting.Light light) throws Exception {
        // GEOMETRY is passed as both lighting inputs, and the light list callback returns the one
        // light on every frame.
        return frameWith(g -> {
            geometry(g);
            Lighting.attachScreenSpace(g, "helpertest:light", GEOMETRY, GEOMETRY, null, RenderGraph.OUTPUT, PLAIN, f -> List.of(light));
        });
    }

    @Test
    void lightingAddsEachLightsColourWithinItsRadiusAndCone() throws Exception {
        // Lights are in world space, the camera at 0.5 65.62 0.5: both hang 0.8 above the floor point
        // "below"; the spot aims at "far", 7.5 away.
        int below = at(2.5F, Y, 3), far = at(-3, Y, 8);
        int[] plain = frameWith(HelperScene::plain);
        // The world position 3.0, 64.8, 3.5 minus the camera's 0.5, 65.62, 0.5 gives 2.5, -0.82,
        // 3, which is 0.8 above the floor at -1.62; its radius is 3 and its colour red.
        int[] red = lit(new Lighting.Light(3.0F, 64.8F, 3.5F, 3, 1, 0, 0, 1));
        // The aim -5.5, -0.8, 5 is the step from the light to far, about 7.47 long, which is
        // beyond the point light's radius of 3 but within the spot's 12.
        int[] blue = lit(Lighting.Light.spot(3.0F, 64.8F, 3.5F, 12, 0, 0, 1, 10, -5.5F, -0.8F, 5, 0.95F, 0.9F, 1, 0, -1));
        assertTrue(r(red[below]) > r(plain[below]) + 40, "red point light on the floor below it");
        // A red light leaves the blue channel unchanged.
        assertEquals(b(plain[below]), b(red[below]));
        assertEquals(plain[far], red[far], "beyond its radius");
        assertTrue(b(blue[far]) > b(plain[far]) + 20, "blue spot light where it aims");
        assertEquals(r(plain[far]), r(blue[far]));
        // below lies straight under the light, well away from the spot's aim, so the spot adds
        // nothing there.
        assertEquals(plain[below], blue[below], "outside the cone");
    }

    static int[] shadowed(float towardsLightX) throws Exception {
        Shadows.Settings settings = new Shadows.Settings(1, 16, 2, 2, 0, 1, 0, 0, 0, 0);
        return frameWith(g -> {
            geometry(g);
            Shadows.attachScreenSpace(g, "helpertest:shadow", GEOMETRY, GEOMETRY, RenderGraph.OUTPUT, settings,
                    c -> c.uniform("uLightDirection", towardsLightX, 1, 0));
        });
    }

    @Test
    void shadowsDarkenTheFloorBehindTheBoxAwayFromTheLight() throws Exception {
        // The box spans x -0.75 to 0.75 and z 4 to 5.5, so left and right are floor points 0.35
        // beyond its sides at its middle depth, and open is far from it.
        int left = at(-1.1F, Y, 4.75F), right = at(1.1F, Y, 4.75F), open = at(-3, Y, 8);
        int[] plain = frameWith(HelperScene::plain);
        int[] fromRight = shadowed(1), fromLeft = shadowed(-1);
        // The floor is grey, so the green channel alone measures its darkening.
        assertTrue(g(fromRight[left]) < g(plain[left]) / 2, "light from +X shades the -X side");
        assertEquals(plain[right], fromRight[right]);
        assertTrue(g(fromLeft[right]) < g(plain[right]) / 2, "light from -X shades the +X side");
        assertEquals(plain[left], fromLeft[left]);
        assertEquals(plain[open], fromRight[open]);
    }

    static int[] fogged(float intensity) throws Exception {
        return frameWith(g -> {
            geometry(g);
            // The fog program uses the host's fullscreen vertex shader; HelperScene.program keeps
            // ids that already contain a namespace.
            g.program("helpertest:fog", program("cosmicentropy:shaders/api/fullscreen.vert", "fog.frag"));
            Volumetrics.attach(g, "helpertest:volume", Map.of(GEOMETRY, RenderGraph.Access.READ), GEOMETRY, GEOMETRY, RenderGraph.OUTPUT,
                    new Volumetrics.Settings(2, 0.5F, intensity, 0.01F, 0), c -> {
                        c.program("helpertest:fog");
                        // Attachment -1 of GEOMETRY is bound as uDepth, and the inverse view
                        // projection lets the shader turn pixels back into positions.
                        c.texture(GEOMETRY, -1, 0, "uDepth");
                        c.uniform("uInvViewProj", c.frame().inverseViewProjection());
                        c.fullscreen();
                    });
        });
    }

    @Test
    void volumetricsAddTheGatheredFogByIntensity() throws Exception {
        // near is 2.8 ahead of the camera and far is 12 ahead, so far gathers more fog along its
        // ray.
        int near = at(0, Y, 2.8F), far = at(-3, Y, 12);
        int[] plain = frameWith(HelperScene::plain), full = fogged(1), faint = fogged(0.25F);
        int nearAdded = b(full[near]) - b(plain[near]), farAdded = b(full[far]) - b(plain[far]);
        // The fog adds blue, so the far point must gain more than twice what the near one does.
        assertTrue(nearAdded > 5 && farAdded > 2 * nearAdded, nearAdded + " near, " + farAdded + " far");
        assertEquals(r(plain[far]), r(full[far]));
        int faintAdded = b(faint[far]) - b(plain[far]);
        // A quarter of the intensity should add a quarter as much blue; the margin of 8 covers
        // rounding.
        assertTrue(Math.abs(faintAdded * 4 - farAdded) <= 8, faintAdded + " at a quarter of " + farAdded);
    }

    @Test
    void lightBufferCapacityPackingAndLightRules() {
        // A 16-byte header plus 80 bytes per light: 16 + 64 × 80 = 5136 bytes.
        assertEquals(16 + 64 * 80, Lighting.bytes(64));
        assertThrows(IllegalArgumentException.class, () -> Lighting.bytes(Lighting.MAX_LIGHTS + 1));
        Lighting.Light spot = Lighting.Light.spot(1, 2, 3, 4, 1, 1, 1, 1, 0, 0, 2, 0.9F, 0.8F, 2, 0, 3);
        // The packing has room for 2 lights but holds one: the light count is the int at 0, and
        // the first light starts at byte 16.
        var packed = Lighting.pack(List.of(spot), 2).order(ByteOrder.nativeOrder());
        assertEquals(Lighting.bytes(2), packed.remaining());
        assertEquals(1, packed.getInt(0));
        // The spot was given the direction 0, 0, 2, of length 2; a component reading 1 shows it
        // was normalised.
        assertEquals(1F, packed.getFloat(16 + 40), "direction normalised");
        assertEquals(1F, packed.getFloat(16 + 64), "kind SPOT");
        // The spot's last argument, 3, is stored as its shadow slot.
        assertEquals(3F, packed.getFloat(16 + 68), "shadow slot");
        // The second slot, at 16 + 80, is zero because only one light was packed.
        assertEquals(0, packed.getInt(16 + 80), "unused slot zeroed");
        // Three lights do not fit a capacity of 2.
        assertThrows(IllegalArgumentException.class, () -> Lighting.pack(List.of(spot, spot, spot), 2));
        // Unlike the accepted 0.95, 0.9 and 0.9, 0.8, this cone's first value, 0.5, is below its
        // second, 0.8.
        assertThrows(IllegalArgumentException.class, () -> Lighting.Light.spot(0, 0, 0, 1, 1, 1, 1, 1, 0, 1, 0, 0.5F, 0.8F, 2, 0, -1));
        assertThrows(IllegalArgumentException.class, () -> Lighting.Light.point(0, 0, 0, 1, 1, 1, 1, 1, 2, 0, -2));
        assertThrows(IllegalArgumentException.class, () -> new Lighting.Light(0, 0, 0, 0, 1, 1, 1, 1));
    }
}
