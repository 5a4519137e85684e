/*
 * Holds one shared, eagerly created cache of kernel32 functions, which the Windows classes use to
 * look functions up by name.
 */
package com.teamdev.filewatch.win;

import com.jniwrapper.util.FunctionCache;

final class Kernel32Cache extends FunctionCache {

  private static final Kernel32Cache instance = new Kernel32Cache();

  private Kernel32Cache() {
    super("kernel32");
  }

  static Kernel32Cache getInstance() {
    return instance;
  }
}
