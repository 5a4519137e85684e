/*
 * Replacement for the native-call library: a C struct whose members are views of its own memory,
 * at C offsets (natural alignment, or packed to at most the given number of bytes).
 */
package com.jniwrapper;

import com.sun.jna.Memory;

public class Structure extends Parameter {
    private final boolean union;
    private Parameter[] members = new Parameter[0];
    private int[] offsets = new int[0];
    private int alignment = 1;
    private int size;

    public Structure() {
        this(false);
    }

    public Structure(Parameter[] members) {
        this(false);
        init(members);
    }

    Structure(boolean union) {
        super(0);
        this.union = union;
    }

    protected void init(Parameter[] members) {
        init(members, (short) 8);
    }

    /**
     * Lays the members out and moves them into this structure's memory, keeping their values.
     */
    protected void init(Parameter[] members, short pack) {
        this.members = members;
        offsets = new int[members.length];
        alignment = 1;
        int end = 0;
        for (int i = 0; i < members.length; i++) {
            int memberAlignment = Math.min(members[i].getAlignment(), pack);
            alignment = Math.max(alignment, memberAlignment);
            offsets[i] = union ? 0 : align(end, memberAlignment);
            end = Math.max(end, offsets[i] + members[i].getLength());
        }
        size = align(end, alignment);
        memory = new Memory(Math.max(size, 1));
        memory.clear(Math.max(size, 1));
        for (int i = 0; i < members.length; i++) {
            memory.write(offsets[i], members[i].toBytes(), 0, members[i].getLength());
        }
        attach(memory);
    }

    private static int align(int offset, int alignment) {
        return (offset + alignment - 1) / alignment * alignment;
    }

    protected void initFrom(Structure source) {
        memory.write(0, source.toBytes(), 0, Math.min(size, source.getLength()));
    }

    @Override
    public int getLength() {
        return size;
    }

    @Override
    int getAlignment() {
        return alignment;
    }

    @Override
    public void attach(com.sun.jna.Pointer memory) {
        super.attach(memory);
        for (int i = 0; i < members.length; i++) {
            members[i].attach(memory.share(offsets[i]));
        }
    }
}
