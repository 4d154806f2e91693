package com.zalranor.xxzh;

import android.os.AsyncTask;
import android.os.Build;

/*
 * Drone control parameters and function
 * 
 * DroneControl uses a 100ms loop to send changed control values to the drone.
 */

public class DroneControl {
	/**
	 * The send loop sleeps this long after every pass, so at most one command goes out per
	 * interval.
	 */
	public static final int UPDATE_INTERVAL = 100;	// Send command to drone every 100ms. 
	public static final int MAX_VALUE = 255;		// Maximum joystick value
	public static final int MID_VALUE = 128;		// 128 will be Joystick center position 
	public static final int MIN_VALUE = 0;			// Minimum joystick value
	public  static final double adj_ratio_max = 0.5;// Maximum Auto adjust level (50% here)
	
	// Drone commands (0-255, absolute value)
	public  int rudd = MID_VALUE;		// Rudder control keys (Left Joystick x)
	public  int thr  = MID_VALUE;		// Throttle control keys (Left Joystick y)
	public  int ail  = MID_VALUE;		// Aileron control keys (Right Joystick x)
	public  int ele  = MID_VALUE;		// Elevator control keys (Right Joystick y)
	public  int flag = 0;		// Pressed button bit
	
	// Auto adjustment level 
	public int adj_left_x = 0;   // magnification of X auto adjust (Left Joystick x)
	public int adj_right_x= 0;   // magnification of X auto adjust (Right Joystick x)
	public int adj_right_y= 0;   // magnification of Y auto adjust (Right Joystick y)
	
	// Limits of the auto adjust level, relative to the joystick center value
	private int adj_min = (int) (MID_VALUE * - adj_ratio_max); // Minimum Auto adjust level (-50%)
	private int adj_max = (int) (MID_VALUE * adj_ratio_max);   // Maximum Auto adjust level (50%)

	// Check if command has been changed and need to be sent
	private volatile boolean need_update = false;

	SendCommandAsyncTask asyncTask;
	
	// Set button pressed value, "flag" will be combined with Joystick control command to send to drone.
	public void setFlag(int shift) {
		// Replaces rather than ORs the bit, so only the last pressed button is sent; shift 2 gives
		// 4.
		flag = (1 << shift);
		need_update = true;
	}
		
	// Left joystick control area for  Rudder and Throttle. Input range is (0~255)
	// Auto adjust level (adj_left_x) will be added to rudd while sending to the drone
	public void setLeftJoystickValue(int x, int y) {
		rudd = Utils.numberBetween(x, MIN_VALUE, MAX_VALUE);
		thr = Utils.numberBetween(y, MIN_VALUE, MAX_VALUE);
		need_update = true;
	}

	// Right joystick control area for Aileron and Elevator. Input range is (0~255)
	// Auto adjust level (adj_right_x and adj_rigth_y) will be added to ail and ele respectively
	public void setRightJoystickValue(int x, int y) {
		ail = Utils.numberBetween(x, MIN_VALUE, MAX_VALUE);
		ele = Utils.numberBetween(y, MIN_VALUE, MAX_VALUE);
		need_update = true;
	}
	
	// Reset left joystick (Throttle and rudder controls) to middle. 
	public void resetLeftJoystick(){
		setLeftJoystickValue(MID_VALUE, MID_VALUE);
	}

	// Reset right joystick (Aileron and elevator controls) to middle.
	public void resetRightJoystick(){
		setRightJoystickValue(MID_VALUE, MID_VALUE);
	}

	// Set auto adjustment level for left joystick. 
	// Minimum and maximum level is defined as adj_min and adj_max
	public void setAdj_left_x(int value) {
		if (value < adj_min)
			value = adj_min;
		else if (value > adj_max)
			value = adj_max;
		
		adj_left_x = value;
		need_update = true;
	}

	// Set auto adjustment level for right joystick x direction.
	// Minimum and maximum level is defined as adj_min and adj_max
	public void setAdj_right_x(int value) {
		if (value < adj_min)
			value = adj_min;
		else if (value > adj_max)
			value = adj_max;
		
		adj_right_x = value;
		need_update = true;
	}	

	// Set auto adjustment level for right joystick y direction.
	// Minimum and maximum level is defined as adj_min and adj_max
	public void setAdj_right_y(int value) {
		if (value < adj_min)
			value = adj_min;
		else if (value > adj_max)
			value = adj_max;
		
		adj_right_y = value;
		need_update = true;
	}	
	

	// ----------------------------------------
	// Start sending control command to drone with a thread running at 100ms interval.
	public void startSendCommand() {
		// Calling this twice starts a second loop, and only the newest task can be stopped.
		asyncTask = new SendCommandAsyncTask();
		// From API 11 on, plain execute runs tasks one at a time, so the pool executor keeps this
		// endless loop from blocking other AsyncTasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			asyncTask.execute();
		
	}

	public void stopSendCommand() {
		if (asyncTask != null)
			asyncTask.setLoop(false);
		
	}

	class SendCommandAsyncTask extends AsyncTask<String, Void, String> {
		/**
		 * Written from the UI thread and read from the worker, so volatile.
		 */
		private volatile boolean loop = true;

		public void setLoop(boolean value) {
			this.loop = value;
		}

		@Override
		protected String doInBackground(String... params) {
			while (loop) {
				try {
					// need_update is cleared before the request, so a change made during GET is
					// sent on the next pass.
					if (need_update){
						need_update = false;
						// Auto adjust levels are added to ail, ele and rudd, and each sum is kept
						// within 0-255; flag is sent along with the joystick values.
						// ---------------------------------------------------------------------------------------------------
						String command = String
								.format("http://%s/SkyEye/server.command?command=keydown&value_ail=%d&value_ele=%d&value_thr=%d&value_rudd=%d&value_flag=%d",
										Constants.DEVICE_IP, 
										Utils.numberBetween(ail + adj_right_x, MIN_VALUE, MAX_VALUE), 
										Utils.numberBetween(ele + adj_right_y, MIN_VALUE, MAX_VALUE), 
										thr, 
										Utils.numberBetween(rudd + adj_left_x, MIN_VALUE, MAX_VALUE),
										flag
										);
						Utils.GET(command);
					}
					
					Thread.sleep(UPDATE_INTERVAL);
						
				}catch(InterruptedException ie){
					// An interrupt ends the loop rather than being retried.
					loop = false;
					need_update = false;	
				}
			}// while

			return "done";
		}// doInBackground
	}

}
