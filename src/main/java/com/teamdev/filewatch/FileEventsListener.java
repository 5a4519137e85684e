/*
 * One callback per file event kind; FileEvent.Moved arrives through fileRenamed because it extends
 * Renamed.
 */
package com.teamdev.filewatch;

import java.util.EventListener;

public interface FileEventsListener extends EventListener {
    void fileAdded(FileEvent.Added evt);
    void fileDeleted(FileEvent.Deleted evt);
    void fileChanged(FileEvent.Changed evt);
    void fileRenamed(FileEvent.Renamed evt);
}
