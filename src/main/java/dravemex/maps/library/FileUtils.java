/*
 * Static file-system helpers: they create a folder tree, test a path by trying to create it as a
 * folder, check whether a file exists, and read a whole stream into memory.
 */
package dravemex.maps.library;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {
	public static boolean ensureFolderExists(String directory) {
		File file = new File(directory);
		
		if (file.exists()) return true;
		
		// mkdirs also creates any missing parent folders, so false means the folder could not be
		// made at all.
		if (file.mkdirs()) return true;
		
		return false;
	}
	
	public static boolean isValidPath(String path) {
		boolean ok = false;
		
		try {
			// A path counts as valid only if the folder exists or can be made, and any exception
			// gives false.
			ok = ensureFolderExists(path);
		} catch (Exception e) {
			
		}
		
		return ok;
	}
	
	public static boolean isFileExists(String filePath) {
		File file = new File(filePath);
		return file.exists();
	}

	/**
	 * Reads the stream to its end and closes it.
	 */
	public static byte[] readStream(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int length;
		try {
			while ((length = in.read(buffer)) != -1) {
				out.write(buffer, 0, length);
			}
		} finally {
			in.close();
		}
		return out.toByteArray();
	}
}
