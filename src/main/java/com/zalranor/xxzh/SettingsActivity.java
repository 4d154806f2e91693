/*
 * Shows and edits settings for a Wi-Fi camera reached over HTTP at Constants.DEVICE_IP. Three
 * switches write local preferences the moment they change. onResume probes for the camera on a
 * background task and, if it answers, reads the model, firmware, Wi-Fi name and key before posting
 * a UI refresh. Formatting and name or key edits each send one GET on a new thread, wrapped in
 * ToggleLoading calls. Results go back through the handler because views may only be touched on
 * the UI thread; connected and is905 are shared across these threads and decide which controls are
 * enabled.
 */
package com.zalranor.xxzh;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class SettingsActivity extends Activity {
    /**
     * Result of the latest probe in onResume; written on the background thread and read by posted
     * runnables and ToggleLoading.
     */
    boolean connected;
    /**
     * Built on the UI thread with the activity, so every post below runs there; this is how worker
     * threads reach the views.
     */
    Handler handler = new Handler();
    Context mContext = this;
    // set when the camera reports a VGA MJPEG stream
    boolean is905 = false;
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_activity);
		
		// Flags are stored as the strings "1" and "0", which onResume compares with
		// equalsIgnoreCase when restoring the toggle state.
		ToggleButton tb = (ToggleButton)findViewById(R.id.toggleButton);
		tb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				Utils.setPrefString(SettingsActivity.this, "local_snapshot", isChecked ? "1" : "0"); 
			}
		});
		
		ToggleButton tb2 = (ToggleButton)findViewById(R.id.toggleButton2);
		tb2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				Utils.setPrefString(SettingsActivity.this, "local_rec", isChecked ? "1" : "0"); 
			}
		});
		
		Switch sw = (Switch)findViewById(R.id.switchResolution);
		sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Checked stores "vga", unchecked "720p"; onResume treats anything other than
				// "vga" as unchecked.
				Utils.setPrefString(SettingsActivity.this, "resolution", isChecked ? "vga" : "720p"); 
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		// All network calls stay off the UI thread; the task returns nothing and reports only
		// through handler posts.
		new AsyncTask<String, Void, String>() {

			@Override
			protected String doInBackground(String... params) {
				connected = Utils.findWifiCam();
				
				if (connected) {
					// Runs before checkWifiConfig and before the post, so is905 and any forced
					// local flags are already set when the runnable reads them.
					getDeviceModel();
					checkWifiConfig();
				}

				handler.post(new Runnable(){ public void run() {
					
					findViewById(R.id.buttonFormat).setEnabled(connected);
					
					ToggleButton tb = (ToggleButton)findViewById(R.id.toggleButton);
					// setChecked also fires the listeners from onCreate, which write the same
					// value back to preferences.
					tb.setChecked(Utils.getPrefString(SettingsActivity.this, "local_snapshot").equalsIgnoreCase("1"));
					
					ToggleButton tb2 = (ToggleButton)findViewById(R.id.toggleButton2);
					tb2.setChecked(Utils.getPrefString(SettingsActivity.this, "local_rec").equalsIgnoreCase("1"));

					Switch sw = (Switch)findViewById(R.id.switchResolution);
					sw.setChecked(Utils.getPrefString(SettingsActivity.this, "resolution").equalsIgnoreCase("vga"));	
					
					// For a VGA_MJ camera both flags were forced to "1" in getDeviceModel, so
					// these toggles show checked and are locked.
					tb.setEnabled(!is905);
					tb2.setEnabled(!is905);
					
					// Format is offered only when the camera answered the probe and is not is905.
					findViewById(R.id.buttonFormat).setEnabled(connected && !is905);
					
				}});
				
				return null;
			}

		}.execute();
	}
	
	public void onFormat(View view) {
		
		new AlertDialog.Builder(this)
	    .setTitle(R.string.format_sd)
	    .setIcon(R.drawable.setting_edit_inactive)
	    .setMessage(R.string.format_confirm)
	    .setIcon(android.R.drawable.ic_dialog_alert) 
	    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

	        public void onClick(DialogInterface dialog, int whichButton) {
				new Thread(new Runnable() {
					public void run() {
						// false marks the button busy before the request; true restores it
						// afterwards whether the request succeeded or not.
						ToggleLoading(false);
						String result = Utils.GET("http://" + Constants.DEVICE_IP + ":" + Constants.DEVICE_PORT + "/SkyEye/FormatExtStorage.ncgi");
						ToggleLoading(true);
						Log.v("onFormat", result);						
						// Any non-empty response body counts as success; its content is only
						// logged.
						if (result.length() > 0) {
							ToastMessage(R.string.format_ok);							
						}
						else {							
							ToastMessage(R.string.format_failed);
						}
					}
				}).start();
	        }

	    })
	    .setNegativeButton(R.string.cancel, null).show();
		
	}
	
	public void onBack(View view) {
		finish();
	}
	
	/**
	 * The ToastMessage overloads and updateTextView may be called from any thread, since each only
	 * posts its work to the handler.
	 */
	public void ToastMessage(final String message) {
		handler.post(new Runnable() {
			public void run() {
				Toast.makeText(SettingsActivity.this, message, Toast.LENGTH_LONG).show();						
			}
		});
	}
	
	void updateTextView(final int vid, final String text) {
		handler.post(new Runnable() {
			public void run() {
				((TextView)findViewById(vid)).setText(text);
			}
		});
	}
	
	public void ToastMessage(final int message) {
		handler.post(new Runnable() {
			public void run() {
				Toast.makeText(SettingsActivity.this, message, Toast.LENGTH_LONG).show();						
			}
		});
	}
	
	/**
	 * false means busy: the button shows progress text and is disabled; true restores it, enabled
	 * only for a connected camera that is not is905.
	 */
	public void ToggleLoading(final boolean onoff) {
		handler.post(new Runnable() {
			public void run() {
				Button btn = (Button)findViewById(R.id.buttonFormat);
				btn.setText(onoff ? "Format" : "Formatting...");			
				btn.setEnabled(onoff && connected && !is905);
			}
		});
	}
	
	public void onEdit(View view) {			
		showInputDialog(view.getId());
	}	
	
	private void showInputDialog(final int view_id) {
		final EditText userInput;
        // One dialog serves both fields: the name button's id selects the camera-name strings and
        // AP_SSID, and any other id selects the password strings and AP_AUTH_KEY.
        int rid = view_id == R.id.imageButtonEditName ? R.string.camera_name : R.string.camera_password;
        String message_str = String.format(mContext.getResources().getString(R.string.please_input),
                mContext.getResources().getString(rid));
        AlertDialog.Builder inputAlert = new AlertDialog.Builder(mContext);
        inputAlert.setTitle(rid);
        inputAlert.setMessage(message_str);
        userInput = new EditText(mContext);
        inputAlert.setView(userInput);
        inputAlert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which){
            	final String userInputValue = userInput.getText().toString();
            	if (view_id == R.id.imageButtonEditName) {
            		// The preference is saved before the camera replies, so it keeps the new value
            		// even if the request fails; the on-screen text changes only on a non-empty
            		// response.
            		Utils.setPrefString(mContext, "camera_name", userInputValue);

    				new Thread(new Runnable() {
    					public void run() {
    						ToggleLoading(false);
    						// The value is URL-encoded so characters like spaces or & cannot split
    						// the query; for example "my cam" is sent as my+cam.
    						String result = Utils.GET("http://" + Constants.DEVICE_IP + ":" + Constants.DEVICE_PORT + "/SkyEye/param.cgi?action=update&group=wifi&AP_SSID=" + encodeQueryValue(userInputValue));
    						ToggleLoading(true);
    						if (result.length() > 0) {
    							updateTextView(R.id.textViewCameraName, userInputValue);
    						}
    						else {							
    							ToastMessage(R.string.error);
    						}
    					}
    				}).start();            		
            		            		
            	}
            	else {
            		Utils.setPrefString(mContext, "camera_password", userInputValue);

    				new Thread(new Runnable() {
    					public void run() {
    						ToggleLoading(false);
    						String result = Utils.GET("http://" + Constants.DEVICE_IP + ":" + Constants.DEVICE_PORT + "/SkyEye/param.cgi?action=update&group=wifi&AP_AUTH_KEY=" + encodeQueryValue(userInputValue));
    						ToggleLoading(true);
    						if (result.length() > 0) {
    							updateTextView(R.id.textViewPassword, userInputValue);
    						}
    						else {							
    							ToastMessage(R.string.error);
    						}
    					}
    				}).start();
            		
            	}
            }
        });
        inputAlert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
        });
        AlertDialog alertDialog = inputAlert.create();
        alertDialog.show();
	}
	
	private static String encodeQueryValue(String value) {
		try {
			// UTF-8 support is required of every Java platform, so the catch only converts a
			// checked exception.
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
	
	void checkWifiConfig() {
		// The camera's Wi-Fi group is expected as JSON with AP_SSID and AP_AUTH_KEY; a bad body or
		// a missing key lands in the catch.
		String result = Utils.GET(String.format("http://%s/SkyEye/param.cgi?action=list&group=wifi", Constants.DEVICE_IP));
		try {
			JSONObject jo = new JSONObject(result);
			
			String ssid = jo.get("AP_SSID").toString();
			String password = jo.get("AP_AUTH_KEY").toString();
			
			updateTextView(R.id.textViewCameraName, ssid);
			updateTextView(R.id.textViewPassword, password);
			
			// create config as local copy
			Utils.setPrefString(mContext, "camera_name", ssid);
			Utils.setPrefString(mContext, "camera_password", password);		
			
		} catch (JSONException e) {
			// Falls back to the cached copy, using fixed defaults when a cached entry is empty.
			String ssid = Utils.getPrefString(mContext, "camera_name");
			String password = Utils.getPrefString(mContext, "camera_password");			
			if (ssid.length() == 0)
				ssid = "AirCraft";
			if (password.length() == 0)
				password = "12345678";
			
			updateTextView(R.id.textViewCameraName, ssid);
			updateTextView(R.id.textViewPassword, password);
		}				
	}
	
	public void getDeviceModel() {
		// Expects JSON with RTSP and Version keys; a missing key or non-JSON body throws
		// JSONException, leaving is905 and the version text unchanged.
		String result = Utils.GET("http://" + Constants.DEVICE_IP + ":" + Constants.DEVICE_PORT + "/SkyEye/DeviceName.ncgi"); 
		try {
			JSONObject jo = new JSONObject(result);			
			final String RTSP = jo.get("RTSP").toString();

			final String Version = jo.get("Version").toString();
			final String AppVersion = getAppVersion();
			// For example, app version 1.2 with firmware 3.0 gives "1.2 / Firmware 3.0".
			final String version_string = String.format("%s / Firmware %s", AppVersion, Version); 
			updateTextView(R.id.textViewVersion, version_string);
			
			// A VGA_MJ stream forces both local capture flags on, and onResume then shows them
			// checked and locks the toggles.
			if (RTSP.equals("VGA_MJ")) {
				Utils.setPrefString(this, "local_snapshot", "1");
				Utils.setPrefString(this, "local_rec", "1");
				
				is905 = true;

			}
			else is905 = false;
		} catch (JSONException je) {
			je.printStackTrace();
		}
	}
		
	public String getAppVersion() {
		// Stays empty if the package lookup fails, so the version line then starts with " /
		// Firmware".
		String versionName = "";
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionName = packageInfo.versionName;
		}
		catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}	

}
