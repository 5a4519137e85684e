/*
 * No-op implementation of every file callback, so subclasses override only what they need.
 */
package com.teamdev.filewatch;

public class FileEventsAdapter implements FileEventsListener {

    public void fileAdded(FileEvent.Added evt) {
    }

    public void fileDeleted(FileEvent.Deleted evt) {
    }

    public void fileChanged(FileEvent.Changed evt) {
    }

    public void fileRenamed(FileEvent.Renamed evt) {
    }
}
