/*
 * Builds a Windows change-notification filter mask from the chosen watching attributes. Each
 * attribute in the set turns on one bit, and the combined value is passed to the directory
 * notification calls.
 */
package com.teamdev.filewatch.win;

import com.jniwrapper.util.FlagSet;
import com.teamdev.filewatch.WatchingAttributes;

import java.util.Set;

final class WatchFlags extends FlagSet {

  private static final long FILE_NOTIFY_CHANGE_FILE_NAME = 0x1L;
  private static final long FILE_NOTIFY_CHANGE_DIR_NAME = 0x2L;
  private static final long FILE_NOTIFY_CHANGE_ATTRIBUTES = 0x4L;
  private static final long FILE_NOTIFY_CHANGE_SIZE = 0x8L;
  private static final long FILE_NOTIFY_CHANGE_LAST_WRITE = 0x10L;
  private static final long FILE_NOTIFY_CHANGE_LAST_ACCESS = 0x20L;

  /** Creates and fills flags set with the particular values. */
  WatchFlags(Set<WatchingAttributes> attributesSet) {
    // For example, a set holding FileName and Size turns on 0x1 and 0x8, giving a mask of 0x9.
    // Attributes missing from the set leave their bits clear.
    setupFlag(FILE_NOTIFY_CHANGE_FILE_NAME, attributesSet.contains(WatchingAttributes.FileName));
    setupFlag(
        FILE_NOTIFY_CHANGE_DIR_NAME, attributesSet.contains(WatchingAttributes.DirectoryName));
    setupFlag(FILE_NOTIFY_CHANGE_ATTRIBUTES, attributesSet.contains(WatchingAttributes.Attributes));
    setupFlag(FILE_NOTIFY_CHANGE_SIZE, attributesSet.contains(WatchingAttributes.Size));
    setupFlag(
        FILE_NOTIFY_CHANGE_LAST_WRITE, attributesSet.contains(WatchingAttributes.ModifiedDate));
    // AccessDate maps to last-access changes, while ModifiedDate maps to last-write changes.
    setupFlag(
        FILE_NOTIFY_CHANGE_LAST_ACCESS, attributesSet.contains(WatchingAttributes.AccessDate));
  }
}
