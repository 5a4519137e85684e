/*
 * Replacement for the native-call library's base value type, written from this project's callers.
 * Every parameter is a view of native memory (through JNA) that lives as long as the object.
 */
package com.jniwrapper;

import com.sun.jna.Memory;

import java.util.Arrays;

public abstract class Parameter implements Cloneable {
    com.sun.jna.Pointer memory;
    private final int length;

    protected Parameter(int length) {
        this.length = length;
        memory = new Memory(Math.max(length, 1));
        memory.clear(Math.max(length, 1));
    }

    public int getLength() {
        return length;
    }

    /**
     * Alignment of this value inside a structure.
     */
    int getAlignment() {
        return Math.max(1, Math.min(getLength(), 8));
    }

    /**
     * Makes this parameter a view of the given memory; its former value is not copied.
     */
    public void attach(com.sun.jna.Pointer memory) {
        this.memory = memory;
    }

    byte[] toBytes() {
        return memory.getByteArray(0, getLength());
    }

    /**
     * Fills this parameter from data at offset, with as many bytes as it holds or as data still has.
     */
    public void read(byte[] data, int offset) {
        memory.write(0, data, offset, Math.max(0, Math.min(getLength(), data.length - offset)));
    }

    /**
     * The argument that passes this parameter to a native function: its address by default.
     */
    Object toNative() {
        return memory;
    }

    @Override
    public Object clone() {
        try {
            Parameter copy = (Parameter) super.clone();
            copy.memory = new Memory(Math.max(getLength(), 1));
            copy.memory.write(0, toBytes(), 0, getLength());
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && Arrays.equals(toBytes(), ((Parameter) o).toBytes());
    }

    @Override
    public int hashCode() {
        return getClass().hashCode() * 31 + Arrays.hashCode(toBytes());
    }
}
