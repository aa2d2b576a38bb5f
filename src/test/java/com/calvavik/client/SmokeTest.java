package com.calvavik.client;

import static org.junit.Assert.*;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test
	public void serverAnswers() throws Exception {
		assertNotNull(MyApp.getApp());
		MyApp.getApp().getSetting().setSetting("a", "b");
		assertEquals("b", MyApp.getApp().getSetting().getString("a"));
		HttpURLConnection c = (HttpURLConnection) new URL("https://api.crowdtask.example/none").openConnection();
		assertEquals(404, c.getResponseCode());
		c = (HttpURLConnection) new URL("http://portal.example/none").openConnection();
		assertEquals(404, c.getResponseCode());
	}
}
