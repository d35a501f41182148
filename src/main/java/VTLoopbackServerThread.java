/*
 * Relays one local connection through a tunnel. It opens an SSL socket with JTunnelClient, then
 * two reader threads copy bytes in each direction until one side ends. While it runs, the sockets
 * counter of the VTJava data entry at dataPos is one higher; disconnect lowers it again and closes
 * both sockets.
 */
import java.io.IOException;
import java.net.Socket;

public class VTLoopbackServerThread extends Thread {

	private java.net.Socket socket = null;
	protected java.io.InputStream sslClientInputStream;
	protected java.io.InputStream serverInputStream;
	protected JTunnelClient jtc;
	protected java.io.OutputStream sslClientOutputStream;
	protected java.io.OutputStream serverOutputStream;
	protected javax.net.ssl.SSLSocket sslClientSocket;
	public String RemoteAddr;
	public int Remoteport;
	public String EasyAccessAddress;
	public String Session;
	public String domain_name;
	public int https_port;
	public int timeout;
	VTJava applet;
	int dataPos;

	public VTLoopbackServerThread(Socket socket, String EasyAccessAddress, int https_port, String Session, int timeout, String RemoteAddr, int Remoteport, String domain_name) {
		super("VTLoopbackServerThread");
		this.socket = socket;
		this.EasyAccessAddress = EasyAccessAddress;
		this.https_port = https_port;
		this.Session = Session;
		this.RemoteAddr = RemoteAddr;
		this.Remoteport = Remoteport;
		this.timeout = timeout;
		this.domain_name = domain_name;
	}

	public void setApplet(VTJava applet, int pos) throws IOException {
		this.applet = applet;
		this.dataPos = pos;
	}

	public void run() {
		try {
			int currentSockets;
			// Counts this connection in the shared entry at dataPos; disconnect in the finally
			// block undoes it. Counters are changed under the vtData lock.
			synchronized (applet.vtData) {
				currentSockets = ((VTData) applet.vtData.elementAt(dataPos)).sockets;
				currentSockets++;
				((VTData) applet.vtData.elementAt(dataPos)).sockets = new Integer(currentSockets);
			}

			serverOutputStream = socket.getOutputStream();
			serverInputStream = socket.getInputStream();
			// createTunnel must run before jtc.socket is read, because the SSL socket is taken
			// from the client only afterwards.
			jtc = new JTunnelClient(EasyAccessAddress, https_port, Session, RemoteAddr, Remoteport, "virtualtransport", domain_name);
			jtc.createTunnel();
			sslClientSocket = jtc.socket;
			sslClientOutputStream = sslClientSocket.getOutputStream();
			sslClientInputStream = sslClientSocket.getInputStream();
			// toNet copies local bytes into the tunnel and fromNet copies tunnel bytes back to the
			// local client; both are pointed at the same data entry.
			ServerReadThread toNet = new ServerReadThread(serverInputStream,
					sslClientOutputStream);
			SSLClientReadThread fromNet = new SSLClientReadThread(
					sslClientInputStream, serverOutputStream);
			toNet.setApplet(applet, dataPos);
			fromNet.setApplet(applet, dataPos);
			toNet.start();
			fromNet.start();

			try {
				// Polls every 100 ms. As soon as either direction stops, the other thread is
				// interrupted and the loop exits to disconnect; for example, if the local client
				// closes, toNet ends and fromNet is interrupted.
				while (true) {
					if (!toNet.isAlive()) {
						fromNet.interrupt();
						break;
					}
					if (!fromNet.isAlive()) {
						toNet.interrupt();
						break;
					}
					sleep(100);
				}
			} catch (InterruptedException ex) {
				// no problem here, stop normally
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				disconnect();
			} catch (IOException e) {
				System.err.println("disconnect failed: "+e.getMessage());
			}
		}
	}

	/**
	 * Each call lowers the counter by one, so it must pair with the single increment in run; the
	 * null checks only keep a repeated call from closing the sockets twice.
	 */
	public void disconnect() throws IOException {
		int currentSockets;
		synchronized (applet.vtData) {
			currentSockets = ((VTData) applet.vtData.elementAt(dataPos)).sockets;
			currentSockets--;
			((VTData) applet.vtData.elementAt(dataPos)).sockets = new Integer(currentSockets);
		}
		// Closing the sockets also ends a read still blocked in a relay thread, which an interrupt
		// alone does not do for socket streams.
		if (sslClientSocket != null) {
			sslClientSocket.close();
			sslClientSocket = null;
			sslClientInputStream = null;
			sslClientOutputStream = null;
		}
		if (socket != null) {
			socket.close();
			socket = null;
			serverInputStream = null;
			serverOutputStream = null;
		}
	}
}
