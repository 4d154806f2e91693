/*
 * Browses recorded files either in the local save folder or on the camera, chosen by a radio
 * group. The user can play, download or delete them singly from a context menu, or download and
 * delete checked rows in bulk. onResume and radio changes check for the camera on a background
 * thread, then post to the UI thread, which updates the buttons and calls fetchFileList.
 * fetchFileList reads the names on a worker thread and posts them back to list and itemsAdapter.
 * Bulk actions rely on list and the adapter keeping the same order, because a list index is used
 * as the adapter's checked position.
 */
package com.zalranor.xxzh;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Network and file work runs on new threads, and every view change or toast from those threads is
 * posted through handler.
 */
public class PlayActivity extends Activity {
	Context mContext;
	/**
	 * File names in the same order as the adapter items, so index i here and checked position i in
	 * the adapter refer to the same file.
	 */
	ArrayList<String> list = new ArrayList<String>();	
	/**
	 * Created with the activity on the UI thread, so runnables posted to it run where views may be
	 * touched.
	 */
	Handler handler = new Handler();
	PlayListAdapter itemsAdapter;
	private RadioGroup radioSource;
	/**
	 * Holds the checked radio button id (local or remote), not an index; worker threads read it
	 * while the UI thread may change it.
	 */
	int fileSource;

	ListView listView;
	/**
	 * Set by getDeviceModel; when true, updateButtonStatus keeps the remote option disabled.
	 */
	boolean is905 = false;
	/**
	 * Result of the most recent camera check, written by worker threads and read on the UI thread.
	 */
	boolean connected = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		
		// A window feature must be requested before setContentView, so this order is required.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.playback_activity);
		
		itemsAdapter = new PlayListAdapter(this, android.R.layout.simple_list_item_1);
		
		listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(itemsAdapter);
		// Long-pressing a row now calls onCreateContextMenu with the list view.
		registerForContextMenu(listView);

		// Actions when local files or remote cam option is changed.
		radioSource = (RadioGroup) findViewById(R.id.radioSource);
		// Each change records the new source, then checks for the camera again before listing
		// files.
		radioSource.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				fileSource = checkedId;
				updateButtonStatus();

				//Find the camera wifi device
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						// The camera check runs here, off the UI thread; only the refetch is
						// posted back.
						connected = Utils.findWifiCam();
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								fetchFileList();	
							}
						});
					}
				}).start();
			}			
		});
		
	}	
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// The header shows the pressed row's file name. Download is offered only for remote files,
		// since local ones are already on this device.
		if (v.getId() == R.id.listView) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			menu.setHeaderTitle(list.get(info.position));
			menu.add("Play");
			menu.add("Delete");
			if (fileSource == R.id.radioButtonRemote)
				menu.add("Download");		
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// Captured as final so the delete dialog's listener can still use it after this method
		// returns.
		final String filename = list.get(info.position);
		
		Log.v("ContextItem", item.getTitle().toString());
		
		// The action is chosen by menu title, so these strings must match the ones added in
		// onCreateContextMenu; any other title, which here is Play, goes to play.
		if (item.getTitle().toString().equalsIgnoreCase("Download")){
			download(filename);
		}
		else if (item.getTitle().toString().equalsIgnoreCase("Delete")){
			new AlertDialog.Builder(this)
		    .setTitle("Delete File")
		    .setMessage("Do you really want to delete?")
		    .setIcon(android.R.drawable.ic_dialog_alert)
		    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
		            // Deletion happens only after the user confirms; No simply closes the dialog.
		            delete(filename);
		        }})
		    .setNegativeButton(android.R.string.no, null).show();
		}
		else{
			play(filename);
		}
		
		return true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// The camera check and the model query are network calls, so they run on a thread, and
		// their results are applied in the posted runnable.
		new Thread(new Runnable() {

			@Override
			public void run() {
				connected = Utils.findWifiCam();
				
				// The model is queried only when the camera answered, so is905 keeps its last
				// value otherwise.
				if (connected)
					getDeviceModel();
				
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						// Enabled from the connection alone here; updateButtonStatus then disables
						// it again on the 905 model.
						findViewById(R.id.radioButtonRemote).setEnabled(connected);
						// Re-read from the radio group so fetchFileList lists the source whose
						// button is checked now.
						fileSource = radioSource.getCheckedRadioButtonId();	
						updateButtonStatus();
						fetchFileList();
					}
				});						
			}
		}).start();
		
		
	}
	
	void updateButtonStatus(){
		// Called on the UI thread whenever the source or the connection state may have changed.
		boolean  is_remote = (fileSource == R.id.radioButtonRemote);
		
		// Disable download button for local files. They are already local copies
		findViewById(R.id.imageButtonDownload).setEnabled(is_remote);				
		// Remote browsing needs the camera, and is turned off on the 905 model even when connected.
		findViewById(R.id.radioButtonRemote).setEnabled(connected && !is905);
	}

	/**
	 * Runs on the caller's thread, which is a worker in onResume, and sets is905 from the device's
	 * JSON reply. A missing RTSP key or unparsable reply throws JSONException, which is caught, so
	 * is905 keeps its previous value.
	 */
	public void getDeviceModel(){
		String result = Utils.GET(String.format("http://%s:%d/SkyEye/DeviceName.ncgi", Constants.DEVICE_IP, Constants.DEVICE_PORT));
		JSONObject jsonObj;
		try {
	       	jsonObj = new JSONObject(result);
	       	
	       	// XXZH100 is 905 model if it has VGA streaming
	       	is905 = jsonObj.get("RTSP").toString().equals("VGA_MJ");
	       	

		} catch (JSONException je) {
			je.printStackTrace();
		}		
	}
	
	
	
	/**
	 * Must run on the UI thread, because it clears the adapter and may change the radio selection
	 * before starting the worker.
	 */
	public void fetchFileList() {
		// Clearing first leaves the view empty while the worker runs, rather than showing the old
		// source's names.
		list.clear();
		itemsAdapter.clear();
		
		// Falls back to local files: checking the local button fires the radio listener again, and
		// its fetch lists them.
		if (fileSource == R.id.radioButtonRemote && !connected){
			// The app name is formatted into the please_connect string resource.
			String msg = String.format(getResources().getString(R.string.please_connect), getResources().getString(R.string.app_name));
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			fileSource = R.id.radioButtonLocal;
			((RadioButton) findViewById(R.id.radioButtonLocal)).setChecked(true);
			return;
		}
		
		// Each fetch gathers its own names for the source chosen now.
		final int source = fileSource;
		new Thread(new Runnable() {

			@Override
			public void run() {
				//http://192.168.100.1/SkyEye/param.cgi?action=list&group=file
				String[] fileNames = {""};	
				if (source == R.id.radioButtonLocal){
					String local_folder = Utils.getLocalSaveFolder();
					if (local_folder != null){
						File f = new File(local_folder);						
						// Returns bare names without the folder, which is why delete and play
						// prefix local_folder again.
						fileNames = f.list();
						// list() returns null when the folder can't be read
						if (fileNames == null)
							fileNames = new String[0];
						
						Log.v("list", "local_folder");
						Log.v("list", fileNames.toString());						
					}
					else{
						// toastLong posts through handler, so it can be called from this worker
						// thread.
						toastLong(mContext.getString(R.string.error));
						Log.v("list", "error...");
					}
				}
				else { //from remote device
					String result = Utils.GET(String.format("http://%s/SkyEye/param.cgi?action=list&group=file", Constants.DEVICE_IP));
					// The device replies with one name per line. For example, "a.jpg\n\nb.jpg"
					// splits into three entries, and the loop below keeps two.
					fileNames = result.split("\n");
				}

				// Built on the worker and handed to the UI thread only through the posted
				// runnable, so list itself is changed only on the UI thread.
				final ArrayList<String> names = new ArrayList<String>();
				for (int i = 0; i < fileNames.length; i++) {
					if (fileNames[i].length() > 0)
						names.add(fileNames[i]);
				}
				
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						// Only the source still chosen is shown, in place of what is listed, so
						// overlapping fetches list nothing twice.
						if (source != fileSource)
							return;
						list.clear();
						list.addAll(names);
						itemsAdapter.clear();
						// The empty-state text is shown exactly when no names came back.
						if (list.size() > 0){
							findViewById(R.id.textViewEmpty).setVisibility(View.GONE);
							itemsAdapter.addAll(list);														
						}
						else
							findViewById(R.id.textViewEmpty).setVisibility(View.VISIBLE);
					}
				});			
			};
		}).start();
	}

	/**
	 * Deletes one file on a worker thread and, on success, removes its name from both list and
	 * adapter so they stay in the same order.
	 */
	public void delete(final String filename) {
		new Thread(new Runnable() {
		
			@Override
			public void run() {
				
				boolean succeed = false;
				if (fileSource == R.id.radioButtonLocal) {
					//Delete Local File
					String local_folder = Utils.getLocalSaveFolder();

					// The name is appended with no separator added, so the folder string must
					// already end with one.
					String local_path =  local_folder + filename;
	                File f = new File(local_path);
	                succeed = f.delete();                
				}
				else {
					//Delete File from XXZH100
					String url = String.format("http://%s/delete/%s%s", Constants.DEVICE_IP, "/mnt/rec_folder/", filename);
		            String result = Utils.GET(url);
		            
		            // For the camera, any non-empty reply counts as success.
		            succeed = result.length()>0;
				}

				if (succeed) {
					// The removal is posted because list and the adapter are changed only on the
					// UI thread; the adapter's remove also shifts its checked states.
					handler.post(new Runnable() {									
						@Override
						public void run() {
							list.remove(filename);
							itemsAdapter.remove(filename);
						}
					});
					toastShort("Deleted");
				} else {
					toastLong("Failed deleting file: " + filename);
				}
			}
		}).start();		
	}

	public void play(String filename) {
		//Link to the file on XXZH100
		String url = String.format("http://%s/link/%s%s", Constants.DEVICE_IP, "/mnt/rec_folder/", filename);
		Uri uri = Uri.parse(url);
		
		//Get local folder name
		String local_folder = Utils.getLocalSaveFolder();		
		
		if (fileSource == R.id.radioButtonLocal) {           
			url = local_folder + filename;
			uri = Uri.fromFile(new File(url));
		}
		
		//Play with system defined media player, etc...		
		if (filename.endsWith("avi")){
			Intent intent = new Intent();
            intent.setAction(android.content.Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "video/avi");
            
            try{
            	// Any installed app that handles the type may play the file; if none exists, a
            	// toast is shown instead of a crash.
            	startActivity(intent);
            }
            catch(ActivityNotFoundException e){
                toastShort("No Video Player!");
            }			
		}
		else if (filename.endsWith("mp4")){
			Intent intent = new Intent();
            intent.setAction(android.content.Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "video/mp4");
            
            try{
            	startActivity(intent);
            }
            catch(ActivityNotFoundException e){
                toastShort("No Video Player!");
            }
		}
		else { //image files
			Intent intent = new Intent(this, SingleImageViewActivity.class);
            Bundle bundle = new Bundle();
            		                            
            // Passes the plain url string, which is a local path or a camera link, along with
            // source 0 for local and 1 for remote.
            bundle.putString("url", url);
            bundle.putInt("source", fileSource == R.id.radioButtonLocal? 0:1);

            intent.putExtras(bundle);
            startActivity(intent);
		}
	}

	
	public void download(String filename) {
		//Link to the file on XXZH100
		String url = String.format("http://%s/link/%s%s", Constants.DEVICE_IP, "/mnt/rec_folder/", filename);

		String local_folder = Utils.getLocalSaveFolder();
		if (local_folder != null) {
			// Rejects names that resolve outside the save folder, such as "../x.jpg", before
			// anything is queued.
			if (!isInsideFolder(local_folder, filename)) {
				toastLong("Failed downloading file: " + filename);
				return;
			}
			DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
			request.setDescription("Downloading " + filename);
			request.setTitle(getString(R.string.app_name));
			request.allowScanningByMediaScanner();
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
			// The destination is given relative to the external public directory, using the same
			// relative folder from Constants.
			request.setDestinationInExternalPublicDir(Constants.LOCAL_DATA_FOLDER, filename);
			
			DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
			// The system DownloadManager owns the transfer from here; this activity does not track
			// its completion.
			manager.enqueue(request);
			
			Toast.makeText(this, "Downloading " + filename, Toast.LENGTH_LONG).show();
			
		} else {
			toastLong("Failed creating local folder!");
		}
		
	}
	
	/**
	 * Canonical paths resolve ".." and symbolic links before the prefix test. For example, folder
	 * /s/Data with "x.jpg" gives /s/Data/x.jpg, which starts with "/s/Data/" and so is true.
	 * "../y" gives /s/y and is false. An empty name resolves to the folder itself, which lacks the
	 * trailing separator and so is false. Any IOException also gives false.
	 */
	private static boolean isInsideFolder(String folder, String filename) {
		try {
			String base = new File(folder).getCanonicalPath();
			String target = new File(folder, filename).getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Posts the toast, so it may be called from worker threads as well as the UI thread.
	 */
	protected void toastLong(final String msg) {

		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
			}
		});	
	}

	protected void toastShort(final String msg) {

		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
			}
		});		
	}
	
	
	public void onBack(View view){
		finish();
	}
	
	public void onSelectAll(View view){
		CheckBox selectAll = (CheckBox) findViewById(R.id.imageButtonSelectAll);
		
		// Only the adapter's checked array changes, so notifyDataSetChanged is needed to redraw
		// the rows' checkboxes.
		itemsAdapter.selectAll(selectAll.isChecked());
		itemsAdapter.notifyDataSetChanged();		
	}

	public void onDownload(View view){
		// The base ends in the folder path, so each file name is appended directly.
		String urlbase = String.format("http://%s/link/%s", Constants.DEVICE_IP, "/mnt/rec_folder/");
		String local_folder = Utils.getLocalSaveFolder();
		if (local_folder != null) {
			int count = 0;
			DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
			// A list index is used as the adapter's checked position, which relies on both keeping
			// the same order.
			for (int i = 0; i < list.size(); i++) {
				if (itemsAdapter.isChecked(i)) {
					String filename = list.get(i);
					// Names that would land outside the save folder are skipped silently and are
					// not counted.
					if (!isInsideFolder(local_folder, filename))
						continue;
					
					DownloadManager.Request request = new DownloadManager.Request(Uri.parse(urlbase + filename));
					request.setDescription(getString(R.string.downloading) + " " + filename);
					request.setTitle(getString(R.string.app_name));
					request.allowScanningByMediaScanner();
					request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
					request.setDestinationInExternalPublicDir(Constants.LOCAL_DATA_FOLDER, filename);
					
					manager.enqueue(request);

					count++;
				}
			}
		
			// count includes only queued requests, so skipped names make it smaller than the
			// number checked.
			Toast.makeText(this, getString(R.string.downloading) + " " + count + " " + getString(R.string.numfiles), Toast.LENGTH_LONG).show();
					
		} else {
			toastLong(getString(R.string.fail_create_data_folder));
		}		
	}
	
	public void onDelete(View view){
		// Read on the UI thread before the worker starts, so it fixes the progress bar's maximum.
		final int total_count = itemsAdapter.numChecked();

		if (total_count == 0)
			return;

		// Disabling the controls and the list keeps the checked states and rows from changing
		// while the worker walks them by index.
		findViewById(R.id.imageButtonSelectAll).setEnabled(false);
		findViewById(R.id.imageButtonDelete).setEnabled(false);
		findViewById(R.id.imageButtonDownload).setEnabled(false);
		listView.setEnabled(false);
		
		new Thread(new Runnable() {

			@Override
			public void run() {
				int ok_count = 0;
				int fail_count = 0;
				if (total_count > 0)
					showProgress(ok_count, total_count, true);
				
				final ArrayList<String> deletedFileNames = new ArrayList<String>();
				// list is not changed until the runnable posted below, so index i matches checked
				// position i for the whole loop.
				for (int i = 0; i < list.size(); i++) {
					if (itemsAdapter.isChecked(i)){						
						String filename = list.get(i);
						
						boolean succeed = false;
						if (fileSource == R.id.radioButtonLocal) {
							//Delete Local File
							String local_folder = Utils.getLocalSaveFolder();

							String local_path =  local_folder + filename;
			                File f = new File(local_path);
			                succeed = f.delete();                
						}
						else {
							//Delete File from XXZH100
							String url = String.format("http://%s/delete/%s%s", Constants.DEVICE_IP, "/mnt/rec_folder/", filename);
				            String result = Utils.GET(url);
				            
				            succeed = result.length()>0;
						}

						if (succeed) {
							deletedFileNames.add(filename);
							
							ok_count ++;
							// Progress moves only on success, so failures leave the bar short of
							// total_count.
							showProgress(ok_count, total_count, true);
						}
						else 
							fail_count ++;
						
					}
				}
				
				// Hides the bar once the loop finishes, whatever the result.
				showProgress(ok_count, total_count, false);
				
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						// Rebuilding through addAll resets every checked state to false, so no
						// stale selection survives the removal.
						list.removeAll(deletedFileNames);
						itemsAdapter.clear();
						itemsAdapter.addAll(list);
						
						findViewById(R.id.imageButtonSelectAll).setEnabled(true);
						findViewById(R.id.imageButtonDelete).setEnabled(true);
						
						// Download is enabled again only for the remote source, matching
						// updateButtonStatus.
						if (fileSource == R.id.radioButtonRemote)
							findViewById(R.id.imageButtonDownload).setEnabled(true);						
						listView.setEnabled(true);
					}
				});
				
				// If any file failed, a generic error is shown instead of the count.
				if (fail_count > 0)
					toastLong(getString(R.string.error));
				else
					toastLong(String.format("%d %s", ok_count, getString(R.string.delete_ok)));               
					}
			}).start();			
		
	}
	
	/**
	 * Posted so the worker can call it. When show is false the bar is only hidden, and its max and
	 * progress are left unchanged.
	 */
	void showProgress(final int progress, final int max, final boolean show){
		handler.post(new Runnable() {				
			@Override
			public void run() {
				ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
				progressBar.setVisibility(show? View.VISIBLE: View.GONE);
				if (show){
					progressBar.setMax(max);
					progressBar.setProgress(progress);
				}
				
				}
		});		
	}

}
