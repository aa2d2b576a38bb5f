/*
 * Tests RequestResult.parse and how RequestServerManager reports failures. GetAnswer is a minimal
 * RequestGet whose request() calls get on one URL and yields a package-private result type.
 * Results of asyncRequest come in through a callback, which puts them in a bounded queue that the
 * test polls, waiting up to 20 seconds for each one.
 */
package com.calvavik.client.framework.net;

import static org.junit.Assert.*;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RequestTest {

	/** A package-private result class, as several of the app's are. */
	static class Answer extends RequestResult {
	}

	static class GetAnswer extends RequestGet<Answer> {
		private final String url;

		GetAnswer(String url) {
			this.url = url;
		}

		@Override
		public Answer request() {
			return get(url, null);
		}
	}

	@Test
	public void parseReadsBaseFieldsAndToleratesOtherBodies() {
		// The unknown field x is ignored; success and description are read.
		RequestResult r = new RequestResult().parse("{\"success\":true,\"description\":\"done\",\"x\":1}");
		assertTrue(r.isSuccessful());
		assertEquals("done", r.getDiscription());
		// A JSON array body is not an object, so the result is unsuccessful, yet its raw text is
		// kept.
		r = new RequestResult().parse("[{\"url\":\"a\"}]");
		assertFalse(r.isSuccessful());
		assertEquals("[{\"url\":\"a\"}]", r.getRawData());
		assertFalse(new RequestResult().parse(null).isSuccessful());
	}

	@Test
	public void failuresGiveUnsuccessfulResultsOfTheRequestsClass() throws Exception {
		// Capacity 2 covers the two async requests.
		final BlockingQueue<Answer> results = new ArrayBlockingQueue<Answer>(2);
		RequestFinishCallback<Answer> callback = new RequestFinishCallback<Answer>() {
			@Override
			public void onFinish(Answer result) {
				results.add(result);
			}
		};
		// Names under the reserved .invalid domain never resolve, so the host can't be reached;
		// request code 7 must still come back on the result.
		RequestServerManager.asyncRequest(7, new GetAnswer("https://unknown-host.invalid/x"), callback);
		Answer unreachable = results.poll(20, TimeUnit.SECONDS);
		assertFalse(unreachable.isSuccessful());
		assertEquals(7, unreachable.getRequestCode());
		assertFalse(unreachable.getDiscription().isEmpty());

		// A reachable server without this route is expected to give status 404, which must count
		// as unsuccessful.
		RequestServerManager.asyncRequest(8, new GetAnswer("https://api.crowdtask.example/no/such/route"), callback);
		Answer missing = results.poll(20, TimeUnit.SECONDS);
		assertEquals(404, missing.getHttpStatusCode());
		assertFalse(missing.isSuccessful());
		assertEquals(8, missing.getRequestCode());

		RequestGet<Answer> throwing = new GetAnswer(null) {
			@Override
			public Answer request() {
				throw new IllegalStateException("broken");
			}
		};
		// request() throws, yet syncRequest is expected to return an unsuccessful Answer rather
		// than pass the exception on.
		Answer broken = RequestServerManager.syncRequest(throwing);
		assertFalse(broken.isSuccessful());
	}
}
