/*
 * Replacement for the native-call library: a C union, all members at offset 0, as large as its
 * largest member.
 */
package com.jniwrapper;

public class Union extends Structure {
    public Union() {
        super(true);
    }

    public Union(Parameter[] members) {
        this();
        init(members);
    }

    /**
     * Every member is a view of the same memory, so the active one needs no copying.
     */
    protected void setActiveMember(Parameter member) {
    }
}
