/*
 * Lets the user pick a backup folder or a .wmb backup file from storage. The static mode, set
 * before launch, picks the behavior. Mode 0 stores the chosen folder as the backup_path preference
 * and sends 22 to resultHandler, mode 1 starts at the folder passed in the intent, and modes 11
 * and 12 hide folder selection, offer a recursive scan and act on a tapped file. loadDirectory
 * fills the shared files list with folders and .wmb files and sends message 13, on which
 * MessageHandler builds a FileListAdapter over that same list. The static fields carry the mode,
 * handlers and picked file between this activity and its caller.
 */
package com.meldadex.manager;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import support.NetUtils;
import app.support.WifiBackupManager;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

@SuppressWarnings("unchecked")
public class FileBrowser extends BaseActivity {

	/**
	 * Raw list of File shared by loadDirectory, the scan and the adapter; the adapter wraps this
	 * same list, so edits to it show after notifyDataSetChanged.
	 */
	public ArrayList files;
	public ListView fileListView;
	public static Context currentActivity;
	/**
	 * Receives 22 after a folder is saved in mode 0 and 23 after a file is picked in mode 11.
	 */
	public static Handler resultHandler;
	/**
	 * Holds the tapped file when a file is picked in modes other than 0 and 1, set before 23 is
	 * sent.
	 */
	public static File selectedFile;
	public static int mode;
	/**
	 * Replaced by a new MessageHandler on each loadDirectory call; the scan thread reads it to
	 * reach the UI thread.
	 */
	public static Handler listHandler;
	public ListAdapter listAdapter;
	public ProgressDialog scanDialog;
	/**
	 * Row of the last tapped view, which the delete confirmation reads when Yes is pressed.
	 */
	public int selectedIndex;
	public TextView pathView;
	/**
	 * Set by the dialog's cancel on the UI thread and polled by the scan thread.
	 */
	public boolean cancelScan;
	public EditText folderNameInput;

	@Override
	public boolean onSupportNavigateUp() {
		finish();
		return super.onSupportNavigateUp();
	}

	public FileBrowser() {
		super();
		files = new ArrayList();
		scanDialog = null;
	}

	/**
	 * The label path gets a trailing "/" and "//" is collapsed, so "/sdcard/backups" becomes
	 * "/sdcard/backups/" and "/" stays "/". The mode itself is the result code, and finish runs
	 * even when a step throws.
	 */
	public void returnSelection() {
		Intent intent;
		String path;
		try {
			path = pathView.getText().toString()+"/";
			path = path.replace("//","/");
			if (mode == 0) {
				SharedPreferences.Editor editor = getSharedPreferences("com.meldadex.manager_preferences", MODE_PRIVATE).edit();
				editor.putString("backup_path",path);
				editor.commit();
				resultHandler.sendEmptyMessage(22);
			}
			intent = new Intent();
			intent.putExtra("path",path);
			setResult(mode, intent);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		finish();
	}

	/**
	 * A null path means the external storage root. A folder that cannot be listed falls back to
	 * that root, and if the root fails too the list is empty.
	 */
	public final void loadDirectory(String path) {
		File file;
		File[] list;
		String newPath;
		FileFilter filter;
		
		filter = new FileFilter() {
            // Keeps every folder, plus files whose name ends in ".wmb", matched case-sensitively.
            public boolean accept(File file) {
                if (file.isDirectory()) {
                    return true;

                }
                else {
                	if (file.getName().endsWith(".wmb")) {
                		return true;
                	}
                	else {
                		return false;
                	}
                }
            }
        };

		newPath = null;
		file = null;

		if (path == null) {
			newPath = Environment.getExternalStorageDirectory()+"/";
		}
		else  {
			newPath = path;
		}

		file = new File(newPath);
		list = file.listFiles(filter);

		if (list == null) {
			file = new File(Environment.getExternalStorageDirectory()+"/");
			list = file.listFiles(filter);
			if (list == null)
				list = new File[0];
		}

		// The label shows the folder actually listed, without a trailing slash, which the up
		// button relies on when it cuts at the last '/'.
		newPath = file.getAbsolutePath();

		files.clear();
		files.addAll(Arrays.asList(list));

		// Sorted by name ignoring case, with folders and files mixed together.
		Collections.sort(files, new Comparator() {
			public int compare(Object a, Object b) {
				File file1 = (File)a;
				File file2 = (File)b;
				return file1.getName().compareToIgnoreCase(file2.getName());
			}
		});

		pathView.setText(newPath);
		listHandler = new MessageHandler();
		listHandler.sendEmptyMessage(13);
	}
	
	public void onCreate(Bundle savedInstanceState) {
		Button okButton;
		Button backButton;
		Button newFolderButton;
		Button scanButton;
		currentActivity = this;
		// The theme is set before super.onCreate so the views inflated below use it.
		setTheme(Manager.themeId);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_browser);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		if (mode == 11 || mode == 12) {
			setTitle(R.string.select_backup_file);
		}
		
		pathView = (TextView)findViewById(R.id.current_path);
		fileListView = (ListView)findViewById(R.id.file_list);
		okButton = (Button)findViewById(R.id.select_button);
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				File file = new File(pathView.getText().toString());
				// The select button refuses a folder the app cannot write to.
				if (!file.canWrite()) {
					NetUtils.createDialogBuilder(currentActivity)
						.setMessage((R.string.folder_not_writable)).setPositiveButton((R.string.ok), null).show();
				}
				else {
					returnSelection();
				}
			}
		});
		backButton = (Button)findViewById(R.id.up_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String parentPath = pathView.getText().toString();
				// Example: "/sdcard/backups" goes to "/sdcard"; "/sdcard" has its slash at index
				// 0, so it goes to "/", and "/" stays at "/".
				int slashIndex = parentPath.lastIndexOf('/');
				if (slashIndex > 0) {
					parentPath = parentPath.substring(0, slashIndex);				
					loadDirectory(parentPath);
				}
				else {
					loadDirectory("/");
				}
			}
		});
		newFolderButton = (Button)findViewById(R.id.new_folder_button);
		newFolderButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// No dialog is shown once the activity is finishing.
				if (isFinishing()) return;
				folderNameInput = new EditText(v.getContext());			
				NetUtils.createDialogBuilder(FileBrowser.this).setMessage(R.string.enter_folder_name).
					setView(folderNameInput).
					setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							String newFolderName = folderNameInput.getText().toString();
							String currentPath = pathView.getText().toString();
							// The name is joined as typed, and relisting the current folder makes
							// a created folder show up.
							NetUtils.createDirectoryAt(currentPath+"/"+newFolderName);
							loadDirectory(currentPath);
						}						
					}).
					setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {}
					}).
					show();
			}
		});
		scanButton = (Button)findViewById(R.id.scan_button);
		scanButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { 
				// The dialog is indeterminate and cancelable, and backing out triggers the cancel
				// listener below.
				scanDialog = ProgressDialog.show(currentActivity, currentActivity.getString(R.string.searching), "", true,true);
				scanDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel (DialogInterface dialog) {
						cancelScan = true;
						scanDialog.dismiss();
					}					
				});
				cancelScan = false;
				// The scan runs off the UI thread and adds matches into its own list, which the UI
				// thread puts into files. It reports each folder with message 10, then message 12
				// closes the dialog and message 13 rebuilds the list. cancelScan is checked before
				// every entry at every depth. An unreadable folder makes listFiles return null, and
				// the empty catch then skips that folder.
				Thread scanThread = new Thread(new Runnable() {
                           // Filled only by the scan thread and handed to the UI thread once the
                           // scan ends.
                           public final ArrayList found = new ArrayList();
                           public final void scanDirectory(int depth, File path) { 
                        	try {
                            File file;
                            File[] fileArray;
                            Message msg;
                            msg = new Message();
                            msg.what = 10;
                            msg.obj = path.getAbsolutePath();
                            // Message 10 goes out before each folder is listed, so the dialog
                            // shows the folder being read.
                            listHandler.sendMessage(msg);
                        	fileArray = path.listFiles();
                        	for (int i=0;i<fileArray.length;++i) {
                        		if (cancelScan) { return; }
                        		file = fileArray[i];
                        		if (file.isDirectory()) {
                        			scanDirectory(depth+1, file);
                        		}
                        		else {
                        			if (file.getName().endsWith(".wmb")) {
                        				found.add(file);
                        			}
                        		}
                        	}
                        	}
                   			catch(Exception ex) { }                        	}
                            public void run() {        	
                        	// The scan results replace the folder listing in the list the adapter
                        	// shows, on the UI thread.
                        	scanDirectory(0,Environment.getExternalStorageDirectory());
                        	// The post is queued before messages 12 and 13 on the same handler, so
                        	// files already holds the results when the adapter is rebuilt. A
                        	// cancelled scan still posts what it found so far.
                        	listHandler.post(new Runnable() {
                        		public void run() {
                        			files.clear();
                        			files.addAll(found);
                        		}
                        	});
                        	listHandler.sendEmptyMessage(12);
                        	listHandler.sendEmptyMessage(13);
                        	}
				});
				scanThread.start();
			}
		});
		// Modes 11 and 12 act on tapped files, so the select and new-folder buttons are hidden and
		// scanning is offered.
		if (mode == 11 || mode == 12) {
			okButton.setVisibility(View.GONE);
			newFolderButton.setVisibility(View.GONE);
			scanButton.setVisibility(View.VISIBLE);
		}
		Button cancelButton = (Button)findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		// Mode 1 opens the folder passed as the "path" extra, where a missing extra means the
		// storage root; other modes start at the folder WifiBackupManager returns.
		loadDirectory(mode == 1 ? getIntent().getStringExtra("path") : WifiBackupManager.getBackupDirectory(currentActivity, false));
	}

	/**
	 * Binds File rows and is itself the click listener for each row and its share and delete
	 * buttons; each view's tag carries its row index.
	 */
	public class FileListAdapter extends ArrayAdapter implements View.OnClickListener {

		public Context context;
		public List items;

		public FileListAdapter(Context context, int textViewResourceId, List items) {
			super(context, textViewResourceId, items);
			this.context = context;
			this.items = items;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater layoutInflater;
			View view;
			File item;
			ImageView imageView;
			TextView textView;
			String displayText;

			view = convertView;

			// Listeners are attached only when a row is inflated; recycled rows keep them and only
			// get new tags below.
			if (view == null) {
				layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = layoutInflater.inflate(R.layout.file_browser_item, parent, false);
				view.setOnClickListener(this);
				(view.findViewById(R.id.share_button)).setOnClickListener(this);
				(view.findViewById(R.id.delete_button)).setOnClickListener(this);
			}

			item = (File)items.get(position);
			view.setTag(position);
			(view.findViewById(R.id.share_button)).setTag(position);
			(view.findViewById(R.id.delete_button)).setTag(position);
			textView = (TextView)view.findViewById(R.id.file_name);
			textView.setText(item.getName());
			// Folders hide share and delete and show their date; files also show their size in
			// bytes, with the parts joined by ", ".
			if (item.isDirectory()) {
				imageView = (ImageView)view.findViewById(R.id.file_icon);
				imageView.setImageResource(R.drawable.ic_folder);
				(view.findViewById(R.id.delete_button)).setVisibility(View.GONE);
				(view.findViewById(R.id.share_button)).setVisibility(View.GONE);
				Date modifiedTime = new Date(item.lastModified());
				String localizedTime =  DateFormat.getDateFormat(context).format(modifiedTime);
				displayText = context.getResources().getString(R.string.folder) + ", " + localizedTime;
			}
			else {
				imageView = (ImageView)view.findViewById(R.id.file_icon);
				imageView.setImageResource(R.drawable.ic_file);
				(view.findViewById(R.id.delete_button)).setVisibility(View.VISIBLE);
				(view.findViewById(R.id.share_button)).setVisibility(View.VISIBLE);
				Date modifiedTime = new Date(item.lastModified());
				String localizedTime =  DateFormat.getDateFormat(context).format(modifiedTime);
				displayText = context.getResources().getString(R.string.file) + ", " + localizedTime + ", ";
				displayText += context.getResources().getString(R.string.size) + ": ";
				displayText += item.length() + " ";
				displayText += context.getResources().getString(R.string.bytes);
			}
			textView = (TextView)view.findViewById(R.id.file_details);
			textView.setText(displayText);
			return view;
		}

        public void onClick(View v) {
			// Taps are ignored once the activity is finishing, and the cast requires the context
			// to be an Activity.
			if(this.context == null || ((Activity)this.context).isFinishing()) return;
			File currentFile;
			Intent intent;
    		selectedIndex = (Integer)v.getTag();
    		currentFile = (File)items.get(selectedIndex);
    		int id = v.getId();        	
            // A folder row opens that folder. A file row does nothing in modes 0 and 1; otherwise
            // the file is stored, mode 11 sends 23 and mode 12 opens RestoreActivity with the file
            // path, and the browser then finishes.
            if (id == R.id.file_item) {
            	if (currentFile.isDirectory()) {
            		loadDirectory(currentFile.getAbsolutePath());
            	}
            	else if(mode != 0 && mode != 1){
            		selectedFile = currentFile;
            		if (mode == 11) {
            			resultHandler.sendEmptyMessage(23);
            		}
            		else if (mode == 12) {
            			intent = new Intent(Intent.ACTION_VIEW);
    	    			intent.setClassName(context, RestoreActivity.class.getName());
    	    			intent.putExtra("file", currentFile.getAbsolutePath());
    	    			startActivity(intent);
            		}
            		finish();
            	}
            }
            else if (id == R.id.share_button) {
            	intent = new Intent(Intent.ACTION_SEND);
				intent.setType("application/octet-stream");
				intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(currentFile));
				NetUtils.startActivitySafely(getContext(), Intent.createChooser(intent, this.context.getString(R.string.share_file)));
			}
			else if (id == R.id.delete_button) {
				// The file name is formatted into the confirmation text.
				String message = String.format(this.context.getResources().getString(R.string.delete_file_confirm), currentFile.getName());
				NetUtils.createDialogBuilder(this.context).setMessage(message).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						File deleteFile = ((File)items.get(selectedIndex));
						if (deleteFile.delete()) {
							// items and files are the same list, since message 13 builds the
							// adapter over files, so one removal updates both before the refresh.
							files.remove(selectedIndex);
							((FileListAdapter)fileListView.getAdapter()).notifyDataSetChanged();
						}
					}
				}).setNegativeButton(R.string.cancel, null).show();
			}
		}

	}
	
	public class MessageHandler extends Handler {
		
		/**
		 * Message 10 shows the path of the folder being scanned, 12 closes the scan dialog and 13
		 * binds a new adapter over files; any exception is printed.
		 */
		public void handleMessage(Message msg) {
            try {       
				switch (msg.what) {
					case 10:
					{
						scanDialog.setMessage((String)msg.obj);
						break;
					}
					case 12:
					{
						scanDialog.dismiss();
						break;
					}
					case 13:
					{
						listAdapter = new FileListAdapter(currentActivity, 0, files);
						fileListView.setAdapter(listAdapter);
						break;
					}
				}
    		}
	    	catch (Exception ex) {
	    		ex.printStackTrace();
			}
		}
	} 

}
