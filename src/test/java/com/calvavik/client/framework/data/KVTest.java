/*
 * Checks KV's conversions from a JSON object string to a list of key/value pairs, back to a
 * JSONObject and through a Parcel, plus empty results for null, non-JSON text and a null list.
 */
package com.calvavik.client.framework.data;

import static org.junit.Assert.*;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.os.Parcel;

@RunWith(RobolectricTestRunner.class)
public class KVTest {

	@Test
	public void roundTripsThroughJsonAndParcel() throws Exception {
		// Keys keep the source order ("b" before "a"), number 1 comes back as the string "1", and
		// a nested object comes back as its JSON text.
		ArrayList<KV> list = KV.toList("{\"b\":\"2\",\"a\":1,\"work\":{\"duration\":3.5}}");
		assertEquals("b", list.get(0).getKey());
		assertEquals("1", list.get(1).getValue());
		assertEquals(3.5, new JSONObject(list.get(2).getValue()).getDouble("duration"), 0);
		JSONObject json = KV.toJson(list);
		assertEquals(KV.toList(json).toString(), list.toString());

		Parcel parcel = Parcel.obtain();
		parcel.writeList(list);
		// Rewinds the parcel before reading; KV's class loader lets readArrayList rebuild KV
		// items.
		parcel.setDataPosition(0);
		ArrayList<?> back = parcel.readArrayList(KV.class.getClassLoader());
		assertEquals(list.toString(), back.toString());

		assertTrue(KV.toList((String) null).isEmpty());
		assertTrue(KV.toList("not json").isEmpty());
		assertEquals(0, KV.toJson(null).length());
	}
}
