/*
 * Defines a render graph of named resources, shader programs, materials and passes, with a Builder
 * that validates them and freezes them into an immutable RenderGraph. Resource, program and
 * sampler records check their arguments in compact constructors and copy arrays and collections on
 * the way in. Builder registrations use namespace:path ids and may carry an owner namespace, and
 * checkpoint/rollback can undo a group of them. build() resolves material programs and samplers,
 * checks each pass's resource access, adds ordering edges from explicit after sets and from
 * conflicting access to a shared resource, then sorts passes topologically into execution order.
 */
package com.github.prinevo.cosmicentropy.api.render;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** Immutable validated pass/resource graph. */
public final class RenderGraph {
  /**
   * Reserved names that Builder.resource refuses to register, yet passes and material samplers may
   * name them without registration; passes may write OUTPUT but never SCENE.
   */
  public static final String SCENE = "cosmicentropy:scene", OUTPUT = "cosmicentropy:output";

  /**
   * reads() holds for READ and READ_WRITE, writes() for WRITE and READ_WRITE; build() orders two
   * passes on the same resource only when at least one of them writes it.
   */
  public enum Access {
    READ,
    WRITE,
    READ_WRITE;

    public boolean reads() {
      return this != WRITE;
    }

    public boolean writes() {
      return this != READ;
    }
  }

  public enum Stage {
    VERTEX,
    FRAGMENT,
    GEOMETRY,
    TESS_CONTROL,
    TESS_EVALUATION,
    COMPUTE
  }

  /** GL internal format and its size in bytes per texel. */
  public enum Format {
    /**
     * Per-texel byte sizes follow the channel count and width, e.g. RGBA16F is four 2-byte
     * channels, so 8.
     */
    RGBA8(32856, 4),
    RGBA8_SNORM(36759, 4),
    RGBA16(32859, 8),
    RGBA16F(34842, 8),
    RGBA32F(34836, 16),
    RGB10_A2(32857, 4),
    R11F_G11F_B10F(35898, 4),
    R8(33321, 1),
    R8_SNORM(36756, 1),
    RG8(33323, 2),
    RG8_SNORM(36757, 2),
    R16F(33325, 2),
    RG16F(33327, 4),
    R32F(33326, 4),
    RG32F(33328, 8),
    R32UI(33334, 4);
    public final int gl, bytes;

    Format(int gl, int bytes) {
      this.gl = gl;
      this.bytes = bytes;
    }

    /**
     * Only R32UI is treated as integer; ExternalTexture rejects it as a depth format.
     */
    public boolean integer() {
      return this == R32UI;
    }
  }

  /** GL primitive mode. */
  public enum Topology {
    TRIANGLES(4),
    TRIANGLE_STRIP(5),
    LINES(1),
    LINE_STRIP(3),
    POINTS(0),
    PATCHES(14);
    public final int gl;

    Topology(int gl) {
      this.gl = gl;
    }
  }

  /** GL component type and its size in bytes. */
  public enum AttributeType {
    /**
     * The bytes value feeds checkedAttributes, which multiplies it by the component count to find
     * where an attribute ends inside a vertex.
     */
    FLOAT(5126, 4),
    INT(5124, 4),
    UNSIGNED_INT(5125, 4),
    SHORT(5122, 2),
    UNSIGNED_SHORT(5123, 2),
    BYTE(5120, 1),
    UNSIGNED_BYTE(5121, 1);
    public final int gl, bytes;

    AttributeType(int gl, int bytes) {
      this.gl = gl;
      this.bytes = bytes;
    }
  }

  public enum Filter {
    LINEAR,
    NEAREST
  }

  public enum Wrap {
    REPEAT,
    MIRROR,
    CLAMP,
    BORDER
  }

  /** Immutable image/field sampling state. */
  public record Sampling(Filter min, Filter mag, Wrap wrapS, Wrap wrapT, Wrap wrapR) {
    /**
     * Every field must be non-null; the shared presets below are reused as defaults by Image2D,
     * Field3D and Sampler.
     */
    public Sampling {
      Objects.requireNonNull(min);
      Objects.requireNonNull(mag);
      Objects.requireNonNull(wrapS);
      Objects.requireNonNull(wrapT);
      Objects.requireNonNull(wrapR);
    }

    public static final Sampling LINEAR_CLAMP =
        new Sampling(Filter.LINEAR, Filter.LINEAR, Wrap.CLAMP, Wrap.CLAMP, Wrap.CLAMP);
    public static final Sampling NEAREST_CLAMP =
        new Sampling(Filter.NEAREST, Filter.NEAREST, Wrap.CLAMP, Wrap.CLAMP, Wrap.CLAMP);
    public static final Sampling LINEAR_REPEAT =
        new Sampling(Filter.LINEAR, Filter.LINEAR, Wrap.REPEAT, Wrap.REPEAT, Wrap.REPEAT);
  }

  public sealed interface Resource
      permits Target,
          Buffer,
          Mesh,
          StreamMesh,
          Model,
          Texture,
          Image2D,
          Field3D,
          ExternalTexture,
          ExternalBuffer {}

  /** Render target sized by a screen divisor; may keep a previous-frame history copy. */
  public record Target(int divisor, List<Format> colors, boolean depth, boolean stencil, boolean history)
      implements Resource {
    /**
     * Colors are copied before validation, so the check sees the stored list. Allowed: divisor
     * 1..32, one to eight color formats, and stencil only together with depth.
     */
    public Target {
      colors = List.copyOf(colors);
      if (divisor < 1 || divisor > 32 || colors.isEmpty() || colors.size() > 8 || (stencil && !depth))
        throw new IllegalArgumentException("Target dimensions/attachments");
    }

    public Target(int divisor, List<Format> colors, boolean depth, boolean history) {
      this(divisor, colors, depth, false, history);
    }

    /**
     * Single RGBA16F color attachment, no stencil and no history; e.g. hdr(2, true) gives a
     * depth-backed target at the screen size divided by 2.
     */
    public static Target hdr(int divisor, boolean depth) {
      return new Target(divisor, List.of(Format.RGBA16F), depth, false, false);
    }

    /**
     * Passes and samplers may only use previous(name) on a target built with this flag; otherwise
     * build() rejects the history access.
     */
    public Target withHistory() {
      return new Target(divisor, colors, depth, stencil, true);
    }

    /**
     * Forces depth on as well, since the constructor refuses stencil without depth.
     */
    public Target withStencil() {
      return new Target(divisor, colors, true, true, history);
    }
  }

  /** Fixed-size buffer with optional initial data. */
  public record Buffer(int bytes, byte[] initial) implements Resource {
    /**
     * Size must lie in 1..268,435,456 bytes (256 MiB). A null initial becomes an empty array, and
     * initial data may be shorter than the buffer but not longer.
     */
    public Buffer {
      if (bytes < 1 || bytes > 256 * 1024 * 1024)
        throw new IllegalArgumentException("Buffer size: 1..256 MiB");
      initial = initial == null ? new byte[0] : initial.clone();
      if (initial.length > bytes) throw new IllegalArgumentException("Initial data exceeds buffer");
    }

    @Override
    public byte[] initial() {
      // Returns a fresh copy each call, so callers cannot alter the stored bytes.
      return initial.clone();
    }
  }

  /** Writable 2D image. */
  public record Image2D(int width, int height, Format format, Sampling sampling) implements Resource {
    public Image2D {
      Objects.requireNonNull(format);
      Objects.requireNonNull(sampling);
      // Each side may be 1..16384, and the texel count, computed in long to avoid int overflow, is
      // capped at 134,217,728: 16384 x 8192 passes exactly, 16384 x 16384 is rejected.
      if (width < 1
          || height < 1
          || width > 16384
          || height > 16384
          || (long) width * height > 134_217_728L)
        throw new IllegalArgumentException("2D image dimensions");
    }

    public Image2D(int width, int height, Format format) {
      this(width, height, format, Sampling.LINEAR_CLAMP);
    }
  }

  /** Writable 3D texture; material sampler attachment must be zero. */
  public record Field3D(int width, int height, int depth, Format format, Sampling sampling)
      implements Resource {
    public Field3D {
      Objects.requireNonNull(format);
      Objects.requireNonNull(sampling);
      // Each side may be 1..2048 with the same total cap as Image2D, e.g. 512 x 512 x 512 =
      // 134,217,728 passes, while 1024 x 512 x 512 fails; build() also requires sampler attachment
      // 0 for these.
      if (width < 1
          || height < 1
          || depth < 1
          || width > 2048
          || height > 2048
          || depth > 2048
          || (long) width * height * depth > 134_217_728L)
        throw new IllegalArgumentException("3D field dimensions");
    }

    public Field3D(int width, int height, int depth, Format format) {
      this(width, height, depth, format, Sampling.LINEAR_CLAMP);
    }
  }

  /** Vertex attribute layout entry; validated against the stride. */
  public record Attribute(
      int location, int components, AttributeType type, boolean normalized, boolean integer, int offset) {
    public Attribute {
      Objects.requireNonNull(type);
      // Components are 1..4 and offsets non-negative; integer attributes may be neither normalized
      // nor FLOAT. The fit against the stride is checked later by checkedAttributes.
      if (location < 0
          || components < 1
          || components > 4
          || offset < 0
          || (integer && (normalized || type == AttributeType.FLOAT)))
        throw new IllegalArgumentException("Vertex attribute");
    }
  }

  /**
   * The list is copied first so validation and storage use the same elements. Each attribute must
   * end inside the stride: offset 12 with 3 FLOAT components ends at 12 + 3 x 4 = 24, which fits
   * stride 24 but fails stride 20. Repeated locations are rejected.
   */
  private static List<Attribute> checkedAttributes(List<Attribute> attributes, int stride) {
    attributes = List.copyOf(attributes);
    var locations = new HashSet<Integer>();
    for (var a : attributes)
      if (a.offset() + a.components() * a.type().bytes > stride || !locations.add(a.location()))
        throw new IllegalArgumentException("Overrun/duplicate attribute");
    return attributes;
  }

  public record VertexLayout(int stride, List<Attribute> attributes, Topology topology) {
    public VertexLayout {
      // Stride is limited to 1..4096 bytes; unlike the mesh records this layout is not a Resource.
      if (stride < 1 || stride > 4096) throw new IllegalArgumentException("Vertex stride");
      Objects.requireNonNull(topology);
      attributes = checkedAttributes(attributes, stride);
    }
  }

  /** Immutable static mesh payload; writes are rejected when the graph is built. */
  public record Mesh(
      byte[] vertices, int stride, int[] indices, List<Attribute> attributes, Topology topology)
      implements Resource {
    public Mesh {
      // Arrays are cloned before validation so the checked copies are the stored ones. Vertex data
      // must be a non-empty whole number of strides and every index must address a vertex, e.g. 96
      // bytes at stride 24 give 4 vertices, so indices 0..3.
      vertices = vertices.clone();
      indices = indices.clone();
      Objects.requireNonNull(topology);
      if (stride < 1 || vertices.length == 0 || vertices.length % stride != 0 || indices.length == 0)
        throw new IllegalArgumentException("Mesh layout");
      attributes = checkedAttributes(attributes, stride);
      for (var index : indices)
        if (index < 0 || index >= vertices.length / stride)
          throw new IllegalArgumentException("Index outside vertex buffer");
    }

    /**
     * Both accessors clone, keeping the payload unchanged after construction.
     */
    public byte[] vertices() {
      return vertices.clone();
    }

    public int[] indices() {
      return indices.clone();
    }
  }

  /** Fixed-capacity mesh storage for vertex and index data. */
  public record StreamMesh(
      int maxVertexBytes, int maxIndices, int stride, List<Attribute> attributes, Topology topology)
      implements Resource {
    public StreamMesh {
      Objects.requireNonNull(topology);
      // Vertex capacity must be 1 byte..256 MiB and a multiple of the stride, so capacity divides
      // into whole vertices, e.g. 1,048,576 bytes at stride 32 hold 32,768 vertices; index
      // capacity is 1..16,777,216.
      if (maxVertexBytes < 1
          || maxVertexBytes > 256 * 1024 * 1024
          || maxIndices < 1
          || maxIndices > 16 * 1024 * 1024
          || stride < 1
          || maxVertexBytes % stride != 0)
        throw new IllegalArgumentException("Stream mesh capacity/layout");
      attributes = checkedAttributes(attributes, stride);
    }
  }

  /** Read-only model asset primitive. */
  public record Model(String asset, int primitive) implements Resource {
    public Model {
      // The asset must be a namespace:path id and the primitive index 0..4095; the one-argument
      // form picks primitive 0.
      id(asset);
      if (primitive < 0 || primitive > 4095) throw new IllegalArgumentException("Primitive index");
    }

    public Model(String asset) {
      this(asset, 0);
    }
  }

  /** Read-only texture asset with explicit sRGB intent. */
  public record Texture(String asset, boolean srgb, boolean mipmaps, Filter filter, Wrap wrap) implements Resource {
    public Texture {
      id(asset);
      Objects.requireNonNull(filter);
      Objects.requireNonNull(wrap);
    }

    public Texture(String asset, boolean srgb, boolean mipmaps) {
      // Defaults to LINEAR filtering and REPEAT wrapping.
      this(asset, srgb, mipmaps, Filter.LINEAR, Wrap.REPEAT);
    }
  }

  /** Externally owned texture made visible to the graph; read-only. */
  public record ExternalTexture(Format format, boolean depth) implements Resource {
    public ExternalTexture {
      Objects.requireNonNull(format);
      // R32UI cannot back a depth view; any other format is accepted for color or depth.
      if (depth && format == Format.R32UI) throw new IllegalArgumentException("Integer depth external");
    }
  }

  /** Externally owned buffer made visible to the graph; read-only. */
  public record ExternalBuffer(int minBytes, ExternalBuffers.Kind kind) implements Resource {
    public ExternalBuffer {
      // minBytes shares the 1 byte..256 MiB range used by Buffer.
      if (minBytes < 1 || minBytes > 256 * 1024 * 1024) throw new IllegalArgumentException("External buffer size");
      Objects.requireNonNull(kind);
    }
  }

  /** Shader program: either compute alone or vertex + fragment with optional further stages. */
  public record Program(
      Map<Stage, String> stages,
      Map<String, String> defines,
      Map<String, Integer> attributes,
      Map<String, Integer> outputs) {
    /**
     * Maps are copied before checking, and each stage source must be an id. A compute program has
     * exactly one stage; otherwise vertex and fragment are required and geometry is optional. E.g.
     * COMPUTE plus VERTEX fails, as does VERTEX, FRAGMENT and TESS_CONTROL without
     * TESS_EVALUATION.
     */
    public Program {
      stages = Map.copyOf(stages);
      defines = Map.copyOf(defines);
      attributes = Map.copyOf(attributes);
      outputs = Map.copyOf(outputs);
      stages.values().forEach(RenderGraph::id);
      boolean compute = stages.containsKey(Stage.COMPUTE);
      if (compute
          ? stages.size() != 1
          : (!stages.containsKey(Stage.VERTEX) || !stages.containsKey(Stage.FRAGMENT)))
        throw new IllegalArgumentException("Compute alone or vertex + fragment required");
      if (stages.containsKey(Stage.TESS_CONTROL) != stages.containsKey(Stage.TESS_EVALUATION))
        throw new IllegalArgumentException("Tessellation stages must be paired");
      defines.forEach(
          (k, v) ->
              {
                // Define names must be identifiers and values single-line, since a line break
                // would spill the value onto a separate source line.
                if (!k.matches("[A-Za-z_][A-Za-z0-9_]*") || v.contains("\n") || v.contains("\r"))
                  throw new IllegalArgumentException("Shader define");
              });
      // Only negative locations are refused here; nothing checks two names sharing a location.
      attributes.forEach(
          (k, v) -> {
            if (v < 0) throw new IllegalArgumentException("Attribute location");
          });
      outputs.forEach(
          (k, v) -> {
            if (v < 0) throw new IllegalArgumentException("Output location");
          });
    }

    public static Program raster(String vertex, String fragment) {
      // Binds the vertex attribute Position to location 0 and the fragment output fragColor to
      // location 0.
      return new Program(
          Map.of(Stage.VERTEX, vertex, Stage.FRAGMENT, fragment),
          Map.of(),
          Map.of("Position", 0),
          Map.of("fragColor", 0));
    }

    public static Program compute(String path) {
      return new Program(Map.of(Stage.COMPUTE, path), Map.of(), Map.of(), Map.of());
    }
  }

  /** Material texture binding; a resource ending in @previous samples the history copy. */
  public record Sampler(String resource, int attachment, int unit, String uniform, Sampling sampling) {
    public Sampler {
      // The 9-character @previous suffix is stripped before the id check, because @ is not valid
      // in an id; "ns:bloom@previous" is checked as "ns:bloom". A null resource reaches id and
      // fails there.
      var base =
          resource != null && resource.endsWith("@previous")
              ? resource.substring(0, resource.length() - 9)
              : resource;
      id(base);
      // Attachment may be -1..7 and texture unit 0..7, and the uniform name must be non-blank.
      if (attachment < -1
          || attachment > 7
          || unit < 0
          || unit > 7
          || uniform == null
          || uniform.isBlank()) throw new IllegalArgumentException("Material sampler");
      Objects.requireNonNull(sampling);
    }

    public Sampler(String resource, int attachment, int unit, String uniform) {
      this(resource, attachment, unit, uniform, Sampling.LINEAR_CLAMP);
    }
  }

  public record Material(String program, RenderContext.Raster raster, List<Sampler> samplers) {
    public Material {
      // The program name is only checked for form here; build() requires it to be registered. The
      // PipelineState constructors wrap the state in a RenderContext.Raster.
      id(program);
      Objects.requireNonNull(raster);
      samplers = List.copyOf(samplers);
    }

    public Material(String program, RenderContext.Raster raster) {
      this(program, raster, List.of());
    }

    public Material(String program, PipelineState state, List<Sampler> samplers) {
      this(program, new RenderContext.Raster(state), samplers);
    }

    public Material(String program, PipelineState state) {
      this(program, new RenderContext.Raster(state));
    }
  }

  @FunctionalInterface
  public interface Draw {
    void render(RenderContext context) throws Exception;
  }

  public record Pass(String id, Map<String, Access> resources, Set<String> after, Draw draw) {
    public Pass {
      // The qualified call reaches the static validator, which the record's own id component would
      // otherwise hide.
      RenderGraph.id(id);
      // Copied into a LinkedHashMap to keep the caller's iteration order; null access values are
      // rejected after the copy.
      resources = Collections.unmodifiableMap(new LinkedHashMap<>(resources));
      after = Set.copyOf(after);
      Objects.requireNonNull(draw);
      resources.values().forEach(Objects::requireNonNull);
    }
  }

  /**
   * Registration order is kept in every map and decides which pass counts as earlier for resource
   * conflicts and the order of independent passes.
   */
  public static final class Builder {
    /** Registration checkpoint for {@link #rollback}. */
    public record Checkpoint(
        Set<String> resources, Set<String> programs, Set<String> materials, Set<String> passes) {}

    private final LinkedHashMap<String, Resource> resources = new LinkedHashMap<>();
    private final LinkedHashMap<String, Program> programs = new LinkedHashMap<>();
    private final LinkedHashMap<String, Material> materials = new LinkedHashMap<>();
    private final LinkedHashMap<String, Pass> passes = new LinkedHashMap<>();
    private final LinkedHashMap<String, String> resourceOwners = new LinkedHashMap<>();
    private final LinkedHashMap<String, String> programOwners = new LinkedHashMap<>();
    private final LinkedHashMap<String, String> materialOwners = new LinkedHashMap<>();
    private final LinkedHashMap<String, String> passOwners = new LinkedHashMap<>();
    /**
     * Null while registrations are unowned; owner maps get an entry only while this is set.
     */
    private String owner;

    /** Attributes every following registration to this namespace until {@link #clearOwner}. */
    public Builder owner(String id) {
      id(id);
      owner = id;
      return this;
    }

    public Builder clearOwner() {
      owner = null;
      return this;
    }

    /** Captures the current registrations so a failed registration can be undone with rollback. */
    public Checkpoint checkpoint() {
      // Only names are captured; registrations cannot be replaced, so a name present here maps to
      // the same object at rollback.
      return new Checkpoint(
          Set.copyOf(resources.keySet()),
          Set.copyOf(programs.keySet()),
          Set.copyOf(materials.keySet()),
          Set.copyOf(passes.keySet()));
    }

    /**
     * Drops every name registered since the checkpoint, prunes the owner maps to match and clears
     * the current owner, so the caller must set it again. E.g. passes {a} at checkpoint, then b
     * and c added: rollback leaves {a}.
     */
    public Builder rollback(Checkpoint c) {
      Objects.requireNonNull(c);
      resources.keySet().removeIf(k -> !c.resources().contains(k));
      programs.keySet().removeIf(k -> !c.programs().contains(k));
      materials.keySet().removeIf(k -> !c.materials().contains(k));
      passes.keySet().removeIf(k -> !c.passes().contains(k));
      resourceOwners.keySet().retainAll(resources.keySet());
      programOwners.keySet().retainAll(programs.keySet());
      materialOwners.keySet().retainAll(materials.keySet());
      passOwners.keySet().retainAll(passes.keySet());
      owner = null;
      return this;
    }

    public Builder resource(String name, Resource resource) {
      id(name);
      Objects.requireNonNull(resource);
      // The reserved-name test short-circuits before putIfAbsent, so those names are never
      // inserted; on a duplicate the first registration stays in place.
      if (name.equals(SCENE) || name.equals(OUTPUT) || resources.putIfAbsent(name, resource) != null)
        throw new IllegalArgumentException("Reserved/duplicate resource: " + name);
      if (owner != null) resourceOwners.put(name, owner);
      return this;
    }

    public Builder program(String name, Program program) {
      id(name);
      if (programs.putIfAbsent(name, Objects.requireNonNull(program)) != null)
        throw new IllegalArgumentException("Duplicate program: " + name);
      if (owner != null) programOwners.put(name, owner);
      return this;
    }

    public Builder material(String name, Material material) {
      id(name);
      if (materials.putIfAbsent(name, Objects.requireNonNull(material)) != null)
        throw new IllegalArgumentException("Duplicate material: " + name);
      if (owner != null) materialOwners.put(name, owner);
      return this;
    }

    public Builder pass(String name, Map<String, Access> access, Draw draw) {
      return pass(new Pass(name, access, Set.of(), draw));
    }

    public Builder pass(Pass pass) {
      // Only the name is checked here; its resources and after set are validated when build()
      // runs.
      if (passes.putIfAbsent(pass.id(), pass) != null)
        throw new IllegalArgumentException("Duplicate pass: " + pass.id());
      if (owner != null) passOwners.put(pass.id(), owner);
      return this;
    }

    public RenderGraph build() {
      // Material checks come first, so a bad material fails before any pass is examined.
      for (var e : materials.entrySet()) {
        var m = e.getValue();
        if (!programs.containsKey(m.program()))
          throw new IllegalArgumentException(e.getKey() + ": unknown material program " + m.program());
        for (var s : m.samplers()) {
          boolean history = s.resource().endsWith("@previous");
          var base = history ? s.resource().substring(0, s.resource().length() - 9) : s.resource();
          var resource = resources.get(base);
          // A sampler may name SCENE or OUTPUT without a registered resource; history, though,
          // needs a registered Target with history enabled.
          if (!base.equals(SCENE)
              && !base.equals(OUTPUT)
              && resource == null)
            throw new IllegalArgumentException(e.getKey() + ": unknown material sampler " + s.resource());
          if (history && !(resource instanceof Target t && t.history()))
            throw new IllegalArgumentException(e.getKey() + ": history sampler not allocated " + s.resource());
          if (resource instanceof Field3D && s.attachment() != 0)
            throw new IllegalArgumentException(e.getKey() + ": 3D field attachment must be 0");
        }
      }
      // edges holds each pass's successors and degree its count of unmet predecessors; both start
      // with every pass so edge() can reject unknown names.
      var edges = new LinkedHashMap<String, Set<String>>();
      var degree = new LinkedHashMap<String, Integer>();
      for (var p : passes.keySet()) {
        edges.put(p, new LinkedHashSet<>());
        degree.put(p, 0);
      }
      // Order passes after every earlier pass that touches the same resource when either one writes it.
      var earlier = new HashMap<String, List<Pass>>();
      for (var p : passes.values()) {
        // Names in after must be registered passes and not the pass itself, or edge() throws.
        for (var before : p.after()) edge(before, p.id(), edges, degree);
        for (var use : p.resources().entrySet()) {
          var name = use.getKey();
          var access = use.getValue();
          boolean history = name.endsWith("@previous");
          var base = history ? name.substring(0, name.length() - 9) : name;
          // Lookup uses the base name, so a @previous access is validated against its underlying
          // target.
          var r = resources.get(base);
          if (!name.equals(SCENE) && !name.equals(OUTPUT) && r == null)
            throw new IllegalArgumentException(p.id() + ": unknown resource " + name);
          if (history && !(r instanceof Target t && t.history()))
            throw new IllegalArgumentException("History not allocated: " + name);
          // Writes are refused to SCENE, to any history copy and to the read-only resource kinds;
          // OUTPUT and unregistered names cannot get here except SCENE and OUTPUT.
          if (access.writes()
              && (name.equals(SCENE)
                  || history
                  || r instanceof Mesh
                  || r instanceof Model
                  || r instanceof Texture
                  || r instanceof ExternalTexture
                  || r instanceof ExternalBuffer))
            throw new IllegalArgumentException("Read-only resource: " + name);
          // Plain READ or WRITE on a Target is allowed; only simultaneous read and write of one
          // target is refused.
          if (access == Access.READ_WRITE && r instanceof Target)
            throw new IllegalArgumentException(
                "Framebuffer texture feedback forbidden; use separate targets or image access: " + name);
          // Keyed by the name as written, so "x" and "x@previous" are tracked apart. E.g. A writes
          // x, B and C read x: B and C each follow A but not each other; a later D writing x
          // follows A, B and C.
          for (var e : earlier.getOrDefault(name, List.of()))
            if (access.writes() || e.resources().get(name).writes()) edge(e.id(), p.id(), edges, degree);
          earlier.computeIfAbsent(name, k -> new ArrayList<>()).add(p);
        }
      }
      // Topological sort (Kahn); leftover passes mean a cycle.
      var ready = new ArrayDeque<String>();
      // FIFO queue seeded in registration order, so passes with no ordering between them keep the
      // order they were registered in.
      degree.forEach((id, d) -> {
        if (d == 0) ready.add(id);
      });
      var sorted = new ArrayList<Pass>();
      while (!ready.isEmpty()) {
        var p = ready.remove();
        sorted.add(passes.get(p));
        for (var n : edges.get(p)) if (degree.compute(n, (k, d) -> d - 1) == 0) ready.add(n);
      }
      // Resource edges always run from earlier to later registrations, so a cycle needs an after
      // dependency pointing backwards, e.g. A after B and B after A.
      if (sorted.size() != passes.size())
        throw new IllegalArgumentException("Render graph dependency cycle");
      return new RenderGraph(this, sorted);
    }

    /**
     * Repeated edges are stored once and raise the in-degree only when newly added, keeping the
     * counts consistent with the successor sets.
     */
    private static void edge(
        String from, String to, Map<String, Set<String>> edges, Map<String, Integer> degree) {
      if (!edges.containsKey(from) || !edges.containsKey(to) || from.equals(to))
        throw new IllegalArgumentException("Invalid pass dependency " + from + " -> " + to);
      if (edges.get(from).add(to)) degree.compute(to, (k, d) -> d + 1);
    }
  }

  /**
   * Builds the name used for history access, e.g. "ns:bloom" becomes "ns:bloom@previous"; the
   * target itself must still enable history.
   */
  public static String previous(String target) {
    id(target);
    return target + "@previous";
  }

  /**
   * Namespace allows lowercase letters, digits, _ . and -; the path also allows /; any ".." is
   * rejected. E.g. "cosmicentropy:post/bloom" passes, while "Foo:bar" and "a:b/../c" fail.
   */
  public static void id(String id) {
    if (id == null
        || !id.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")
        || id.contains("..")) throw new IllegalArgumentException("Expected namespace:path: " + id);
  }

  public final Map<String, Resource> resources;
  public final Map<String, Program> programs;
  public final Map<String, Material> materials;
  /**
   * Passes are stored in execution order from the topological sort, not registration order.
   */
  public final List<Pass> passes;
  public final Map<String, String> resourceOwners, programOwners, materialOwners, passOwners;

  /**
   * Every map is copied, so later Builder calls do not change a built graph.
   */
  private RenderGraph(Builder b, List<Pass> sorted) {
    this.resources = Collections.unmodifiableMap(new LinkedHashMap<>(b.resources));
    this.programs = Collections.unmodifiableMap(new LinkedHashMap<>(b.programs));
    this.materials = Collections.unmodifiableMap(new LinkedHashMap<>(b.materials));
    this.passes = List.copyOf(sorted);
    resourceOwners = Collections.unmodifiableMap(new LinkedHashMap<>(b.resourceOwners));
    programOwners = Collections.unmodifiableMap(new LinkedHashMap<>(b.programOwners));
    materialOwners = Collections.unmodifiableMap(new LinkedHashMap<>(b.materialOwners));
    passOwners = Collections.unmodifiableMap(new LinkedHashMap<>(b.passOwners));
  }

  /**
   * Returns null for an unknown or unowned name, as do the other two lookups.
   */
  public String ownerOfPass(String id) {
    return passOwners.get(id);
  }

  public String ownerOfProgram(String id) {
    return programOwners.get(id);
  }

  public String ownerOfResource(String id) {
    return resourceOwners.get(id);
  }
}
