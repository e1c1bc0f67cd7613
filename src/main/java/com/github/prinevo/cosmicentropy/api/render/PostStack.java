/*
 * Appends postprocessing passes to a RenderGraph.Builder while the field current tracks the
 * resource that holds the latest image. begin registers two full-resolution HDR targets named
 * prefix/ping and prefix/pong. A stage without an Output reads current and writes whichever of the
 * two current is not; a stage with an Output writes its own prefix/target/name resource. compute
 * and custom passes read current but leave it unchanged. finish adds the prefix/present pass that
 * blits current into destination.
 */
package com.github.prinevo.cosmicentropy.api.render;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Linear fullscreen post chain with automatic ping-pong ownership. */
public final class PostStack {
    /**
     * Runs inside the pass body with that pass's RenderContext, after the stack has set its own
     * state, and may throw checked exceptions.
     */
    @FunctionalInterface
    public interface Setup {
        void apply(RenderContext context) throws Exception;
    }

    /** Optional dedicated output target for a postprocessing stage. */
    public record Output(
            int divisor,
            List<RenderGraph.Format> colors,
            boolean depth,
            boolean stencil,
            boolean history) {
        public Output {
            colors = List.copyOf(colors);
            // divisor must be 1..32, the colour list must hold 1..8 formats, and stencil requires
            // depth; stencil true with depth false throws.
            if (divisor < 1 || divisor > 32 || colors.isEmpty() || colors.size() > 8 || stencil && !depth) {
                throw new IllegalArgumentException("Post output");
            }
        }

        /**
         * One RGBA16F colour target with divisor 1 and no depth, stencil or history.
         */
        public static Output hdr() {
            return new Output(1, List.of(RenderGraph.Format.RGBA16F), false, false, false);
        }

        RenderGraph.Target target() {
            return new RenderGraph.Target(divisor, colors, depth, stencil, history);
        }
    }

    private final RenderGraph.Builder graph;
    private final String prefix;
    private final String input;
    private final String destination;
    private final String ping;
    private final String pong;
    /**
     * Starts as input; only stage moves it forward.
     */
    private String current;
    /**
     * Counts stage, compute and custom passes but not the present pass added by finish.
     */
    private int stages;
    private final List<String> stageTargets = new ArrayList<>();

    private PostStack(RenderGraph.Builder graph, String prefix, String input, String destination) {
        this.graph = graph;
        this.prefix = prefix;
        this.input = input;
        this.destination = destination;
        this.ping = prefix + "/ping";
        this.pong = prefix + "/pong";
        this.current = input;
        graph.resource(ping, RenderGraph.Target.hdr(1, false));
        graph.resource(pong, RenderGraph.Target.hdr(1, false));
    }

    public static PostStack begin(RenderGraph.Builder graph, String prefix, String input, String destination) {
        RenderGraph.id(prefix);
        RenderGraph.id(input);
        RenderGraph.id(destination);
        // Equal names throw because the final blit would read and write one resource.
        if (input.equals(destination)) {
            throw new IllegalArgumentException("Post stack input/output alias");
        }
        return new PostStack(graph, prefix, input, destination);
    }

    public PostStack stage(
            String name,
            RenderGraph.Program program,
            Map<String, RenderGraph.Access> additionalReads,
            Setup setup) {
        return stage(name, program, null, PipelineState.FULLSCREEN, additionalReads, setup);
    }

    public PostStack stage(
            String name,
            RenderGraph.Program program,
            Output output,
            PipelineState state,
            Map<String, RenderGraph.Access> additionalReads,
            Setup setup) {
        validName(name);
        Objects.requireNonNull(program);
        Objects.requireNonNull(state);
        Objects.requireNonNull(setup);
        String out;
        if (output == null) {
            // Alternates between ping and pong: input → ping → pong → ping. After input or a
            // dedicated target it writes ping, because current is not ping.
            out = current.equals(ping) ? pong : ping;
        } else {
            // Registers a per-stage target and records it for stageTargets.
            out = prefix + "/target/" + name;
            graph.resource(out, output.target());
            stageTargets.add(out);
        }
        String programId = prefix + "/program/" + name;
        String passId = prefix + "/pass/" + name;
        graph.program(programId, program);
        LinkedHashMap<String, RenderGraph.Access> access = new LinkedHashMap<>();
        // current is inserted first, so an entry for it in additionalReads overwrites READ with
        // the caller's access.
        access.put(current, RenderGraph.Access.READ);
        if (additionalReads != null) {
            access.putAll(additionalReads);
        }
        // put returns the previous access, so an output already listed, for example ping passed in
        // additionalReads while ping is out, throws.
        if (access.put(out, RenderGraph.Access.WRITE) != null) {
            throw new IllegalArgumentException("Post stage output aliases input");
        }
        // The field current changes with later stages, so the pass body binds this local copy of
        // the stage input.
        String in = current;
        graph.pass(passId, access, c -> {
            c.target(out);
            c.state(state);
            c.program(programId);
            c.texture(in, 0, 0, "uInput");
            // Runs after the stack has bound target, state, program and uInput, so setup can add
            // more bindings before the fullscreen draw.
            setup.apply(c);
            c.fullscreen();
        });
        current = out;
        stages++;
        return this;
    }

    /** Add a compute pass that still reads the current post content. */
    public PostStack compute(
            String name,
            RenderGraph.Program program,
            Map<String, RenderGraph.Access> resources,
            Setup setup) {
        validName(name);
        Objects.requireNonNull(program);
        Objects.requireNonNull(resources);
        Objects.requireNonNull(setup);
        // Only programs that contain a COMPUTE stage are accepted.
        if (!program.stages().containsKey(RenderGraph.Stage.COMPUTE)) {
            throw new IllegalArgumentException("Compute stage requires compute program");
        }
        String programId = prefix + "/program/" + name;
        String passId = prefix + "/pass/" + name;
        graph.program(programId, program);
        LinkedHashMap<String, RenderGraph.Access> access = new LinkedHashMap<>(resources);
        // current is added as READ only if the caller did not list it, so the caller's access mode
        // wins.
        if (!access.containsKey(current)) {
            access.put(current, RenderGraph.Access.READ);
        }
        graph.pass(passId, access, c -> {
            c.program(programId);
            setup.apply(c);
        });
        stages++;
        return this;
    }

    /** Add a raw graph pass while preserving the PostStack content edge. */
    public PostStack custom(
            String name,
            Map<String, RenderGraph.Access> resources,
            Setup draw) {
        validName(name);
        Objects.requireNonNull(resources);
        Objects.requireNonNull(draw);
        String passId = prefix + "/pass/" + name;
        LinkedHashMap<String, RenderGraph.Access> access = new LinkedHashMap<>(resources);
        if (!access.containsKey(current)) {
            access.put(current, RenderGraph.Access.READ);
        }
        // No program is registered here; the caller's draw callback receives the raw
        // RenderContext.
        graph.pass(passId, access, draw::apply);
        stages++;
        return this;
    }

    public String current() {
        return current;
    }

    public String input() {
        return input;
    }

    /** Dedicated owned targets in execution order; caller input and final destination are excluded. */
    public List<String> stageTargets() {
        // Returns a snapshot, so later stages do not change a list already handed out.
        return List.copyOf(stageTargets);
    }

    public void finish() {
        String in = current;
        // With no stages, current is still input, so the input is blitted straight to destination.
        graph.pass(
                prefix + "/present",
                Map.of(in, RenderGraph.Access.READ, destination, RenderGraph.Access.WRITE),
                c -> c.blit(in, destination, true, false));
    }

    public int stages() {
        return stages;
    }

    private static void validName(String name) {
        // Allows only lowercase letters, digits, underscore, dot and hyphen, so "Bloom" or an
        // empty name throws.
        if (name == null || !name.matches("[a-z0-9_.-]+")) {
            throw new IllegalArgumentException("Stage name");
        }
    }
}
