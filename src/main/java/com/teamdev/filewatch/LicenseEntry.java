package com.teamdev.filewatch;

/**
 * License entry, which contains license and source
 * file name.
 */
public final class LicenseEntry
{
  private License license;
  private String fileName;

  /**
   * Creates license entry with specified license and source
   * file name.
   *
   * @param license  license instance
   * @param fileName source file name.
   */
  public LicenseEntry(License license, String fileName)
  {
    // Only the file name is checked for null here. A null license fails later, when check() reads
    // its signature.
    if (fileName == null)
    {
      throw new NullPointerException();
    }
    this.license = license;
    this.fileName = fileName;
  }

  /**
   * Returns license instance.
   *
   * @return license instance.
   */
  public final License getLicense()
  {
    return license;
  }

  /**
   * Returns license source file name.
   *
   * @return license source file name.
   */
  public final String getFileName()
  {
    return fileName;
  }
}
