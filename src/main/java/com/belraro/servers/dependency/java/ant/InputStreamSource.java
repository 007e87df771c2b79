/*
 * Adapts an already open InputStream, plus an optional URL that may be null, to Source: it always
 * reports that it exists and returns the same stream instance on every openInputStream call.
 */
package com.belraro.servers.dependency.java.ant;

import com.belraro.common.io.Source;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class InputStreamSource implements Source {

	private InputStream in;
	private URL url;

	public InputStreamSource(InputStream in) {
		this(in, null);
	}

	public InputStreamSource(InputStream in, URL url) {
		this.in = in;
		this.url = url;
	}

	@Override
	public boolean exists() throws IOException {
		return true;
	}

	@Override
	public InputStream openInputStream() throws IOException {
		return in;
	}

	@Override
	public URL url() throws MalformedURLException {
		return url;
	}
}
