/*
 * Wraps a connection's body stream so that closing it also disconnects that HttpURLConnection.
 * Every read, skip, mark and reset call goes straight to the wrapped stream, so callers read it
 * just as they would the network stream.
 */
package oracle.mobile.cloud.internal.rest;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public final class RestInputStream extends InputStream {
	
	private InputStream networkStream;
	private HttpURLConnection connection;

	@Override
	public void close() throws IOException {
		// The stream is closed before disconnecting; if close throws, disconnect is not reached.
		networkStream.close();
		
		connection.disconnect();
	}

	public RestInputStream(InputStream networkStream, HttpURLConnection connection) {
		this.networkStream = networkStream;
		this.connection = connection;
	}
	
	@Override
	public int read() throws IOException {
		return networkStream.read();
	}

	@Override
	public int read(byte[] buffer) throws IOException {
		return networkStream.read(buffer);
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		return networkStream.read(buffer, offset, length);
	}
	
	@Override
	public int available() throws IOException {
		return networkStream.available();
	}
	
	@Override
	public void mark(int readlimit) {
		networkStream.mark(readlimit);
	}
	
	@Override
	public boolean markSupported() {
		return networkStream.markSupported();
	}

	@Override
	public void reset() throws IOException {
		networkStream.reset();
	}

	@Override
	public long skip(long length) throws IOException {
		return networkStream.skip(length);
	}

}
