/*
 * Loads one primitive of a glTF 2.0 asset, given as a binary GLB container or as plain JSON, into
 * an interleaved float vertex buffer and an int index array. load parses the JSON and calls
 * loadBuffers to gather each buffer's bytes from the GLB BIN chunk, a base64 data URI or a sibling
 * resource found by resolve. accessor turns an accessor index into a record that holds its
 * bufferView slice. readFloats, readIndices and number then decode it element by element. Missing
 * normals on triangle lists are generated, missing tangents default to (1,0,0,1) and missing
 * indices become 0..count-1.
 */
package com.github.prinevo.cosmicentropy.client.pipeline;

import com.github.prinevo.cosmicentropy.api.render.RenderGraph;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

final class GltfLoader {
    private GltfLoader() {}
    /**
     * model.primitive() indexes the primitives of the first mesh only; malformed structure is
     * reported as IOException.
     */
    static RenderGraph.Mesh load(RenderGraph.Model model, PipelineEngine.Resources res) throws IOException {
        byte[] source = res.read(model.asset());
        // Little-endian because GLB headers and glTF binary data are little-endian; glbBin stays
        // null for plain JSON input.
        ByteBuffer input = ByteBuffer.wrap(source).order(ByteOrder.LITTLE_ENDIAN); JsonObject root; ByteBuffer glbBin=null;
        // GLB container: "glTF" magic, then chunks tagged "JSON" and "BIN\0"
        if (source.length>=12 && input.getInt(0)==0x46546C67) {
            // The word at offset 4 is the container version and the word at 8 is the declared
            // total length, which must fit in the file; chunks are read only up to that total.
            if (input.getInt(4)!=2) throw new IOException("Only glTF 2.0 is supported: "+model.asset()); int total=input.getInt(8); if(total>source.length||total<12) throw new IOException("Invalid GLB length"); String json=null;
            // Each chunk is an 8-byte header (length, type) followed by its payload, so o advances
            // by 8 plus len; chunks of other types are skipped, and a later JSON or BIN chunk
            // replaces an earlier one.
            for(int o=12;o+8<=total;){ int len=input.getInt(o),type=input.getInt(o+4); o+=8; if(len<0||o+len>total) throw new IOException("Invalid GLB chunk"); ByteBuffer chunk=slice(input,o,len); if(type==0x4E4F534A) json=StandardCharsets.UTF_8.decode(chunk).toString(); else if(type==0x004E4942) glbBin=chunk; o+=len; }
            // trim drops the space padding that may follow the JSON text inside its chunk.
            if(json==null) throw new IOException("GLB has no JSON chunk"); root=JsonParser.parseString(json.trim()).getAsJsonObject();
        } else root=JsonParser.parseString(new String(source,StandardCharsets.UTF_8)).getAsJsonObject();
        if(!root.has("asset")||!root.getAsJsonObject("asset").get("version").getAsString().startsWith("2")) throw new IOException("Not glTF 2.x");
        // The returned list is index-aligned with the JSON "buffers" array, so bufferView "buffer"
        // indices map straight into it.
        List<ByteBuffer> buffers=loadBuffers(root,glbBin,model.asset(),res); JsonArray views=root.getAsJsonArray("bufferViews"), accessors=root.getAsJsonArray("accessors"), meshes=root.getAsJsonArray("meshes");
        if(views==null||accessors==null||meshes==null||meshes.isEmpty()) throw new IOException("glTF has no mesh data"); JsonArray primitives=meshes.get(0).getAsJsonObject().getAsJsonArray("primitives");
        if(primitives==null||model.primitive()>=primitives.size()) throw new IOException("Primitive outside mesh"); JsonObject primitive=primitives.get(model.primitive()).getAsJsonObject(); JsonObject attrs=primitive.getAsJsonObject("attributes");
        if(attrs==null||!attrs.has("POSITION")) throw new IOException("glTF primitive needs POSITION"); Accessor pos=accessor(accessors,views,buffers,attrs.get("POSITION").getAsInt()); if(!"VEC3".equals(pos.type())) throw new IOException("POSITION must be VEC3");
        // Every array is sized from the POSITION count; readFloats rejects any other attribute
        // whose count differs, and absent normals stay all zero here.
        int count=pos.count(); float[] positions=new float[count*3],normals=new float[count*3],uv=new float[count*2],tangent=new float[count*4]; readFloats(pos,positions,3); boolean hasNormals=attrs.has("NORMAL");
        if(hasNormals) readFloats(accessor(accessors,views,buffers,attrs.get("NORMAL").getAsInt()),normals,3); if(attrs.has("TEXCOORD_0")) readFloats(accessor(accessors,views,buffers,attrs.get("TEXCOORD_0").getAsInt()),uv,2);
        // With no TANGENT, each vertex gets (1,0,0,1): the x axis with w = +1.
        if(attrs.has("TANGENT")) readFloats(accessor(accessors,views,buffers,attrs.get("TANGENT").getAsInt()),tangent,4); else for(int i=0;i<count;i++){ tangent[i*4]=1; tangent[i*4+3]=1; }
        // Non-indexed primitives get identity indices, e.g. count 3 gives [0,1,2].
        int[] indices; if(primitive.has("indices")) indices=readIndices(accessor(accessors,views,buffers,primitive.get("indices").getAsInt())); else { indices=new int[count]; for(int i=0;i<count;i++) indices[i]=i; }
        // An absent mode means 4 (triangles); modes without a case, such as 2 and 6, throw.
        int mode=primitive.has("mode")?primitive.get("mode").getAsInt():4; RenderGraph.Topology topology=switch(mode){case 0->RenderGraph.Topology.POINTS;case 1->RenderGraph.Topology.LINES;case 3->RenderGraph.Topology.LINE_STRIP;case 4->RenderGraph.Topology.TRIANGLES;case 5->RenderGraph.Topology.TRIANGLE_STRIP;default->throw new IOException("Unsupported glTF primitive mode "+mode);};
        // Normals are generated only for triangle lists; other topologies without NORMAL keep zero
        // normals.
        if(!hasNormals && topology==RenderGraph.Topology.TRIANGLES) generateNormals(positions,indices,normals); ByteBuffer packed=ByteBuffer.allocate(count*48).order(ByteOrder.nativeOrder());
        // Interleaved vertex: position(3) normal(3) uv(2) tangent(4), 48 bytes
        for(int v=0;v<count;v++){ for(int i=0;i<3;i++) packed.putFloat(positions[v*3+i]); for(int i=0;i<3;i++) packed.putFloat(normals[v*3+i]); for(int i=0;i<2;i++) packed.putFloat(uv[v*2+i]); for(int i=0;i<4;i++) packed.putFloat(tangent[v*4+i]); }
        // Attribute offsets follow the float layout: normal at 3*4 = 12, uv at 6*4 = 24, tangent
        // at 8*4 = 32, stride 12*4 = 48.
        return new RenderGraph.Mesh(packed.array(),48,indices,List.of(new RenderGraph.Attribute(0,3,RenderGraph.AttributeType.FLOAT,false,false,0),new RenderGraph.Attribute(1,3,RenderGraph.AttributeType.FLOAT,false,false,12),new RenderGraph.Attribute(2,2,RenderGraph.AttributeType.FLOAT,false,false,24),new RenderGraph.Attribute(3,4,RenderGraph.AttributeType.FLOAT,false,false,32)),topology);
    }
    /**
     * A buffer without "uri" is accepted only at index 0 and only when a GLB BIN chunk exists; bin
     * is duplicated so its position is untouched. Data URIs must carry ";base64" before the comma.
     * Bytes longer than byteLength are kept whole, shorter ones fail.
     */
    private static List<ByteBuffer> loadBuffers(JsonObject root, ByteBuffer bin, String asset, PipelineEngine.Resources res)throws IOException{JsonArray json=root.getAsJsonArray("buffers"); if(json==null) throw new IOException("glTF has no buffers"); List<ByteBuffer>out=new ArrayList<>(); for(int i=0;i<json.size();i++){JsonObject buffer=json.get(i).getAsJsonObject(); byte[]raw; if(!buffer.has("uri")){if(i!=0||bin==null)throw new IOException("Missing GLB BIN buffer"); ByteBuffer copy=bin.duplicate(); raw=new byte[copy.remaining()]; copy.get(raw);} else {String uri=buffer.get("uri").getAsString(); if(uri.startsWith("data:")){int comma=uri.indexOf(','); if(comma<0||!uri.substring(0,comma).contains(";base64")) throw new IOException("Only base64 data URIs supported"); raw=Base64.getDecoder().decode(uri.substring(comma+1));} else raw=res.read(resolve(asset,uri));} int required=buffer.has("byteLength")?buffer.get("byteLength").getAsInt():raw.length; if(raw.length<required) throw new IOException("glTF buffer shorter than byteLength"); out.add(ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN));} return out;}
    /**
     * A URI with ':' is taken as already namespaced. Otherwise it is joined to the asset's folder,
     * or to its namespace when there is no folder: "mod:models/ship.gltf" plus "ship.bin" gives
     * "mod:models/ship.bin", "mod:ship.gltf" gives "mod:ship.bin". Any ".." is rejected.
     */
    private static String resolve(String asset, String relative)throws IOException{if(relative.contains(":")){RenderGraph.id(relative); return relative;} int colon=asset.indexOf(':'), slash=asset.lastIndexOf('/'); if(colon<0) throw new IOException("Namespaced glTF asset required"); String base=slash>colon?asset.substring(0,slash+1):asset.substring(0,colon+1); String resolved=base+relative; if(resolved.contains("..")) throw new IOException("glTF URI traversal"); RenderGraph.id(resolved); return resolved;}
    /**
     * The view is sliced to [byteOffset, byteOffset+byteLength) of its buffer, so accessor reads
     * are relative to that slice; a stride of 0 means tightly packed.
     */
    private static Accessor accessor(JsonArray accessors, JsonArray views, List<ByteBuffer> buffers, int index)throws IOException{if(index<0||index>=accessors.size())throw new IOException("Accessor index"); JsonObject accessor=accessors.get(index).getAsJsonObject(); if(!accessor.has("bufferView")) throw new IOException("Sparse/accessor without bufferView unsupported"); int vi=accessor.get("bufferView").getAsInt(); if(vi<0||vi>=views.size()) throw new IOException("bufferView index"); JsonObject view=views.get(vi).getAsJsonObject(); int bi=view.get("buffer").getAsInt(),vo=view.has("byteOffset")?view.get("byteOffset").getAsInt():0,len=view.get("byteLength").getAsInt(),stride=view.has("byteStride")?view.get("byteStride").getAsInt():0; if(bi<0||bi>=buffers.size()) throw new IOException("buffer index"); return new Accessor(new View(slice(buffers.get(bi),vo,len),stride),accessor.has("byteOffset")?accessor.get("byteOffset").getAsInt():0,accessor.get("componentType").getAsInt(),accessor.get("count").getAsInt(),accessor.get("type").getAsString(),accessor.has("normalized")&&accessor.get("normalized").getAsBoolean());}
    private static int components(String t)throws IOException{return switch(t){case "SCALAR"->1; case "VEC2"->2; case "VEC3"->3; case "VEC4"->4; default->throw new IOException("Unsupported accessor type "+t);};}
    /**
     * Byte size per component type, matching how number reads them: 1 for byte types, 2 for short
     * types, 4 for int and float.
     */
    private static int bytes(int c)throws IOException{return switch(c){case 5120,5121 ->1; case 5122,5123 ->2; case 5125,5126 ->4; default->throw new IOException("Unsupported component type "+c);};}
    /**
     * Component c of element i sits at offset + i*stride + c*size; e.g. tightly packed float VEC3
     * has stride 12, so element 2, component 1 is at offset + 28.
     */
    private static void readFloats(Accessor a,float[] out,int expected)throws IOException{int comp=components(a.type()); if(comp!=expected||a.count()*comp!=out.length) throw new IOException("Attribute shape mismatch"); int element=comp*bytes(a.component()), stride=a.view().stride()==0?element:a.view().stride(); ByteBuffer data=a.view().data(); for(int i=0;i<a.count();i++) for(int c=0;c<comp;c++) out[i*comp+c]=number(data,a.offset()+i*stride+c*bytes(a.component()),a.component(),a.normalized());}
    /**
     * The 5125 case reads a signed int, so values of 2^31 and above come out negative and are
     * rejected as overflow; byte and short indices are masked to unsigned.
     */
    private static int[] readIndices(Accessor a)throws IOException{if(!"SCALAR".equals(a.type())||a.normalized()) throw new IOException("Index accessor must be non-normalized SCALAR"); int[] out=new int[a.count()]; int size=bytes(a.component()),stride=a.view().stride()==0?size:a.view().stride(); ByteBuffer data=a.view().data(); for(int i=0;i<out.length;i++){int p=a.offset()+i*stride; out[i]=switch(a.component()){case 5121->data.get(p)&0xFF; case 5123->data.getShort(p)&0xFFFF; case 5125->data.getInt(p); default->throw new IOException("Indices must be unsigned byte/short/int");}; if(out[i]<0) throw new IOException("Index overflow");} return out;}
    /**
     * Normalized signed values are clamped at -1 because the most negative integer divides below
     * it, e.g. byte -128 / 127 is about -1.008. Unsigned ints widen to long before dividing so the
     * top bit is not read as a sign.
     */
    private static float number(ByteBuffer data,int p,int c,boolean n)throws IOException{return switch(c){case 5120->{byte v=data.get(p); yield n?Math.max(v/127f,-1):v;} case 5121->{int v=data.get(p)&255; yield n?v/255f:v;} case 5122->{short v=data.getShort(p); yield n?Math.max(v/32767f,-1):v;} case 5123->{int v=data.getShort(p)&65535; yield n?v/65535f:v;} case 5125->{long v=Integer.toUnsignedLong(data.getInt(p)); yield n?(float)(v/4294967295.0):v;} case 5126->data.getFloat(p); default->throw new IOException("Unsupported component type");};}
    /**
     * Each face adds the unnormalized cross product (b-a)×(c-a) to its three vertices, so larger
     * faces weigh more; trailing indices short of a full triangle are ignored. Sums near zero
     * length, as for unused vertices, get y set to 1 instead. The output array must start zeroed.
     */
    private static void generateNormals(float[] p,int[] idx,float[] n){for(int t=0;t+2<idx.length;t+=3){int aI=idx[t],bI=idx[t+1],cI=idx[t+2]; float ax=p[bI*3]-p[aI*3],ay=p[bI*3+1]-p[aI*3+1],az=p[bI*3+2]-p[aI*3+2], bx=p[cI*3]-p[aI*3],by=p[cI*3+1]-p[aI*3+1],bz=p[cI*3+2]-p[aI*3+2]; float x=ay*bz-az*by,y=az*bx-ax*bz,z=ax*by-ay*bx; for(int v:new int[]{aI,bI,cI}){n[v*3]+=x;n[v*3+1]+=y;n[v*3+2]+=z;}} for(int i=0;i<n.length;i+=3){float l=(float)Math.sqrt(n[i]*n[i]+n[i+1]*n[i+1]+n[i+2]*n[i+2]); if(l>1e-8){n[i]/=l;n[i+1]/=l;n[i+2]/=l;}else n[i+1]=1;}}
    /**
     * The long cast keeps offset+length from overflowing int; byte order is set again because
     * duplicate and slice return big-endian buffers.
     */
    private static ByteBuffer slice(ByteBuffer source,int offset,int length)throws IOException{if(offset<0||length<0||(long)offset+length>source.capacity()) throw new IOException("Buffer range outside data"); ByteBuffer copy=source.duplicate().order(ByteOrder.LITTLE_ENDIAN); copy.position(offset).limit(offset+length); return copy.slice().order(ByteOrder.LITTLE_ENDIAN);}
    private record View(ByteBuffer data,int stride){}
    /**
     * offset is relative to the view slice, not to the whole buffer.
     */
    private record Accessor(View view,int offset,int component,int count,String type,boolean normalized){}
}
