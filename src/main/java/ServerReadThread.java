/*
 * Copies its input stream to its output stream in chunks of up to 1024 bytes, flushing each one
 * and adding its length to bytesIn of row dataPos. End of stream or an IOException ends the thread
 * quietly.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class ServerReadThread extends Thread {
    public ServerReadThread(InputStream in, OutputStream out)
    {
        super("ServerReadThread");
	serverInputStream = in;
	sslClientOutputStream = out;
    }

    protected InputStream serverInputStream;
    protected OutputStream sslClientOutputStream;

    VTJava applet;
    int dataPos;

    /**
     * Must run before start; run uses applet and dataPos on every chunk.
     */
    public void setApplet(VTJava appletPtr, int pos) throws IOException
    {
        applet = appletPtr;
        dataPos = pos;
    } 
    
    public void run() 
    {
        try {
		byte[] data = new byte[1024];
		int bytedata = 0;
		for (;;) {
			bytedata = serverInputStream.read(data, 0, 1024);
			if (bytedata < 0) {
				System.out.println("exiting Server Read thread ");
				break;
			}
			sslClientOutputStream.write(data, 0, bytedata);
			sslClientOutputStream.flush();
			// Under the vtData lock, the counter's read, add and replace cannot interleave with
			// UpdateStats or other threads; 500 plus a 1024-byte read gives 1524.
			synchronized (applet.vtData) {
				long tmp = ((VTData) applet.vtData.elementAt(dataPos)).bytesIn;
				tmp += bytedata;
				((VTData) applet.vtData.elementAt(dataPos)).bytesIn = new Long(tmp);
			}
		}
	} catch(IOException ex) {
        }
    }
}
