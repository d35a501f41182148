/*
 * Copies one stream to another on its own thread, in chunks of up to 1024 bytes, flushing each
 * chunk and adding its length to bytesOut of row dataPos. End of stream or any IOException ends
 * the thread without reporting it.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class SSLClientReadThread extends Thread {
	public SSLClientReadThread(InputStream in, OutputStream out) {
		super("SSLClientReadThread");
		sslClientInputStream = in;
		serverOutputStream = out;
	}

	protected InputStream sslClientInputStream;
	protected OutputStream serverOutputStream;
	VTJava applet;
	int dataPos;

	/**
	 * Must be called before start, since run dereferences applet after the first write.
	 */
	public void setApplet(VTJava appletPtr, int pos) throws IOException {
		applet = appletPtr;
		dataPos = pos;
	}

	public void run() {
		try {
			byte[] data = new byte[1024];
			int bytedata = 0;
			for (;;) {
				bytedata = sslClientInputStream.read(data, 0, 1024);
				if (bytedata < 0) {
					System.out.println("exiting SSL Client thread ");
					break;
				}

				serverOutputStream.write(data, 0, bytedata);
				serverOutputStream.flush();
				// The lock makes the read, add and replace of the boxed Long atomic against
				// UpdateStats; 1000 counted bytes plus a 24-byte read give 1024.
				synchronized (applet.vtData) {
					long tmp = ((VTData) applet.vtData.elementAt(dataPos)).bytesOut;
					tmp += bytedata;
					((VTData) applet.vtData.elementAt(dataPos)).bytesOut = new Long(tmp);
				}
			}
		} catch (IOException ex) {
		}
	}
}
