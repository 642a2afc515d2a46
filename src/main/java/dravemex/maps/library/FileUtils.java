package dravemex.maps.library;

import java.io.File;

public class FileUtils {
	/**
	 * Returns true when the path already exists or mkdirs creates it along with any missing parent
	 * folders.
	 */
	public static boolean ensureFolderExists(String directory) {
		File file = new File(directory);
		
		if (file.exists()) return true;
		
		if (file.mkdirs()) return true;
		
		return false;
	}
	
	/**
	 * Creates the folder as a side effect. Any exception counts as an invalid path.
	 */
	public static boolean isValidPath(String path) {
		boolean ok = false;
		
		try {
			ok = ensureFolderExists(path);
		} catch (Exception e) {
			
		}
		
		return ok;
	}
	
	public static boolean isFileExists(String filePath) {
		File file = new File(filePath);
		return file.exists();
	}
}
