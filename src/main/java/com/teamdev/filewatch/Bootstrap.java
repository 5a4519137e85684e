/*
 * Holds a single shared license checker for the package, built from decoded product name, version
 * and license file name, and adds a platform check on top of the base verification. Callers run
 * ensureInitialized, which delegates to the base check on that one instance. Log output appears
 * only when the info system property is true.
 */
package com.teamdev.filewatch;

import java.util.Date;

final class Bootstrap extends LicenseBase
{
  private static final Bootstrap instance = new Bootstrap();

  /**
   * Boolean.getBoolean is true only when the system property exists and equals "true", ignoring
   * case.
   */
  private static final boolean infoEnabled = Boolean.getBoolean("teamdev.filewatch.license.info");

  /**
   * The default private constructor.
   */
  private Bootstrap()
  {
    super(License.decode("99wkexwhubanuma4opyq"), License.decode("4dks8"), new LicenseFileLocator(License.decode("-15haqf53w43jnvtf9dxu9fwaxzx")));
  }

  static void ensureInitialized()
  {
    instance.check();
  }

  @Override
  protected final void verifyLicense(License license, Date date)
  {
    // Base rules run first, so product, version, binding and expiry failures surface before the
    // platform test.
    super.verifyLicense(license, date);

    String platformName;
    OperatingSystem os = OperatingSystem.current();
    switch (os)
    {
      case Windows:
        platformName = "win32";
        break;
      case Linux:
        platformName = "linux";
        break;
      case MacOSX:
        platformName = "mac";
        break;
      default:
        throw createException(productName, "Unsupported OS: " + os);
    }

    String arch = System.getProperty("os.arch");
    // Normalizes the JVM architecture name, e.g. "amd64" or "x86_64" become "x64" and "i386"
    // becomes "x86"; unlisted values pass through unchanged.
    arch = (arch.equals("amd64") || arch.equals("x86_64")) ? "x64" :
            (arch.endsWith("86")) ? "x86" :
                    arch.equals("ppc") ? "ppc" :
                            arch.equals("ppc64") ? "ppc64" : arch;

    String platform = platformName + "/" + arch;
    String allowedPlatforms = license.getField(License.decode("-bb4dw1s9uscwb1"));
    // Plain substring test: "linux/x64" is accepted if it appears anywhere in the license's
    // platform field.
    boolean licensePlatformOk = allowedPlatforms.indexOf(platform) !=  -1;

    if (!licensePlatformOk)
    {
      throw createException(productName, "The license file is not suitable for this OS: " + OperatingSystem.current());
    }
  }

  @Override
  protected final void log(String message)
  {
    if (infoEnabled)
    {
      super.log(message);
    }
  }
}
