package com.telsatix.evrc;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

//-----------------------------------------------------------------------

/**
 * Utility class for setting the security provider's smart card IO Library-Property
 * "sun.security.smartcardio.library" on Linux.
 *
 * <p>
 * The common library directories are searched for "libpcsclite.so.1". If a
 * directory does not contain it, any file whose name starts with "libpcsclite.so"
 * is used instead. The path found is set as the property mentioned above in
 * order to find the PC/SC-Library.
 *
 */
public final class PcscLibraryLocator
{
	/**
	 * Directories are tried in this order, and the first one yielding any match wins, so earlier
	 * entries take precedence.
	 */
	private static final List libraryPaths ;	 // fixed-size List

	static {
		String paths[] = {"/lib/", "/usr/lib/", "/usr/lib64/", "/lib64"} ;
		libraryPaths = Arrays.asList(paths) ;
	}


	/**
	 * Returns the absolute path of the first matching file, or null if the directory is missing,
	 * holds no match, or listing fails. With isVersioned only the exact name "libpcsclite.so.1"
	 * matches; otherwise any name starting with "libpcsclite.so" does.
	 */
	private static String findLibrary(String path, boolean isVersioned)
	{
		try {
			File dir = new File(path) ;
			if (dir.exists()) {
				File[] files = dir.listFiles() ;
				for (File f : files) {
					if (isVersioned) {
						if (f.getName().equals("libpcsclite.so.1")) {
							// we got the .1-version of the library
							return f.getAbsoluteFile().getPath() ;
						}
					} else {
						if (f.getName().startsWith("libpcsclite.so")) {
							return f.getAbsoluteFile().getPath() ;
						}
					}
				}
				return null ;
		    } else {
		        return null ;
		    }
		} catch (Exception e) {
			e.printStackTrace() ;
			return null ;
		}
	}


	/**
	 * Reads and sets the path for the PC/SC smart card library depending on your
	 * OS. For the time being, only Linux is supported.
	 */
	public static void configure()
	{
		String osName = System.getProperty("os.name") ;
		if (! osName.contains("Linux")) {
			// no linux, so nothing to do ...
			return ;
		}

		String lib = null ;
		// Per directory the exact name is tried before the prefix match, so a prefix match in an
		// earlier directory beats an exact match in a later one.
		for (int i = 0; ((i<libraryPaths.size()) && (lib == null)); i++) {
			lib = findLibrary((String) libraryPaths.get(i), true) ;
			if (lib == null) {
				lib = findLibrary((String) libraryPaths.get(i), false) ;
			}
		}
		if (lib != null) {
			// The current system properties become defaults of the new object, so unset keys still
			// resolve to their previous values.
			Properties prop = new Properties(System.getProperties()) ;
			prop.setProperty("sun.security.smartcardio.library", lib) ;
			System.setProperties(prop) ;
		}
	}

}   // PcscLibraryLocator
//-----------------------------------------------------------------------
