/*
 * Fixed device host and HTTP port, stream URLs built from that host, and the relative folder that
 * downloads are saved under.
 */
package com.zalranor.xxzh;

public class Constants {

	public static final String DEVICE_IP = "192.168.100.1";
	public static final int DEVICE_PORT = 80;

	//RTSP stream links
	public static final String  VIDEO_URL_720P = "rtsp://" + DEVICE_IP + ":554/cam1/h264";
	/**
	 * The VGA stream differs from the 720p one only in its path suffix.
	 */
	public static final String  VIDEO_URL_VGA = "rtsp://" + DEVICE_IP + ":554/cam1/h264-1";
	public static final String  VIDEO_URL_MJPG = "http://" + DEVICE_IP + "/video.cgi";
	
	// Folder to store downloaded files from XXZH100
	public static final String LOCAL_DATA_FOLDER = "/XXZH100/Data/";

}
