/*
 * IOException built from a failed HTTP response. It carries the response's status code in status.
 * Its message comes from the body when that body is JSON with status and message members, and
 * otherwise from the status line.
 */
package com.belraro.cli.remote;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

import org.apache.http.HttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerIOException extends IOException {

	private static final Logger log = LoggerFactory.getLogger(ServerIOException.class);

	private static final Gson gson = new Gson();
	public final int status;

	public ServerIOException(HttpResponse response) {

		// The call to super must come first, so the message is computed by a static helper before
		// the status is read.
		super(extractMessage(response));

		log.debug("Status: {}", response.getStatusLine());

		this.status = extractStatusCode(response);

	}

	private static String extractMessage(HttpResponse response) {

		try {

			Reader reader = new InputStreamReader(response.getEntity().getContent());
			JsonObject result = gson.fromJson(reader, JsonObject.class);

			log.debug("Content: {}", result);

			// For example, {"status":"NOT_FOUND","message":"no build"} gives "NOT_FOUND - no
			// build"; a missing member or a non-JSON body throws, and the status line is used
			// instead.
			return result.get("status").getAsString() + " - " + result.get("message").getAsString();

		} catch (Exception ex) {
			log.debug("Unexpected", ex);
			return response.getStatusLine().toString();
		}

	}

	private static int extractStatusCode(HttpResponse response) {
		return response.getStatusLine().getStatusCode();
	}


}
