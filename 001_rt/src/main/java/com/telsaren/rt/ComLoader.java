package com.telsaren.rt;

import com.jacob.com.JacobReleaseInfo;
import com.jacob.com.LibraryLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.Logger;

/**
 * This class is responsible for extracting the JACOB DLL from the jar and loading it into Windows OS
 */
abstract class ComLoader
{
	private static final Logger logger = Logger.getLogger("com.telsaren.rt"); //$NON-NLS-1$
	private static final String JACOB_DLL_VERSION = "1.20"; //$NON-NLS-1$
	private static boolean loaded = false;

	/**
	 * Runs once at class load; on non-Windows hosts isLoaded() stays false and nothing is
	 * extracted.
	 */
	static
	{
		// If the system is not Windows, we can't do anything with this
		if (!System.getProperty("os.name").contains("Windows")) {loaded=false;} //$NON-NLS-1$ //$NON-NLS-2$
		else { loaded = extractComLibrary(); }
	}

	public static boolean isLoaded()
	{
		return loaded;
	}

	/**
	 * Extracts the COM library if required and instructs Jacob to load it
	 * @return true if could occur, false otherwise.
	 */
	private static boolean extractComLibrary()
	{
		Path libDir = obtainLibraryDirectory();
		if (libDir == null) {return false;} // Failed to obtain or create the directory
		
		String comLibName = LibraryLoader.getPreferredDLLName() + ".dll";  //$NON-NLS-1$
		
		// Change the name to match the bundled DLL version
		String version = JacobReleaseInfo.getBuildVersion();
		// When the JACOB jar version differs from the bundled DLL, the version part of the file
		// name is swapped so the bundled 1.20 DLL is the one looked up.
		if (!version.equals(JACOB_DLL_VERSION))
		{
			StringBuilder versionWarning = new StringBuilder();
			versionWarning.append("JACOB JAR version") //$NON-NLS-1$
				.append(" (") //$NON-NLS-1$
				.append(version)
				.append(") ") //$NON-NLS-1$
				.append("does not match JACOB DLL version") //$NON-NLS-1$
				.append(" (") //$NON-NLS-1$
				.append(JACOB_DLL_VERSION)
				.append(")"); //$NON-NLS-1$
			logger.warning(versionWarning.toString());
			comLibName = comLibName.replace(version, JACOB_DLL_VERSION);
		}
		
		Path libPath = Paths.get(libDir.toString(), comLibName).toAbsolutePath();
		
		if(!extractLib(comLibName, libPath)){return false;}		
		// Points JACOB at the extracted file so its loader uses this path.
		System.setProperty("jacob.dll.path", libPath.toString()); //$NON-NLS-1$

		return true;
	}

	/**
	 * Finds or creates the directory this library should be extracted to
	 * @return The library directory, or null if it could not be obtained
	 */
	private static Path obtainLibraryDirectory()
	{
		try
		{
			String localDir = System.getenv("LOCALAPPDATA"); //$NON-NLS-1$
			if (localDir == null || localDir.isEmpty())
			{
				logger.warning("COM could not be loaded - LOCALAPPDATA is not set"); //$NON-NLS-1$
				return null;
			}
			
			Path localPath = Paths.get(localDir);
			
			// LOCALAPPDATA must already exist; only the subdirectories below it are created.
			if (!localPath.toFile().exists())
			{
				logger.warning("COM could not be loaded - LOCALAPPDATA directory does not exist"); //$NON-NLS-1$
				return null;		
			}
			
			Path libDirPath = Paths.get(localPath.toString(),"FactSetDataFeed", "Java", "lib"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			File libDir = libDirPath.toFile();
			
			// Ensure this directory exists
			if (!libDir.exists()) { libDir.mkdirs(); }
			return libDirPath;
		}
		catch (Exception e)
		{
			logger.warning("COM could not be loaded - Unable to generate library directory"); //$NON-NLS-1$
			return null;
		}
	}

	/**
	 * Reads the library from the classpath and writes it to a new Path
	 * @param libName the name of the library to find in the JAR's lib folder
	 * @param destination the Path to write to. Nothing is written if it already exists
	 * @return Whether or not the opertion was successful
	 */
	private static boolean extractLib(final String libName, final Path destination)
	{
		File destLib = destination.toFile();
		// An existing file is reused as is, so a stale or partial DLL at this path is never
		// replaced.
		if(destLib.exists()) { return true; }
		try
		{
			destLib.createNewFile();
		} 
		catch (IOException e)
		{
			logger.warning("COM could not be loaded because library could not be created - " + e.getMessage());  //$NON-NLS-1$
			return false;
		}

		int len = -1;
		byte[] buffer = new byte[1024];
		String srcLib = "/lib/" + libName; //$NON-NLS-1$

		try (InputStream is = ComLoader.class.getResourceAsStream(srcLib);
			 FileOutputStream fos = new FileOutputStream(destLib)) {

			// getResourceAsStream returns null for a missing resource; it is turned into an
			// IOException so the file created above is deleted.
			if (is == null) {
				throw new IOException("Library not found at " + srcLib);
			}

			while ((len = is.read(buffer)) > 0) {
				fos.write(buffer, 0, len);
			}

		} catch (IOException | NullPointerException e) {
			logger.warning("COM could not be loaded - " + e); //$NON-NLS-1$
			// Removes the partially written or empty file so the next run tries extraction again.
			destLib.delete();
			return false;
		}
		return true;
	}
}
