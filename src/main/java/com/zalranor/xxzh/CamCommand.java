/*
 * Builds a SkyEye URL on the device from the given command path and runs the GET on a new thread.
 * The result goes to the callback, if one is given, on that same thread.
 */
package com.zalranor.xxzh;

public class CamCommand {

	public interface CommandCallBack{
		void doTask(String msg);
		
	}

	public void send(final String command, final CommandCallBack callback) {
		
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				
				String url = "http://" + Constants.DEVICE_IP + "/SkyEye/" + command;
				String result = Utils.GET(url);

				if (callback != null)
					callback.doTask(result);
			}
		});
		t.start();
	}
	

}
