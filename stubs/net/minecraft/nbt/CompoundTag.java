package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the game's compound tag, holding the byte, int and long values the mod stores.
 * It is written and read with the same type ids as the game's binary tags.
 */
public class CompoundTag {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public void putBoolean(String key, boolean value) { values.put(key, (byte) (value ? 1 : 0)); }
    public void putInt(String key, int value) { values.put(key, value); }
    public void putLong(String key, long value) { values.put(key, value); }

    /** A missing key or one of another type reads as false, 0 or 0L, as in the game. */
    public boolean getBoolean(String key) { return values.get(key) instanceof Byte b && b != 0; }
    public int getInt(String key) { return values.get(key) instanceof Integer i ? i : 0; }
    public long getLong(String key) { return values.get(key) instanceof Long l ? l : 0L; }

    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        copy.values.putAll(values);
        return copy;
    }

    public void write(DataOutput out) throws IOException {
        for (var entry : values.entrySet()) {
            Object v = entry.getValue();
            out.writeByte(v instanceof Byte ? 1 : v instanceof Integer ? 3 : 4);
            out.writeUTF(entry.getKey());
            if (v instanceof Byte b) out.writeByte(b);
            else if (v instanceof Integer i) out.writeInt(i);
            else out.writeLong((Long) v);
        }
        out.writeByte(0);
    }

    public static CompoundTag read(DataInput in) throws IOException {
        CompoundTag tag = new CompoundTag();
        for (int type = in.readByte(); type != 0; type = in.readByte()) {
            String key = in.readUTF();
            switch (type) {
                case 1 -> tag.values.put(key, in.readByte());
                case 3 -> tag.values.put(key, in.readInt());
                case 4 -> tag.values.put(key, in.readLong());
                default -> throw new IOException("Unknown tag type " + type);
            }
        }
        return tag;
    }
}
