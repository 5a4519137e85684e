/*
 * Verifies licenses supplied by a LicenseSource: each entry's signature is checked, then
 * verifyLicense tests product, version, optional product binding and expiry, and a passing license
 * is remembered. check is synchronized and skips rescanning for 24 hours after a success, tracked
 * by lastCheckTime. Subclasses extend verifyLicense (calling super first) and override log to
 * filter output. Every failure is a RuntimeException from createException, logged and rethrown
 * with its stack trace cleared.
 */
package com.teamdev.filewatch;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class LicenseBase
{
  private static SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);

  private String productVersion;
  protected String productName;

  private LicenseSource licenseSource;
  /**
   * Zero means no check has succeeded yet; assigned only at the end of a successful check.
   */
  private long lastCheckTime = 0;
  /**
   * Holds the last entry that passed verifyLicense in check.
   */
  private License validLicense = null;

  protected LicenseBase(String productName, String productVersion, LicenseSource licenseSource)
  {
    this.productName = productName;
    this.productVersion = productVersion;
    this.licenseSource = licenseSource;
  }

  /**
   * Checks if there's at least one valid license file among the files
   * found by the license source.
   */
  public final synchronized void check()
  {
    try
    {
      Date currentDate = new Date();
      long currentCheckTime = currentDate.getTime();

      // Example: after a success at time T, a call at T plus one hour returns at once, while one
      // at T plus 24 hours rescans. Failures never set lastCheckTime, so they rescan on every
      // call.
      if ((lastCheckTime != 0) && ((currentCheckTime - lastCheckTime) < 24*60*60*1000))
      {
        return;
      }
      List licenses = licenseSource.getLicenses();

      // A failing entry is logged and skipped without stopping the loop; a later passing entry
      // overwrites validLicense, so the last passing entry is kept.
      for (Iterator iterator = licenses.iterator(); iterator.hasNext(); )
      {
        LicenseEntry licenseEntry = (LicenseEntry)iterator.next();

        try
        {
          log(MessageFormat.format("Checking {0} license {1}:", productName, licenseEntry.getFileName()));
          License license = licenseEntry.getLicense();
          if (!license.isSignatureValid())
          {
            throw createException(productName, "Signature is not valid.");
          }
          verifyLicense(license, currentDate);
          validLicense = licenseEntry.getLicense();
        }
        catch (RuntimeException e)
        {
          logError(e);
        }
      }

      // Both a failed signature and a failed verifyLicense only log inside the loop; this is the
      // point where the check as a whole fails.
      if (validLicense == null)
      {
        throw createException(productName, "No valid license found.");
      }
      else
      {
        log(MessageFormat.format("{0} license valid.", productName));
      }

      // Reached only when a valid license exists, which starts the 24-hour window.
      lastCheckTime = currentCheckTime;
    }
    catch (RuntimeException e)
    {
      logError(e);
      // The same exception is rethrown, but logError has already emptied its stack trace.
      throw e;
    }
    catch (Error e)
    {
      logError(e);
      throw e;
    }
  }

  /**
   * Reads and logs every field before testing any, so a rejected license still has its details
   * printed. The tests run in order: exact product name, version prefix, binding class presence,
   * expiry. Missing or unparsable date fields throw from the parse helpers before anything is
   * logged.
   */
  protected void verifyLicense(License license, Date currentDate)
  {
    String licensedProduct = license.getField("Product");
    String licensedVersion = license.getField("Version");
    String licensedTo = license.getField("Licensed to");
    String licenseType = license.getField("License type");
    Date expirationDate = parseExpirationDate(license);
    String licenseName = license.getField("License info");

    String boundToProduct = license.getField("Product binding");
    String boundToProductInfo = license.getSecondaryField("Product binding info");

    // Zero when the license has no expiration date.
    long expirationTime = expirationDate != null ? expirationDate.getTime() : 0;

    Date generationDate = parseGenerationDate(license);

    log("-- Product name: " + licensedProduct);
    log("-- Licensed version: " + licensedVersion);
    log("-- Licensed to: " + licensedTo);
    log("-- License type: " + licenseType);
    if (boundToProduct != null)
    {
      log("-- License bound to product: " + boundToProduct);
    }
    log("-- Generation date: " + formatDate(generationDate));
    log("-- Expiration date: " + ((expirationDate != null) ? formatDate(expirationDate) : License.decode("1js3qp8y")));
    log("-- License info: " + licenseName);
    log("-- Current date: " + formatDate(currentDate));
    if (!productName.equals(licensedProduct))
    {
      throw createException(productName, "Wrong product name.");
    }

    // Prefix match, so a required version "2." accepts a licensed "2.1" but not "3.0".
    if (!licensedVersion.startsWith(productVersion))
    {
      throw createException(productName, "Wrong product version. Required: " + productVersion + "x, found: " + licensedVersion + '.');
    }

    if (boundToProduct != null)
    {
      try
      {
        // The binding holds only if the named class can be loaded through Class.forName from this
        // class's loader.
        Class.forName(boundToProductInfo);
      }
      catch (ClassNotFoundException e)
      {
        throw createException(productName, "This license can only be used with " +
                boundToProduct);
      }
    }

    // The expiration instant itself counts as expired; parsed dates fall at midnight, so the
    // license is rejected from the start of its expiration day.
    if ((expirationDate != null) && (currentDate.getTime() >= expirationTime))
    {
      throw createException(productName, "License has expired.");
    }
  }

  /**
   * Default output is standard output; Bootstrap overrides this to print only when enabled.
   */
  protected void log(String message)
  {
    System.out.println(message);
  }

  private void logError(Throwable e)
  {
    try
    {
      // log may be overridden, so a failure there falls back to printing directly.
      log(e.getMessage());
    }
    catch (Exception ex)
    {
      System.out.println(e.getMessage());
    }

    // Cleaning the stack trace.
    for (Throwable cause = e; cause != null; cause = cause.getCause())
    {
      cause.setStackTrace(new StackTraceElement[0]);
    }
  }

  /**
   * Formats date for current locale.
   *
   * @param date date to format.
   * @return formatted date.
   */
  private static String formatDate(Date date)
  {
    // Uses the default locale's medium style, unlike the fixed parse pattern; used only for log
    // output.
    return SimpleDateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
  }

  /**
   * Creates new {@link RuntimeException} with pattern:
   * <pre>{Name} license check failed: {causeText}</pre>
   *
   * @param Name      The third-party product name.
   * @param causeText The cause text.
   * @return created {@link RuntimeException}.
   */
  public static RuntimeException createException(final String Name, final String causeText)
  {
    final String message = MessageFormat.format("{0} license check failed: {1}", Name, causeText);
    return new RuntimeException(message);
  }

  /**
   * Parse certificate generation date from the file.
   *
   * @return generation date.
   */
  private Date parseGenerationDate(License licenseFile)
  {
    String generationDateString = licenseFile.getField("Generation date");
    if (generationDateString == null)
    {
      // The generation date is required and logged but never compared with the current date.
      throw createException(productName, "No generation date field found in the license file");
    }

    try
    {
      return dateFormat.parse(generationDateString);
    }
    catch (ParseException e)
    {
      throw createException(productName, "Couldn't parse license generation date: " +
              generationDateString);
    }
  }

  /**
   * Parse certificate expiration date from the file.
   *
   * @return expiration date or null, if the certificate never expires.
   */
  private Date parseExpirationDate(License licenseFile)
  {
    String expirationDateString = licenseFile.getField("Expiration date");
    if (expirationDateString == null)
    {
      throw createException(productName, "No expiration date field found in the license file");
    }

    // Compared upper-cased, so the case of the field does not matter; a match means the license
    // never expires and yields null.
    if (expirationDateString.toUpperCase().equals(License.decode("1js3qp8y")))
    {
      return null;
    }

    try
    {
      return dateFormat.parse(expirationDateString);
    }
    catch (ParseException e)
    {
      throw createException(productName, "Couldn't parse license expiration date: " +
              expirationDateString);
    }
  }
}
