/*
 * Checks that CamCommand.send hands its callback the camera's JSON reply, and an empty string once
 * the camera refuses the command.
 */
package com.zalranor.xxzh;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class CamCommandTest extends CameraTestBase {

	@Test
	public void sendHandsTheCameraReplyToTheCallbackOrEmptyOnRefusal() throws Exception {
		BlockingQueue<String> replies = new ArrayBlockingQueue<String>(2);
		camera.recording = true;
		new CamCommand().send("server.command?command=is_recording", replies::add);
		// poll allows up to 10 s for the reply to arrive.
		assertEquals("{\"command\":\"is_recording\",\"value\":\"1\"}", replies.poll(10, TimeUnit.SECONDS));

		camera.refused.add("is_recording");
		new CamCommand().send("server.command?command=is_recording", replies::add);
		assertEquals("", replies.poll(10, TimeUnit.SECONDS));
	}
}
