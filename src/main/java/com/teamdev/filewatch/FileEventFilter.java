package com.teamdev.filewatch;

/**
 * Decides which file events reach the listeners of a FileWatcher.
 */
public interface FileEventFilter {

    /**
     * Determines whether the specified FileEvent matches this filter.
     *
     * @param evt FileEvent being filtered.
     */
    boolean accept(FileEvent evt);
}
