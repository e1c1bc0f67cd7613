/*
 * Defines an 80-byte-per-light layout and packs light lists into a buffer with a 16-byte header.
 * It also wires a two-pass screen-space lighting composite. Each frame, the upload pass pulls
 * lights from a LightSource, keeps at most 64, packs them and uploads the result. The composite
 * pass depends on upload. It binds the input, depth, optional shadow and normal-depth textures and
 * the light buffer as a uniform block, sets camera and settings uniforms, and draws fullscreen
 * into the destination.
 */
package com.github.prinevo.cosmicentropy.api.render;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Dynamic-light ABI and a screen-space lighting composite. Normals can come from depth
 * reconstruction or an optional normal/view-depth resource.
 */
public final class Lighting {
    /**
     * Upper bound on capacity accepted by bytes().
     */
    public static final int MAX_LIGHTS = 4096;
    /**
     * Twenty 4-byte floats, matching what pack writes per light.
     */
    public static final int BYTES_PER_LIGHT = 80;
    public enum Kind { POINT, SPOT, CAPSULE }

    /** A light always has a direction field; it is normalised at construction, and a near-zero
     *  direction becomes +Y. {@code styleAmount} must lie in [0, 1]. */
    public record Light(Kind kind, float x,float y,float z, float radius, float r,float g,float b,
                        float intensity, float dx,float dy,float dz, float extent,float innerCos,
                        float outerCos,float falloffPower,float styleAmount,int shadowSlot) {
        public Light {
            // Rejects NaN and infinite values. Both cosines must lie in [-1, 1] with innerCos >=
            // outerCos, and shadowSlot -1 is the lowest allowed value, used for "no slot".
            if (kind==null || !finite(x,y,z,radius,r,g,b,intensity,dx,dy,dz,extent,innerCos,outerCos,falloffPower,styleAmount)
                    || radius<=0 || intensity<0 || extent<0 || falloffPower<=0 || styleAmount<0 || styleAmount>1
                    || innerCos<-1 || innerCos>1 || outerCos<-1 || outerCos>1 || innerCos<outerCos || shadowSlot<-1)
                throw new IllegalArgumentException("Invalid light");
            // The length is computed in float; for example, direction (3,4,0) has length 5 and
            // becomes (0.6,0.8,0).
            float len=(float)Math.sqrt(dx*dx+dy*dy+dz*dz);
            if (len<1e-5f) { dx=0; dy=1; dz=0; } else { dx/=len; dy/=len; dz/=len; }
        }
        /** Plain point light with falloff power 2, no style amount and no shadow slot. */
        public Light(float x,float y,float z,float radius,float r,float g,float b,float intensity) {
            // Defaults: direction +Y, extent 0, cone cosines .92 and .75, falloff 2, style 0,
            // shadow slot -1.
            this(Kind.POINT,x,y,z,radius,r,g,b,intensity,0,1,0,0,.92f,.75f,2,0,-1);
        }
        public static Light point(float x,float y,float z,float radius,float r,float g,float b,
                                  float intensity,float falloffPower,float styleAmount,int shadowSlot){
            // Same defaults as the eight-argument constructor, but the caller chooses falloff,
            // style and shadow slot.
            return new Light(Kind.POINT,x,y,z,radius,r,g,b,intensity,0,1,0,0,.92f,.75f,
                    falloffPower,styleAmount,shadowSlot);
        }
        public static Light spot(float x,float y,float z,float radius,float r,float g,float b,
                                 float intensity,float dx,float dy,float dz,float innerCos,float outerCos,
                                 float falloffPower,float styleAmount,int shadowSlot){
            // Extent is fixed at 0. The cone comes from the caller's cosines and must still
            // satisfy innerCos >= outerCos.
            return new Light(Kind.SPOT,x,y,z,radius,r,g,b,intensity,dx,dy,dz,0,innerCos,outerCos,
                    falloffPower,styleAmount,shadowSlot);
        }
        public static Light capsule(float x,float y,float z,float radius,float r,float g,float b,
                                    float intensity,float dx,float dy,float dz,float halfExtent,
                                    float falloffPower,float styleAmount,int shadowSlot){
            // halfExtent is stored as extent, and the cone cosines take the point-light defaults.
            return new Light(Kind.CAPSULE,x,y,z,radius,r,g,b,intensity,dx,dy,dz,halfExtent,
                    .92f,.75f,falloffPower,styleAmount,shadowSlot);
        }
    }
    /**
     * May return null, which the upload pass treats as no lights.
     */
    @FunctionalInterface public interface LightSource { List<Light> lights(RenderContext.Frame frame); }

    /**
     * Size is a 16-byte header plus 80 bytes per light; for example, capacity 64 gives 16 + 5120 =
     * 5136 bytes.
     */
    public static int bytes(int capacity){
        if(capacity<1 || capacity>MAX_LIGHTS) throw new IllegalArgumentException("Light capacity");
        long size=16L+(long)capacity*BYTES_PER_LIGHT; if(size>256L*1024L*1024L) throw new IllegalArgumentException("Light buffer too large");
        return (int)size;
    }
    /**
     * Throws if lights is null or longer than capacity, and bytes() rejects capacities outside 1
     * to MAX_LIGHTS.
     */
    public static ByteBuffer pack(List<Light> lights,int capacity){
        if(lights==null||lights.size()>capacity) throw new IllegalArgumentException("Too many lights");
        ByteBuffer out=ByteBuffer.allocateDirect(bytes(capacity)).order(ByteOrder.nativeOrder());
        // Header: the light count followed by three zero ints of padding.
        out.putInt(lights.size()).putInt(0).putInt(0).putInt(0);
        // kind's ordinal and shadowSlot are written as floats so each light record is 20 floats.
        for(Light l:lights) out.putFloat(l.x).putFloat(l.y).putFloat(l.z).putFloat(l.radius)
                .putFloat(l.r).putFloat(l.g).putFloat(l.b).putFloat(l.intensity)
                .putFloat(l.dx).putFloat(l.dy).putFloat(l.dz).putFloat(l.extent)
                .putFloat(l.innerCos).putFloat(l.outerCos).putFloat(l.falloffPower).putFloat(l.styleAmount)
                .putFloat(l.kind.ordinal()).putFloat(l.shadowSlot).putFloat(0).putFloat(0);
        while(out.hasRemaining()) out.put((byte)0); return out.flip();
    }
    /**
     * The capacity is range-checked through bytes(), and the buffer starts with no initial data.
     */
    public static void declare(RenderGraph.Builder graph,String id,int capacity){
        graph.resource(id,new RenderGraph.Buffer(bytes(capacity),null));
    }

    /** Settings for the screen-space lighting composite. */
    public record ScreenSettings(float ambientR,float ambientG,float ambientB,float diffuseStrength,
                                 float rimStrength,float rimPower,float maxAddedLight){
        /**
         * Ambient terms only need to be finite; strengths must be >= 0, and rimPower and
         * maxAddedLight must be > 0.
         */
        public ScreenSettings{if(!finite(ambientR,ambientG,ambientB,diffuseStrength,rimStrength,rimPower,maxAddedLight)||diffuseStrength<0||rimStrength<0||rimPower<=0||maxAddedLight<=0)throw new IllegalArgumentException("Screen light settings");}
    }
    public static void attachScreenSpace(RenderGraph.Builder g,String prefix,String input,String depthSource,String shadowMask,
                                         String destination,ScreenSettings settings,LightSource source){
        // Passes null for normalDepth, so the composite sets uHasNormalDepth to 0.
        attachScreenSpace(g,prefix,input,depthSource,null,shadowMask,destination,settings,source);
    }
    /** Uses {@code depthSource} and, when not null, a (N.xyz, viewDepth) {@code normalDepth} resource
     *  and a {@code shadowMask}. At most 64 lights are uploaded per frame. */
    public static void attachScreenSpace(RenderGraph.Builder g,String prefix,String input,String depthSource,String normalDepth,String shadowMask,
                                         String destination,ScreenSettings settings,LightSource source){
        RenderGraph.id(prefix); RenderGraph.id(input); RenderGraph.id(depthSource);
        if(normalDepth!=null) RenderGraph.id(normalDepth);
        // shadowMask may be null.
        if(shadowMask!=null) RenderGraph.id(shadowMask); RenderGraph.id(destination);
        Objects.requireNonNull(settings); Objects.requireNonNull(source);
        // For example, prefix "sky" yields "sky/lights", "sky/program", "sky/upload" and
        // "sky/composite".
        String buffer=prefix+"/lights",program=prefix+"/program",upload=prefix+"/upload",pass=prefix+"/composite";
        // The buffer is sized for 64 lights, 5136 bytes.
        g.resource(buffer,new RenderGraph.Buffer(bytes(64),null));
        g.program(program,RenderGraph.Program.raster("cosmicentropy:shaders/api/fullscreen.vert","cosmicentropy:shaders/api/lighting_composite.frag"));
        // Lists over 64 are cut to their first 64 entries. The revision is the frame index shifted
        // left 20 bits, XORed with the list's hash, since << binds tighter than ^.
        g.pass(upload,Map.of(buffer,RenderGraph.Access.WRITE),c->{ List<Light> lights=source.lights(c.frame()); if(lights==null) lights=List.of(); if(lights.size()>64) lights=lights.subList(0,64); ByteBuffer data=pack(lights,64); long revision=c.frame().index()<<20^lights.hashCode(); c.upload(buffer,revision,0,data); });
        LinkedHashMap<String,RenderGraph.Access> access=new LinkedHashMap<>();
        access.put(input,RenderGraph.Access.READ); access.put(depthSource,RenderGraph.Access.READ); access.put(buffer,RenderGraph.Access.READ);
        if(normalDepth!=null) access.put(normalDepth,RenderGraph.Access.READ);
        if(shadowMask!=null) access.put(shadowMask,RenderGraph.Access.READ);
        // put returns the earlier value when destination equals input, depth, the light buffer,
        // normalDepth or shadowMask, so any such overlap is rejected.
        if(access.put(destination,RenderGraph.Access.WRITE)!=null) throw new IllegalArgumentException("Lighting output aliases input");
        // Depending on upload makes the light buffer get written before it is read.
        g.pass(new RenderGraph.Pass(pass,access,Set.of(upload),c->{ c.target(destination); c.state(PipelineState.FULLSCREEN); c.program(program);
            c.texture(input,0,0,"uInput"); c.texture(depthSource,-1,1,"uDepth");
            // Both branches set uHasShadow and uHasNormalDepth, so the shader can tell whether the
            // optional inputs are bound.
            if(shadowMask!=null) { c.texture(shadowMask,0,2,"uShadow"); c.uniform("uHasShadow",1); } else c.uniform("uHasShadow",0);
            if(normalDepth!=null) { c.texture(normalDepth,0,3,"uNormalDepth"); c.uniform("uHasNormalDepth",1); } else c.uniform("uHasNormalDepth",0);
            c.uniformBuffer(buffer,5,"LightBlock"); c.uniform("uInvViewProj",c.frame().inverseViewProjection());
            // Camera coordinates are cast to float before upload.
            c.uniform("uCamera",(float)c.frame().cameraX(),(float)c.frame().cameraY(),(float)c.frame().cameraZ());
            // Math.max(1, …) keeps a zero width or height from dividing by zero; a width of 1920
            // gives 1/1920.
            c.uniform("uInvResolution",1f/Math.max(1,c.frame().width()),1f/Math.max(1,c.frame().height()));
            c.uniform("uAmbient",settings.ambientR(),settings.ambientG(),settings.ambientB());
            c.uniform("uDiffuseStrength",settings.diffuseStrength()); c.uniform("uRimStrength",settings.rimStrength());
            c.uniform("uRimPower",settings.rimPower()); c.uniform("uMaxAdded",settings.maxAddedLight()); c.fullscreen();
        }));
    }
    /**
     * Returns false at the first NaN or infinity.
     */
    private static boolean finite(float...v){for(float f:v)if(!Float.isFinite(f))return false;return true;}
    private Lighting(){}
}
