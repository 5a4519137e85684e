package com.teamdev.filewatch.win;

/**
 * This class is used for holding information about the current state of the tracked file system.
 * </p>
 * For every entity (file or folder) there will be an object of this class. Objects are compared by
 * path, size, attributes and last modification date.
 *
 * @see FATWatcher
 */
final class FileEntry implements Comparable<FileEntry> {

  /** The full path. */
  private final String path;

  /** The size of file. */
  private final long size;

  /** The attributes of file. */
  private final long attributes;

  /** The date of the last modification of file. */
  private final long lastModified;

  /**
   * Constructs a new instance of this class.
   *
   * @param path the full path (as returned by <code>File.getAbsolutePath()</code>)
   * @param size the size of the entity file, for folders it is always <code>0</code>
   */
  FileEntry(String path, long size, long attributes, long lastModified) {
    if (path == null) {
      throw new IllegalArgumentException("File name cannot be null");
    }
    this.path = path;
    this.size = size;
    this.attributes = attributes;
    this.lastModified = lastModified;
  }

  /**
   * Compares two FileEntry objects. At first the comparison is done by path lexicographical
   * order, then by file size, attributes and last modified date.
   *
   * @return <code>0</code> if the entries are equal, otherwise the sign of the first differing
   *     field's comparison
   */
  private int compareEntries(FileEntry other) {
    // The order is path, size, attributes, date, so entries for one path sort next to each other.
    int result = path.compareTo(other.path);
    if (result == 0 && (result = Long.compare(size, other.size)) == 0
        && (result = Long.compare(attributes, other.attributes)) == 0) {
      result = Long.compare(lastModified, other.lastModified);
    }
    return result;
  }

  /**
   * Checks for equality of this object with the given object. Two objects are considered equal
   * when they are FileEntry objects and the call to {@link #compareEntries(FileEntry) comparison}
   * with the given object returns <code>0</code>.
   *
   * @param o the object to compare with
   * @return <code>true</code> if all conditions are met, otherwise <code>false</code> is returned.
   */
  @Override
  public final boolean equals(Object o) {
    // equals matches compareTo, but hashCode is not overridden, so hash-based collections do not
    // treat equal entries as equal.
    if (o == null) {
      return false;
    }
    if (!(o instanceof FileEntry)) {
      return false;
    }
    return (compareEntries((FileEntry) o) == 0);
  }

  /** @return the full path to the corresponding file */
  final String getPath() {
    return path;
  }

  /** Returns a human readable representation of this object. */
  @Override
  public final String toString() {
    StringBuilder stringValue = new StringBuilder(getClass().getSimpleName());
    stringValue.append('[');
    stringValue.append("name=").append(path);
    stringValue.append(", size=").append(size);
    stringValue.append(", attributes=").append(attributes);
    stringValue.append(", lastModified=").append(lastModified);
    stringValue.append(']');
    return stringValue.toString();
  }

  public final int compareTo(FileEntry o) {
    return compareEntries(o);
  }

}
