/*
 * Replacement for the native-call library: the common part of its integer value types, signed or
 * unsigned as their names say, passed to native functions by value.
 */
package com.jniwrapper;

public abstract class IntegerParameter extends Parameter {
    private final boolean signed;

    protected IntegerParameter(int length, boolean signed, long value) {
        super(length);
        this.signed = signed;
        setValue(value);
    }

    public long getValue() {
        switch (getLength()) {
            case 1:
                return signed ? memory.getByte(0) : memory.getByte(0) & 0xFFL;
            case 2:
                return signed ? memory.getShort(0) : memory.getShort(0) & 0xFFFFL;
            case 4:
                return signed ? memory.getInt(0) : memory.getInt(0) & 0xFFFFFFFFL;
            default:
                return memory.getLong(0);
        }
    }

    public void setValue(long value) {
        switch (getLength()) {
            case 1:
                memory.setByte(0, (byte) value);
                break;
            case 2:
                memory.setShort(0, (short) value);
                break;
            case 4:
                memory.setInt(0, (int) value);
                break;
            default:
                memory.setLong(0, value);
        }
    }

    @Override
    Object toNative() {
        return getLength() == 8 ? (Object) getValue() : (Object) (int) getValue();
    }
}
