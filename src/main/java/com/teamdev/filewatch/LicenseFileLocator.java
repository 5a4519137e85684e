/*
 * Collects license files from two places: files next to the JNIWrapper native library and META-INF
 * resources visible to the library loader's class loader. Both searches use the name given at
 * construction. getLicenses opens each found URL, builds a License from its stream and wraps it in
 * a LicenseEntry named by the URL's path. It throws LibraryNotFoundException if the native library
 * cannot be located; I/O failures just drop the affected files.
 */
package com.teamdev.filewatch;

import com.jniwrapper.Library;
import com.jniwrapper.LibraryNotFoundException;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

final class LicenseFileLocator implements LicenseSource
{
  private final String libraryFileName;

  public LicenseFileLocator(String libraryFileName)
  {
    this.libraryFileName = libraryFileName;
  }

  public final List getLicenses()
  {
    List<LicenseEntry> licenses = new LinkedList<>();

    // Finding directory containing native library.
    File nativeLibrary = Library.getDefaultLibraryLoader().findLibrary(Library.NATIVE_CODE);
    // The native library's directory is the only file-system search root, so without it no search
    // is possible.
    if (nativeLibrary == null)
    {
      StringBuffer errorMessage = new StringBuffer();
      errorMessage.append("Could not find JNIWrapper native library (");
      errorMessage.append(Library.NATIVE_NAME);
      errorMessage.append(") in java.library.path: ");
      errorMessage.append(System.getProperty("java.library.path"));

      throw new LibraryNotFoundException(errorMessage.toString());
    }

    File libraryDirectory = nativeLibrary.getParentFile();
    List<URL> fileURLs = new LinkedList<>();

    // Directory matches are added first; if the META-INF lookup throws, those matches are still
    // kept.
    try
    {
      // Trying to find resource URL as filename in directory around native library.
      fileURLs.addAll(listMatchingUrls(libraryDirectory, libraryFileName));
      // Also searching for resource with license in META-INF directory.
      fileURLs.addAll(findMetaInfResources(libraryFileName));
    }
    catch (IOException ignored)
    {
    }

    for (Iterator<URL> iter = fileURLs.iterator(); iter.hasNext(); )
    {
      URL fileURL = iter.next();

      try
      {
        InputStream LicenseInputStream = fileURL.openStream();
        String fileName = fileURL.getFile();

        // Each license is read fully by the License constructor before its stream is closed.
        if (LicenseInputStream != null)
        {
          License license = new License(LicenseInputStream);
          LicenseInputStream.close();
          licenses.add(new LicenseEntry(license, fileName));
        }
      }
      catch (IOException ignored)
      {
      }
    }
    return licenses;
  }

  private static List<URL> findMetaInfResources(String resourceName) throws IOException
  {
    String path = "META-INF/" + resourceName;
    // Resources are looked up through the class loader that loaded the library loader's class, so
    // the META-INF search depends on that loader's view of the classpath.
    ClassLoader classLoader = ((Object) Library.getDefaultLibraryLoader()).getClass().getClassLoader();

    Enumeration<URL> resources = classLoader.getResources(path);
    List<URL> result = new LinkedList<>();

    while (resources.hasMoreElements())
    {
      result.add(resources.nextElement());
    }
    return result;
  }

  private List<URL> listMatchingUrls(File directory, final String namePattern)
  {
    List<URL> urls = new LinkedList<>();

    File[] files = directory.listFiles(new FileFilter()
    {
      public boolean accept(File f)
      {
        // Case-insensitive substring match, e.g. pattern "abc" accepts "xABCy.txt".
        return f.getName().toLowerCase().indexOf(namePattern.toLowerCase()) !=  -1;
      }
    });

    for (File file : files)
    {
      URL url;
      try
      {
        url = file.toURI().toURL();
        urls.add(url);
      }
      catch (MalformedURLException mue)
      {
        // A file whose path cannot become a URL is skipped and the others still go through.
        continue;
      }
    }

    return urls;
  }
}
