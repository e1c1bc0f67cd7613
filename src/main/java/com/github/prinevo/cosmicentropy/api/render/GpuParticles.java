/*
 * Adds a particle simulation pass and a particle render pass to a render graph, both named from
 * the spec's prefix. It declares a state buffer of capacity times stride bytes and a 20-byte
 * indirect command buffer, whose first integer is indexCount and whose other four start at zero.
 * The simulate pass binds state to storage slot 0 and the command buffer to slot 1, runs the
 * application's program, and dispatches over all particles. The render pass depends on simulate,
 * reads both buffers and the mesh, and issues one indirect draw into the destination.
 */
package com.github.prinevo.cosmicentropy.api.render;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** One fixed particle ABI plus one indirect command buffer. Spawning/forces are supplied
 * by application programs/resources. */
public final class GpuParticles {
    @FunctionalInterface public interface Setup { void apply(RenderContext context) throws Exception; }
    /**
     * capacity is a particle count and stride is the bytes per particle.
     */
    public record Spec(String prefix,int capacity,int stride,int indexCount,String simulationProgram,
                       String renderProgram,String mesh,RenderContext.Raster raster) {
        public Spec {
            RenderGraph.id(prefix); RenderGraph.id(simulationProgram); RenderGraph.id(renderProgram); RenderGraph.id(mesh);
            if (capacity<1 || capacity>4_000_000 || stride<16 || stride>1024 || indexCount<1)
                throw new IllegalArgumentException("Particle capacity/layout");
            // The product is taken in long because 4,000,000 × 1024 would overflow an int. The 256
            // MiB cap (268,435,456) keeps the int product on the state-buffer line below 2^31.
            if ((long)capacity*stride>256L*1024L*1024L) throw new IllegalArgumentException("Particle buffer exceeds 256 MiB");
        }
    }
    public static void attach(RenderGraph.Builder g,Spec spec,Map<String,RenderGraph.Access> simulationReads,
            Map<String,RenderGraph.Access> renderReads,String destination,Setup simulate,Setup render){
        String state=spec.prefix()+"/state",command=spec.prefix()+"/indirect";
        String simPass=spec.prefix()+"/simulate", drawPass=spec.prefix()+"/render";
        g.resource(state,new RenderGraph.Buffer(spec.capacity()*spec.stride(),null));
        // A heap buffer in native byte order is used so that array() returns the 20 initial bytes
        // in the layout the GPU reads.
        ByteBuffer cmd=ByteBuffer.allocate(20).order(ByteOrder.nativeOrder()).putInt(spec.indexCount()).putInt(0).putInt(0).putInt(0).putInt(0);
        g.resource(command,new RenderGraph.Buffer(20,cmd.array()));
        // State and command are put after the caller's reads, so these access modes replace any
        // the caller gave for the same IDs.
        LinkedHashMap<String,RenderGraph.Access> sa=new LinkedHashMap<>(simulationReads); sa.put(state,RenderGraph.Access.READ_WRITE); sa.put(command,RenderGraph.Access.READ_WRITE);
        // Both passes do nothing when compute or indirect draw is unavailable.
        g.pass(simPass,sa,c->{ if(!c.capabilities().compute()||!c.capabilities().indirectDraw()) return; c.program(spec.simulationProgram()); c.storageBuffer(state,0,RenderGraph.Access.READ_WRITE); c.storageBuffer(command,1,RenderGraph.Access.READ_WRITE); simulate.apply(c); c.dispatch((spec.capacity()+63)/64,1,1); });
        // destination is put last, so if it repeats another key it becomes WRITE.
        LinkedHashMap<String,RenderGraph.Access> ra=new LinkedHashMap<>(renderReads); ra.put(state,RenderGraph.Access.READ); ra.put(command,RenderGraph.Access.READ); ra.put(spec.mesh(),RenderGraph.Access.READ); ra.put(destination,RenderGraph.Access.WRITE);
        // Returning early skips target, raster and the render callback too, so nothing is drawn
        // into destination on such devices.
        g.pass(new RenderGraph.Pass(drawPass,ra,Set.of(simPass),c->{ if(!c.capabilities().compute()||!c.capabilities().indirectDraw()) return; c.target(destination); c.raster(spec.raster()); c.program(spec.renderProgram()); c.storageBuffer(state,0,RenderGraph.Access.READ); render.apply(c); c.drawIndirect(spec.mesh(),command,0); }));
    }
    private GpuParticles(){}
}
