package com.solsatra.android.GAND.GloftFAIP;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import app.connection.Connector;
import app.connection.StreamConnection;

/**
 * A threaded connection that writes queued messages to the output stream
 * and reads incoming messages through a separate receiver thread.
 */

public class StreamConnectionThread extends Thread {
	private static int counter = -1;

	protected String url; // the url of the connection

	protected StreamConnection connection = null; // connection object
	protected InputStream input = null; // input stream
	protected OutputStream output = null; // output stream

	// streams reader thread
	private StreamReader receiver; // receiver thread

	private boolean framed; // true if binary message is framed

	public volatile boolean connected; // the connection is enabled
	public volatile boolean disconnectRequested; // disconnect() has been called
	public volatile boolean failed = false;

	protected Vector inbox = new Vector(); // inbox vector
	protected Vector outbox = new Vector(); // outbox vector

	public String name; // thread name
	public String label;
	public Exception error;

	/**
	 * Creates a new stream connection object
	 *
	 * @param uri
	 *            the connection url
	 * @param framed
	 *            true if the "framed" read and write operations are used
	 */
	public StreamConnectionThread(String uri, boolean framed) {
		url = uri;
		this.framed = framed;
	}

	public void connect() {
		if (connected) {
			return;
		}
		try {
			new Thread(this).start();
		} catch (Exception e) {
		}
	}

	/**
	 * disconnect this StreamConnection
	 *
	 */
	public void disconnect() {
		disconnectRequested = true;
	}

	/**
	 * take a single message from the inbox vector
	 *
	 * @return a byte-array with the data, or null if inbox is empty
	 */

	public byte[] takeReceived() {
		byte[] result = null;
		synchronized (inbox) {
			if (inbox.size() > 0) {
				result = (byte[]) inbox.firstElement();
				inbox.removeElementAt(0);
			}
		}
		return result;
	}

	// disable the receiver thread and close all streams
	private void closeStreams() {
		if (receiver != null) {
			receiver.running = false;
		}
		try {
			if (input != null) input.close();
		} catch (Exception e) {
		}
		try {
			if (output != null) output.close();
		} catch (Exception e) {
		}
		try {
			if (connection != null) connection.close();
		} catch (Exception e) {
		}
		input = null;
		output = null;
		connection = null;
		synchronized (outbox) {
			while (outbox.size() > 0) {
				outbox.removeElementAt(0);
			}
		}
		synchronized (inbox) {
			while (inbox.size() > 0) {
				inbox.removeElementAt(0);
			}
		}

	}

	/**
	 *
	 * add the bytes to outbox vector. the write thread will send them
	 *
	 * @param data
	 *            the bytes to send
	 */

	public void send(byte[] data) {
		synchronized (outbox) {
			outbox.addElement(data);
		}
	}

	public void run() { // worker function

		connected = false;
		failed = false;
		// try to open connection. if fails then return
		try {
			connection = (StreamConnection) Connector.open(url);
			if (connection == null) {
				failed = true;
				return;
			}
		} catch (Exception e) {
			failed = true;
			error = e;
			return;
		}

		// try to open output stream. if fails then return
		output = null;
		try {
			output = connection.openOutputStream();
			if (output == null) {
				failed = true;
				closeStreams();
				return;
			}
		} catch (Exception e) {
			failed = true;
			error = e;
			closeStreams();
			return;
		}

		// try to open input stream. if fails then return
		input = null;
		try {
			input = connection.openInputStream();
			if (input == null) {
				failed = true;
				closeStreams();
				return;
			}
		} catch (Exception e) {
			failed = true;
			error = e;
			closeStreams();
			return;
		}

		connected = true;

		// inits and starts the receiver thread
		receiver = new StreamReader(this, input, inbox, framed, this);
		receiver.name = "receive_" + name;
		receiver.start();

		byte[] data;
		// the sender cycle
		while (connected && receiver.running) {
			// take data from outbox
			synchronized (outbox) {
				if (outbox.size() > 0) {
					data = (byte[]) outbox.firstElement();
					outbox.removeElementAt(0);
				} else {
					data = null;
					if (disconnectRequested) {
						connected = false;
					}
				}
			}
			// write or wait 300 milliseconds
			if (data == null) {
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					// discard
				}
			} else {
				try {
					// framed: a 2-byte big-endian length first, as StreamReader reads it
					if (framed) {
						output.write(new byte[] { (byte) (data.length >> 8), (byte) data.length });
					}
					output.write(data);
				} catch (Exception e) {
					failed = true;
					error = e;
					connected = false;
				}

				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					// discard
				}
			}
		}
		// receive ended, clean up

		connected = false;
		closeStreams();
	} // end of worker function

} // end of class
