/*
 * Builds a snapshot of which renderers are present and how precisely each render stage can be
 * hooked, then publishes it through Compatibility.update. detect gathers renderer presence from
 * the mod list and class probes, merges contributions from active adapters, then fills per-stage
 * precision: adapter stages replace the defaults, and a detected shader pack downgrades every
 * stage but FINAL. The Iris and OptiFine shader-pack probes are looked up reflectively once and
 * cached in static fields, and any lookup or call failure counts as an active pack.
 */
package com.github.prinevo.cosmicentropy.platform.neoforge;

import com.github.prinevo.cosmicentropy.api.render.Compatibility;
import com.github.prinevo.cosmicentropy.api.render.RenderStage;
import com.github.prinevo.cosmicentropy.api.render.RendererAdapters;
import com.github.prinevo.cosmicentropy.api.render.SceneAttachments;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;

import net.neoforged.fml.ModList;

/** Detects common renderers and ownership contracts without managing any shader. */
final class RendererCompatibility {
    /**
     * Set before the lookup runs, so a failed lookup is never retried; irisApi and irisInUse then
     * stay null, which shaderPackActive reports as an active pack.
     */
    private static boolean irisChecked;
    private static Object irisApi;
    private static Method irisInUse;
    private static boolean optifineChecked;
    private static Field optifineShaders;

    private RendererCompatibility() {}

    static Compatibility.Snapshot detect() {
        // Oculus counts as Iris here, so its presence also enables the Iris shader-pack probe.
        boolean iris = loaded("iris") || loaded("oculus")
                || classPresent("net.irisshaders.iris.api.v0.IrisApi")
                || classPresent("net.coderbot.iris.api.v0.IrisApi");
        boolean veil = loaded("veil") || classPresent("foundry.veil.api.client.render.VeilRenderSystem");
        boolean sodium = loaded("sodium") || classPresent("net.caffeinemc.mods.sodium.client.SodiumClientMod");
        boolean embeddium = loaded("embeddium") || classPresent("org.embeddedt.embeddium.api.EmbeddiumApi");
        boolean optifine = classPresent("net.optifine.Config");
        // && binds tighter than ||, so each pack probe runs only when its renderer was detected;
        // with neither detected, pack is false.
        boolean pack = iris && irisShaderPack() || optifine && optifineShaderPack();
        LinkedHashSet<String> renderers = new LinkedHashSet<>();
        // Always added first, so a size above one at the modified check means some other renderer
        // was found.
        renderers.add("minecraft");
        if (iris) renderers.add("iris");
        if (veil) renderers.add("veil");
        if (sodium) renderers.add("sodium");
        if (embeddium) renderers.add("embeddium");
        if (optifine) renderers.add("optifine");
        // The set ignores duplicates, so oculus already added as iris is kept once.
        for (String id : List.of("distanthorizons", "immediatelyfast", "nvidium", "voxy", "oculus")) {
            if (loaded(id)) renderers.add(id);
        }
        List<RendererAdapters.Adapter> adapters = RendererAdapters.active();
        EnumMap<RenderStage, Compatibility.StagePrecision> adapterStages = new EnumMap<>(RenderStage.class);
        LinkedHashSet<String> adapterAttachments = new LinkedHashSet<>();
        ArrayList<String> adapterNotes = new ArrayList<>();
        for (RendererAdapters.Adapter adapter : adapters) {
            RendererAdapters.Contribution c = adapter.contribution();
            renderers.addAll(c.rendererIds());
            // putIfAbsent keeps the first adapter's precision for a stage, in the order
            // RendererAdapters.active returns them.
            c.stages().forEach(adapterStages::putIfAbsent);
            adapterAttachments.addAll(c.textureAttachments());
            if (!c.note().isBlank()) adapterNotes.add(adapter.id() + ": " + c.note());
        }
        // Only minecraft gives size 1 and BEFORE_SKY stays EXACT; adding sodium, or any adapter
        // renderer id, gives size 2 and SAFE_EMULATION.
        boolean modified = renderers.size() > 1;
        EnumMap<RenderStage, Compatibility.StagePrecision> stages = new EnumMap<>(RenderStage.class);
        stages.put(RenderStage.BEFORE_SKY, modified ? Compatibility.StagePrecision.SAFE_EMULATION : Compatibility.StagePrecision.EXACT);
        stages.put(RenderStage.AFTER_SKY, Compatibility.StagePrecision.EXACT);
        stages.put(RenderStage.BEFORE_TERRAIN, Compatibility.StagePrecision.SAFE_EMULATION);
        stages.put(RenderStage.AFTER_OPAQUE_TERRAIN, Compatibility.StagePrecision.EXACT);
        stages.put(RenderStage.AFTER_TRANSLUCENT, Compatibility.StagePrecision.EXACT);
        stages.put(RenderStage.BEFORE_ENTITIES, Compatibility.StagePrecision.SAFE_EMULATION);
        stages.put(RenderStage.AFTER_ENTITIES, Compatibility.StagePrecision.EXACT);
        stages.put(RenderStage.BEFORE_PARTICLES, Compatibility.StagePrecision.SAFE_EMULATION);
        stages.put(RenderStage.AFTER_PARTICLES, Compatibility.StagePrecision.EXACT);
        stages.put(RenderStage.BEFORE_WEATHER, Compatibility.StagePrecision.SAFE_EMULATION);
        stages.put(RenderStage.AFTER_WEATHER, Compatibility.StagePrecision.EXACT);
        stages.put(RenderStage.PRE_COMPOSITE, Compatibility.StagePrecision.SAFE_EMULATION);
        stages.put(RenderStage.FINAL, Compatibility.StagePrecision.EXACT);
        // Adapter precisions replace the defaults above, but the shader-pack override below still
        // wins.
        adapterStages.forEach(stages::put);
        if (pack) {
            // With an active shader pack only the final stage stays available.
            for (RenderStage s : RenderStage.values()) if (s != RenderStage.FINAL) stages.put(s, Compatibility.StagePrecision.UNAVAILABLE);
        }
        LinkedHashSet<String> externals = new LinkedHashSet<>();
        externals.add(SceneAttachments.Attachment.ALBEDO.id);
        externals.add(SceneAttachments.Attachment.DEPTH.id);
        externals.addAll(adapterAttachments);
        // Renderers found only through the id list or adapters, such as distanthorizons, do not
        // make the mode COOPERATIVE; without a pack it stays NATIVE.
        Compatibility.Mode mode = pack ? Compatibility.Mode.PASSIVE_POST
                : ((iris || veil || sodium || embeddium || optifine) ? Compatibility.Mode.COOPERATIVE : Compatibility.Mode.NATIVE);
        String note = pack
                ? "Iris/Oculus/OptiFine shader ownership active or unknown; isolated SAFE and COOPERATIVE FINAL effects remain available."
                : "Renderer coexistence uses Forge stages and the framebuffer active at each stage; no third-party shaders/framebuffers are overwritten.";
        if (!adapterNotes.isEmpty()) note += " Adapters: " + String.join(" | ", adapterNotes);
        Compatibility.Snapshot out = new Compatibility.Snapshot(mode, iris, pack, veil, sodium, embeddium, renderers, stages, externals, note);
        // Published before returning, so the stored snapshot and the returned one are the same
        // object.
        Compatibility.update(out);
        return out;
    }

    /**
     * Any Throwable, for example when the mod list cannot be read, is treated as the mod not being
     * loaded.
     */
    private static boolean loaded(String id) { try { return ModList.get().isLoaded(id); } catch (Throwable ignored) { return false; } }
    /**
     * Passing false loads the class without running its static initializer, so the probe only
     * checks that it can be found.
     */
    private static boolean classPresent(String name) { try { Class.forName(name, false, RendererCompatibility.class.getClassLoader()); return true; } catch (Throwable ignored) { return false; } }

    private static boolean irisShaderPack() {
        if (!irisChecked) {
            irisChecked = true;
            // The newer package is tried first and the loop stops at the first complete lookup;
            // the catch resets both fields so a found class with a missing method leaves no
            // half-filled pair.
            for (String name : List.of("net.irisshaders.iris.api.v0.IrisApi", "net.coderbot.iris.api.v0.IrisApi")) {
                try {
                    // Unlike classPresent, this form initializes the class, since its getInstance
                    // method is called next.
                    Class<?> type = Class.forName(name);
                    irisApi = type.getMethod("getInstance").invoke(null);
                    irisInUse = type.getMethod("isShaderPackInUse");
                    break;
                } catch (ReflectiveOperationException | LinkageError ignored) {
                    irisApi = null; irisInUse = null;
                }
            }
        }
        return shaderPackActive(irisApi, irisInUse);
    }

    private static boolean optifineShaderPack() {
        if (!optifineChecked) {
            optifineChecked = true;
            // Reads a public static field; if the class or field is missing, the null result below
            // counts as a loaded pack.
            try { optifineShaders = Class.forName("net.optifine.shaders.Shaders").getField("shaderPackLoaded"); }
            catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) { optifineShaders = null; }
        }
        if (optifineShaders == null) return true; // fail closed
        // getBoolean(null) reads the static value; a field of another type or an access error
        // falls into the catch.
        try { return optifineShaders.getBoolean(null); } catch (ReflectiveOperationException | RuntimeException error) {
            return true; // fail closed
        }
    }

    /**
     * A null return from the method fails the Boolean unboxing with a RuntimeException, so it is
     * also reported as an active pack.
     */
    static boolean shaderPackActive(Object api, Method inUse) {
        if (api == null || inUse == null) return true; // unavailable must fail closed
        try { return (Boolean) inUse.invoke(api); } catch (ReflectiveOperationException | RuntimeException error) {
            return true; // any failure counts as an active pack
        }
    }
}
