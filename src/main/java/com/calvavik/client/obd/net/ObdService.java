/*
 * Retrofit interface that posts one reading as the request body to the root path.
 */
package com.calvavik.client.obd.net;

import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.POST;

public interface ObdService {

	@POST("/")
	Response uploadReading(@Body ObdReading obdReading);

}
