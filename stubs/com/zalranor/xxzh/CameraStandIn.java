package com.zalranor.xxzh;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Stands in for the Wi-Fi camera (a device, not rebuilt): a small HTTP server on 127.0.0.1 at the
 * port of the http.proxyPort property, which the JVM's proxy setting points the app's requests at.
 * It answers every URL that the app sends, keeps the camera's state and serves a live MJPEG stream
 * of frames that it encodes itself. What it can't do, or what a caller told it to refuse, gets an
 * error status.
 */
public class CameraStandIn {
	public static final int FRAME_WIDTH = 320, FRAME_HEIGHT = 240;
	public static final long TOTAL_KB = 7800000;

	public volatile String item = "AC", js = "TRUE", rtsp = "HD_MJ", version = "2.1.0";
	public volatile boolean recording, flipped;
	public volatile String ssid = "AirCraft-01", key = "87654321", clock = "";
	public final Map<String, byte[]> files = Collections.synchronizedMap(new LinkedHashMap<String, byte[]>());
	public volatile Map<String, String> lastKeys = new HashMap<String, String>();
	public volatile int keydowns, frames;
	/** Commands (server.command's command) or paths that get an error status. */
	public final Set<String> refused = Collections.synchronizedSet(new HashSet<String>());

	private final HttpServer server;
	private volatile boolean running = true;

	public static CameraStandIn start() throws IOException {
		return new CameraStandIn();
	}

	private CameraStandIn() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("http.proxyPort")), 16);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "camera-stand-in");
			t.setDaemon(true);
			return t;
		}));
		server.createContext("/", ex -> {
			try {
				handle(ex);
			} catch (IOException e) {
				// the app hung up
			} finally {
				ex.close();
			}
		});
		server.start();
	}

	public void stop() {
		if (!running)
			return;
		running = false;
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		URI uri = ex.getRequestURI();
		String path = uri.getPath().replaceAll("/+", "/");
		Map<String, String> q = query(uri.getRawQuery());
		if (refused.contains(path) || refused.contains(q.get("command"))) {
			reply(ex, 500, "");
			return;
		}
		String file = path.replaceFirst("^/(link|delete)/mnt/rec_folder/", "");
		if (path.equals("/video.cgi"))
			stream(ex);
		else if (path.equals("/SkyEye/DeviceName.ncgi"))
			reply(ex, 200, String.format("{\"Item\":\"%s\",\"JS\":\"%s\",\"RTSP\":\"%s\",\"Version\":\"%s\"}", item, js, rtsp, version));
		else if (path.equals("/SkyEye/server.command"))
			command(ex, q);
		else if (path.equals("/SkyEye/GetStorageCapacity.ncgi"))
			reply(ex, 200, String.format("{\"available\":%d,\"total\":%d,\"unit\":\"kb\"}", TOTAL_KB - usedKb(), TOTAL_KB));
		else if (path.equals("/SkyEye/ctrlServerConfig.ncgi") && "write".equals(q.get("doAction"))) {
			clock = q.get("Date") + " " + q.get("Hour") + ":" + q.get("Minute") + ":" + q.get("Second") + " " + q.get("TimeZone");
			reply(ex, 200, "OK");
		} else if (path.equals("/SkyEye/param.cgi"))
			param(ex, q);
		else if (path.equals("/SkyEye/FormatExtStorage.ncgi")) {
			files.clear();
			reply(ex, 200, "OK");
		} else if (path.startsWith("/link/") && files.containsKey(file))
			reply(ex, 200, files.get(file));
		else if (path.startsWith("/delete/") && files.remove(file) != null)
			reply(ex, 200, "OK");
		else
			reply(ex, 404, "");
	}

	private void command(HttpExchange ex, Map<String, String> q) throws IOException {
		String command = String.valueOf(q.get("command"));
		String value = "0";
		switch (command) {
		case "is_recording":
			value = recording ? "1" : "0";
			break;
		case "start_record_pipe":
		case "stop_record":
			if (recording == command.equals("stop_record")) {
				recording = !recording;
				break;
			}
			reply(ex, 500, "");
			return;
		case "snapshot":
			files.put(String.format("IMG_%04d.jpg", files.size() + 1), frame());
			break;
		case "check_storage":
			value = "1";
			break;
		case "keydown":
			lastKeys = q;
			keydowns++;
			break;
		case "set_flip_mirror":
			flipped = !flipped;
			break;
		default:
			reply(ex, 404, "");
			return;
		}
		reply(ex, 200, "{\"command\":\"" + command + "\",\"value\":\"" + value + "\"}");
	}

	private void param(HttpExchange ex, Map<String, String> q) throws IOException {
		String group = q.get("group"), action = q.get("action");
		if ("file".equals(group) && "list".equals(action))
			reply(ex, 200, String.join("\n", files.keySet()));
		else if ("wifi".equals(group) && "list".equals(action))
			reply(ex, 200, "{\"AP_SSID\":\"" + ssid + "\",\"AP_AUTH_KEY\":\"" + key + "\"}");
		else if ("wifi".equals(group) && "update".equals(action)) {
			ssid = q.getOrDefault("AP_SSID", ssid);
			key = q.getOrDefault("AP_AUTH_KEY", key);
			reply(ex, 200, "OK");
		} else
			reply(ex, 404, "");
	}

	private long usedKb() {
		long bytes = 0;
		synchronized (files) {
			for (byte[] f : files.values())
				bytes += f.length;
		}
		return (bytes + 1023) / 1024;
	}

	private void stream(HttpExchange ex) throws IOException {
		ex.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=frame");
		ex.sendResponseHeaders(200, 0);
		OutputStream out = ex.getResponseBody();
		while (running) {
			byte[] jpeg = frame();
			out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			out.write(jpeg);
			out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
			out.flush();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** A new frame: a bar that moves with each frame, drawn mirrored while flipped. */
	byte[] frame() throws IOException {
		int n = ++frames;
		BufferedImage img = new BufferedImage(FRAME_WIDTH, FRAME_HEIGHT, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(20, 60, 110));
		g.fillRect(0, 0, FRAME_WIDTH, FRAME_HEIGHT);
		int x = n * 8 % FRAME_WIDTH;
		g.setColor(Color.ORANGE);
		g.fillRect(flipped ? FRAME_WIDTH - x - 40 : x, 60, 40, 120);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return q;
	}

	private static void reply(HttpExchange ex, int code, String body) throws IOException {
		reply(ex, code, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0)
			ex.getResponseBody().write(body);
	}
}
