/*
 * Native pair of seconds and nanoseconds, both long integers that start at zero. FileStat embeds
 * three of them for access, modify and change times, so their size shapes every stat layout.
 */
package com.teamdev.filewatch.linux;

import com.jniwrapper.LongInt;
import com.jniwrapper.Parameter;
import com.jniwrapper.Structure;

final class TimeSpec extends Structure {
    private LongInt seconds = new LongInt();
    private LongInt nanoseconds = new LongInt();

    public TimeSpec() {
        this(0L, 0L);
    }

    private TimeSpec(long seconds, long nanoseconds) {
        this.seconds.setValue(seconds);
        this.nanoseconds.setValue(nanoseconds);
        init(new Parameter[]{this.seconds, this.nanoseconds}, (short) 8);
    }
}
