/*
 * Keeps map tile images as files on disk, one file per tile, at the active cache path plus the
 * tile key plus the tile postfix. Reads, writes and deletes of one tile synchronize on the lock
 * object TileLocker returns for that tile, so a tile file is not read while it is being written or
 * removed. hasTile and getTileCacheDate check the file without taking that lock. I/O failures are
 * logged rather than thrown, and a failed or undecodable read yields null.
 */
package dravemex.maps.library;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class InFileTilesCache implements TilesStorage {

	private static final String TAG = "InFileTilesCache";

	private final TileLocker tileLocker= new TileLocker();

	public InFileTilesCache() {
	}

	@Override
	public Bitmap getTileBitmap(Tile tile) {
		synchronized (tileLocker.getLock(tile)) {
			return loadFromFile(tile);
		}
	}

	@Override
	public void addBitmap(Tile tile, byte[] bitmap) {
		synchronized (tileLocker.getLock(tile)) {
			saveBufferToFile(bitmap, generateTilePath(tile));
		}
	}

	static void saveBufferToFile(byte[] bitmap, String file) {
		// Creates the parent folder first. The folder is the text before the last '/', so the path
		// must contain one or substring throws.
		FileUtils.ensureFolderExists(file.substring(0, file.lastIndexOf('/')));
		try{
			FileOutputStream fos = new FileOutputStream(file);
			BufferedOutputStream bos = new BufferedOutputStream(fos, 8192);
			try {
				bos.write(bitmap);
				bos.flush();
			} finally {
				bos.close();
			}
		}catch(FileNotFoundException e){
			Log.e(TAG, e.toString());
		}catch(IOException e){
			Log.e(TAG, e.toString());
		}
	}

	@Override
	public boolean hasTile(Tile tile) {
		return FileUtils.isFileExists(generateTilePath(tile));
	}

	@Override
	public void removeCachedTile(Tile tile) {
		synchronized (tileLocker.getLock(tile)) {
			deleteFile(generateTilePath(tile));
		}
	}

	private void deleteFile(String fileName) {
		File file = new File(fileName);
		file.delete();
	}

	private Bitmap loadFromFile(Tile tile) {
		Bitmap bitmap = null;
		try {
			String filePath = generateTilePath(tile);
			// A missing file is not an error: bitmap stays null and null is returned.
			if (FileUtils.isFileExists(filePath)) {
				FileInputStream in = new FileInputStream(filePath);
				BufferedInputStream buf = new BufferedInputStream(in);
				bitmap = BitmapFactory.decodeStream(buf);
				// a file that cannot be decoded is dropped from the cache
				if(bitmap==null) {
					deleteFile(filePath);
				}
				if (in != null) {
					in.close();
				}
				if (buf != null) {
					buf.close();
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "loadFromFile(" + tile.key + ") failed");
			bitmap = null;
		}

		return bitmap;
	}

	private String generateTilePath(Tile tile) {
		return MapsConfiguration.getActiveCachePath() + tile.key
				+ MapsConfiguration.getTilePostfix();
	}

	@Override
	public Long getTileCacheDate(Tile tile) {
		String fileName = generateTilePath(tile);
		File file = new File(fileName);
		// File.lastModified returns 0 when the file does not exist, so an uncached tile reports 0,
		// not null.
		return file.lastModified();
	}

	@Override
	public void reset() {
		// do nothing
	}

}
