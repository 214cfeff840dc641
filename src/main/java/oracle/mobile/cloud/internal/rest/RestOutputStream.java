package oracle.mobile.cloud.internal.rest;

import java.io.IOException;
import java.io.OutputStream;

public final class RestOutputStream extends OutputStream {
	
	private boolean isClosed = false;
	private OutputStream networkStream;
	private Object notifier = new Object();
	
	public RestOutputStream(OutputStream networkStream) {
		this.networkStream = networkStream;
	}
	
	/**
	 * Returns at once if close already happened. The isClosed check is made under the same lock,
	 * so a close that happens before the wait starts is not missed.
	 */
	public void waitForClose() throws InterruptedException {
		
		synchronized(notifier)
		{
			if (isClosed)
			{
				return;
			}
			notifier.wait();
		}
	}

	@Override
	public void close() throws IOException {
		// The network stream is closed before the waiter is released, so the request goes on only
		// after the body is complete. The waiter is released even when the close fails.
		try {
			networkStream.close();
		} finally {
			synchronized(notifier)
			{
				isClosed = true;
				notifier.notify();
			}
		}
	}

	@Override
	public void flush() throws IOException {
		networkStream.flush();
	}

	@Override
	public void write(int oneByte) throws IOException {
		networkStream.write(oneByte);
	}

	/**
	 * write(byte[], int, int) is not overridden, so it falls back to OutputStream's
	 * one-byte-at-a-time write(int).
	 */
	@Override
	public void write(byte[] buffer) throws IOException {
		networkStream.write(buffer);
	}

}
