package com.teamdev.filewatch.mac;

import com.jniwrapper.LongInt;
import com.jniwrapper.Parameter;
import com.jniwrapper.Structure;

/**
 * Time specification in seconds and nanoseconds.
 */
final class TimeSpec extends Structure {

    /**
     * seconds.
     */
    private LongInt seconds = new LongInt();

    /**
     * nanoseconds.
     */
    private LongInt nanoseconds = new LongInt();

    /**
     * Creates zero time specification.
     */
    public TimeSpec() {
        // Always zero; the struct serves only as space for the native time fields.
        this(0L, 0L);
    }

    /**
     * Creates zero time specification; the arguments are not used.
     *
     * @param sec seconds.
     * @param nanoSec nanoseconds.
     */
    private TimeSpec(final long sec, final long nanoSec) {
        seconds.setValue(0L);
        nanoseconds.setValue(0L);

        // Two long fields in seconds then nanoseconds order, matching the native struct layout.
        init(new Parameter[]{seconds, nanoseconds});
    }
}
