/*
 * Lets the user pick a file or folder, starting at /sdcard/, and returns its path to the caller as
 * the "FILE" extra with RESULT_OK. fillFileList rebuilds both data.items and the adapter's own
 * copy, each with a ".." row, and both are sorted with the same comparator so a list position
 * names the same entry in each. A tap on ".." moves to the parent, a tap on a directory opens it,
 * and a tap on a file returns it. A long press on a directory returns that directory with a
 * trailing slash.
 */
package dravemex.maps.library.filebrowser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;

import dravemex.maps.library.R;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

public class FileBrowserActivity extends Activity {
	
	/**
	 * Starts at /sdcard/ so currentDirectory matches the directory listed by onCreate; the views
	 * and adapter are assigned later in onCreate.
	 */
	private final FileBrowserActivityData data = new FileBrowserActivityData(new Vector<FileItem>(), new File("/sdcard/"));

	/**
	 * ".." comes first, as row 0, then directories before files, and each group is ordered by
	 * title. String.compareTo is case-sensitive, so uppercase names sort before lowercase.
	 */
	Comparator<FileItem> comparator = new Comparator<FileItem>() {
		@Override
		public int compare(FileItem left, FileItem right) {
			// Only one side is ".." here, and that side sorts first; for example ".." against a
			// directory "Music" gives -1.
			if(left.title.equals("..") != right.title.equals("..")){
				return left.title.equals("..") ? -1 : 1;
			}else if(left.isDirectory && right.isDirectory){
				return left.title.compareTo(right.title);
			}else if(left.isDirectory){
				return -1;
			}else if(right.isDirectory){
				return 1;
			}
			return left.title.compareTo(right.title);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.file_browser);
		
		// The views and the adapter must be assigned before fillFileList runs, because it uses the
		// title view and the adapter.
		data.titleView = (FileBrowserTitleView)findViewById(R.id.titleView);
		data.fileListView = (ListView)findViewById(R.id.fileListView);

		data.fileListAdapter = new FileListAdapter(this);
		fillFileList(new File("/sdcard/"));
		
		data.fileListView.setAdapter(data.fileListAdapter);
		data.fileListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {
				// Row 0 is always ".." since the comparator sorts it first; at the filesystem root
				// getParentFile() is null, so the tap does nothing.
				if(position == 0){
					if(data.currentDirectory.getParentFile() != null){
						// fillFileList labels the title with currentDirectory, which still names
						// the child at this point, so the title is set again once the directory is
						// updated.
						fillWithParent();
						data.currentDirectory = data.currentDirectory.getParentFile();
						data.titleView.setCurrentDirectory(data.currentDirectory.getAbsolutePath());
					}
				} else {
					// data.items is sorted in the same order as the adapter's list, so the clicked
					// position finds the matching path.
					File f = new File(data.items.get(position).path);
					if(f.isDirectory()){
						data.currentDirectory = f;
						fillFileList(f);
					} else {
						onFileSelected(f);
					}
				}
			}
		});
		
		data.fileListView.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				File f = new File(data.items.get(position).path);
				if(f.isDirectory()){
					onDirectoryPicked(f);
				}
				return false;//indicates continue event processing
			}
		});
	}
	
	protected void onDirectoryPicked(File f) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		// Appends "/" to the folder path, so /sdcard/Music becomes /sdcard/Music/; the rest of the
		// result matches onFileSelected.
		bundle.putString("FILE", f.getPath()+"/");
		intent.putExtras(bundle);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	protected void onFileSelected(File f) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("FILE", f.getPath());
		intent.putExtras(bundle);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	private void fillWithParent(){
		fillFileList(data.currentDirectory.getParentFile());
	}

	/**
	 * Lists f while the title shows currentDirectory, so callers either update currentDirectory
	 * first or set the title again afterwards.
	 */
	private void fillFileList(final File f){
		data.titleView.setCurrentDirectory(data.currentDirectory.getAbsolutePath());
		data.items.clear();
		data.fileListAdapter.clear();
		// ".." gets an empty path; the click handler recognises it by its position, not by its
		// path.
		addItem("..", "", true);
		File[] files = f.listFiles();
		// listFiles returns null for a path that is not a readable directory, which leaves only
		// the ".." row.
		if(files != null){
			for (int i = 0; i < files.length; i++) {
				addItem(files[i].getName(), files[i].getPath(), files[i].isDirectory());
			}
		}
		data.fileListAdapter.notifyDataSetChanged();
	}
	
	private void addItem(String item, String href, boolean isDirectory){
		FileItem fi = new FileItem(item,isDirectory,href);
		data.items.add(fi);
		// Sorting after each add keeps data.items in the same order as the adapter, which sorts
		// its own copy with the same comparator in addFile.
		Collections.sort(data.items, comparator);
		data.fileListAdapter.addFile(fi);
	}
	
	class FileItem {
		String title;
		boolean isDirectory;
		String path;
		
		public FileItem(String title, boolean isDirectory, String path) {
			super();
			this.title = title;
			this.isDirectory = isDirectory;
			this.path = path;
		}
	}
	
	class FileListAdapter extends BaseAdapter {
		
		/**
		 * The adapter keeps its own list, separate from data.items, and getView reads from this
		 * one.
		 */
		private final Vector<FileItem> files = new Vector<FileItem>();
		private final Context context;
		
		public FileListAdapter(Context ctx){
			this.context = ctx;
		}
		
		public void addFile(FileItem fi){
			files.add(fi);
			Collections.sort(files, comparator);
		}
		
		public void clear(){
			files.clear();
		}

		@Override
		public int getCount() {
			return files.size();
		}

		@Override
		public Object getItem(int position) {
			return files.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position serves as the ID, so IDs change whenever the listing changes.
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
            FileBrowserItemView itemView;
            // Reuses a recycled row view when the list supplies one; otherwise it creates a new
            // FileBrowserItemView.
            if (view == null) {
            	itemView = new FileBrowserItemView(context);
            } else {
            	itemView = (FileBrowserItemView) view;
            }
            itemView.setData(files.get(position).title, files.get(position).isDirectory);
			return itemView;
		}
		
	}

}
