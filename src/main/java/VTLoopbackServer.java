/*
 * Listens on a loopback-only port and gives each accepted connection its own
 * VTLoopbackServerThread. That handler carries the tunnel settings from startServer, plus
 * RemoteAddr, Remoteport and the applet entry from setApplet. startServer runs the accept loop on
 * a new thread. Set setApplet and the remote fields before connections arrive, because each
 * handler copies them when it is created.
 */
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

public class VTLoopbackServer implements Runnable {

	public volatile ServerSocket serverSocket = null;
	public int port;
	public String RemoteAddr;
	public int Remoteport;
	public String EasyAccessAddress;
	public String Session;
	public String domain_name;
	public int https_port;
	public int timeout;
	Thread myThread;
	VTJava applet;
	int dataPos;
	volatile boolean listening = true;

	public VTLoopbackServer() throws IOException {
		System.out.println("VTLoopbackServer");
		port = 0;
		RemoteAddr = "";
		Remoteport = 0;
		EasyAccessAddress = "";
		https_port = 443;
		Session = "";
		timeout = 0;
		domain_name = "EasyAccess";
		myThread = null;
	}

	public void startServer(String EasyAccessAddress, int https_port,
			String Session, int timeout, String domain_name) throws IOException {
		this.EasyAccessAddress = EasyAccessAddress;
		this.https_port = https_port;
		this.Session = Session;
		this.timeout = timeout;
		this.domain_name = domain_name;
		myThread = new Thread(this);
		myThread.start();
	}

	public void run() {
		try {
			// getByName(null) gives the loopback address, so only local clients can connect; with
			// port left at 0 the system picks a free port, and up to 50 pending connections are
			// queued.
			serverSocket = new ServerSocket(port, 50, InetAddress.getByName(null));
		} catch (IOException e) {
			System.err.println("Could not listen on port: " + port);
			return;
		}

		try {
			// The loop normally ends when accept throws, for example after serverSocket is closed
			// from another thread; that exception is swallowed as a normal stop.
			while (listening) {
				VTLoopbackServerThread w = new VTLoopbackServerThread(
						serverSocket.accept(), EasyAccessAddress, https_port,
						Session, timeout, RemoteAddr, Remoteport, domain_name);
				w.setApplet(applet, dataPos);
				w.start();
			}
			serverSocket.close();
		} catch (IOException e) {
			// no problem here, stop normally
		}
	}

	public void setApplet(VTJava applet, int pos) throws IOException {
		this.applet = applet;
		this.dataPos = pos;
	}

}
