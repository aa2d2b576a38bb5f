package com.calvavik.client.obd.net;

/**
 * The body of ObdService.uploadReading: one set of OBD readings, sent as JSON. Nothing in the app
 * builds or sends one yet.
 */
public class ObdReading {
}
