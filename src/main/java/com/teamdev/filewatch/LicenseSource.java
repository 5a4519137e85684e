package com.teamdev.filewatch;

import java.util.List;

/**
 * Supplies the candidate LicenseEntry objects that LicenseBase.check verifies.
 */
public interface LicenseSource
{
  List getLicenses();
}
