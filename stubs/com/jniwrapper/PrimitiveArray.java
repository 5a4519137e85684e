/*
 * Replacement for the native-call library: a C array of like elements, each a view of the array's
 * memory, passed as the array's address.
 */
package com.jniwrapper;

import com.sun.jna.Memory;

public class PrimitiveArray extends Parameter {
    private final Parameter[] elements;
    private final int elementLength;

    public PrimitiveArray(Class elementType, int count) {
        this(newElement(elementType), count);
    }

    public PrimitiveArray(Parameter prototype, int count) {
        super(0);
        elements = new Parameter[count];
        elementLength = prototype.getLength();
        memory = new Memory(Math.max(getLength(), 1));
        memory.clear(Math.max(getLength(), 1));
        for (int i = 0; i < count; i++) {
            elements[i] = (Parameter) prototype.clone();
            memory.write((long) i * elementLength, elements[i].toBytes(), 0, elementLength);
            elements[i].attach(memory.share((long) i * elementLength));
        }
    }

    private static Parameter newElement(Class elementType) {
        try {
            return (Parameter) elementType.newInstance();
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot create an element of " + elementType, e);
        }
    }

    public Parameter getElement(int index) {
        return elements[index];
    }

    public void setElement(int index, Parameter value) {
        memory.write((long) index * elementLength, value.toBytes(), 0, elementLength);
    }

    public int getElementCount() {
        return elements.length;
    }

    public byte[] getBytes() {
        return toBytes();
    }

    @Override
    public int getLength() {
        return elements == null ? 0 : elements.length * elementLength;
    }

    @Override
    int getAlignment() {
        return elements.length == 0 ? 1 : elements[0].getAlignment();
    }
}
