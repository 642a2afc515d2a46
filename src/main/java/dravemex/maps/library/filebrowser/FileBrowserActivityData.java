/*
 * Holds the file browser's shared state: the current directory, the sorted item list indexed by
 * row, and the adapter and views.
 */
package dravemex.maps.library.filebrowser;

import android.widget.ListView;

import java.io.File;
import java.util.Vector;

public class FileBrowserActivityData {
	/**
	 * This field, titleView and fileListView are assigned in FileBrowserActivity.onCreate and are
	 * null until then.
	 */
	public FileBrowserActivity.FileListAdapter fileListAdapter;
  public Vector<FileBrowserActivity.FileItem> items;
  public File currentDirectory;

  public FileBrowserTitleView titleView;
  public ListView fileListView;
  
  public FileBrowserActivityData(Vector<FileBrowserActivity.FileItem> items, File currentDirectory) {
    this.items = items;
    this.currentDirectory = currentDirectory;
  }
}
