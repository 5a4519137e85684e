package com.teamdev.filewatch;

/**
 * Enumeration that represents supported operation systems. Unknown doesn't
 * represent any one supported OS, but it can be reported by {@link #current()}
 * method.
 */
enum OperatingSystem
{
  /**
   * Unknown comes first, and current() returns it for any name that matches no other constant.
   */
  Unknown, Windows, Linux, MacOSX;

  /**
   * Returns clone of internal <code>values</code> array.
   *
   * @return clone of internal <code>values</code> array.
   */
  public static OperatingSystem[] copyValues()
  {
    // Returns a fresh array, so callers can change it without affecting values().
    OperatingSystem[] copy = new OperatingSystem[values().length];
    System.arraycopy(values(), 0, copy, 0, copy.length);
    return copy;
  }

  /**
   * Returns current operating system.
   *
   * @return current operating system.
   */
  public static OperatingSystem current()
  {
    String osName = System.getProperty("os.name");
    OperatingSystem OS = Unknown;

    // Windows and Mac are matched by prefix, but Linux needs an exact match.
    if (osName.startsWith("Windows"))
    {
      OS = Windows;
    }
    else if (osName.equals("Linux"))
    {
      OS = Linux;
    }
    else if (osName.startsWith("Mac"))
    {
      OS = MacOSX;
    }
    else
    {
      OS = Unknown;
    }

    return OS;
  }
}
