/*
 * Opens a TLS connection to the tunnel server and then asks that server, over TLS, to open a
 * tunnel to a destination host and port. The server is reached directly, through an HTTP proxy by
 * a CONNECT request, or through a SOCKS proxy, as chosen by the https.proxy* system properties.
 * For an HTTP proxy, createTunnel calls doTunnelHandshake. On a 407 reply, that method can show
 * the modal ProxyAuthDlg and write the encoded credentials to the https.proxyauthdet property,
 * which the next attempt reads. The connected SSLSocket is left in the socket field for the
 * caller. proxyHost, proxyPort and proxyUserName are instance state shared by both methods, so one
 * client object keeps its gathered credentials across attempts.
 */
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketAddress;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Properties;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

class JTunnelClient {
	/**
	 * Only stores the arguments; nothing connects until createTunnel is called. https_port
	 * replaces the 443 field default.
	 */
	JTunnelClient(String tunnelserver, int https_port, String session,
			String destinationhost, int dport, String service,
			String domain_name) {
		tunnelServer = tunnelserver;
		destinationHost = destinationhost;
		destinationPort = dport;
		this.session = session;
		this.service = service;
		httpsPort = https_port;
		this.domain_name = domain_name;
	}

	// Connects to the tunnel server directly, through an HTTP proxy (CONNECT)
	// or through a SOCKS proxy, depending on the system properties
	// https.proxyType, https.proxyHost, https.proxyPort and https.proxyauthdet,
	// then sends the CONNECT request for the destination over SSL.
	// The HTTP proxy handshake is retried up to MAX_RETRY_ATTEMPTS times
	// while proxy authentication is required. Any failure closes what was
	// opened and throws.
	//
	void createTunnel() throws IOException {
		Socket s = null;
		try {
			try {
				// Under a security manager getProperty can throw SecurityException; it is
				// swallowed and proxyType keeps its previous value, which is null on a fresh
				// object and means a direct connection.
				proxyType = System.getProperty("https.proxyType");
			} catch (Exception e) {
			}
			// The strings compared here are the names of java.net.Proxy.Type values, the form that
			// GetProxySettings in VTJava writes into https.proxyType.
			if ((proxyType == null) || "DIRECT".equals(proxyType)) {
				System.out.println("Direct connection");
			} else {
				proxyHost = System.getProperty("https.proxyHost");
				System.out.println("Proxy Host :" + proxyHost);
				String proxyportstr = System.getProperty("https.proxyPort");
				System.out.println("Proxy Host port:" + proxyportstr);
				// A missing or non-numeric https.proxyPort throws here. The outer catch passes
				// it on, so no SSL socket is built.
				proxyPort = Integer.parseInt(proxyportstr);
				if ("HTTP".equals(proxyType)) {
					int retry = 0;
					int result;
					do {
						// Reread on every pass because a 407 reply may have made doTunnelHandshake
						// store newly typed credentials in this property; null sends the CONNECT
						// with no Proxy-Authorization header.
						encodedAuthDetails = System.getProperty("https.proxyauthdet");
						// A new proxy connection is opened each pass, since the previous one was
						// closed after its 407.
						s = new Socket(proxyHost, proxyPort);
						result = doTunnelHandshake(s, tunnelServer, httpsPort);
						// 0 means the proxy answered 200 connection established and s now carries
						// a raw stream to the tunnel server; other proxy failures throw from
						// doTunnelHandshake rather than return.
						if ((result == 0) || (result == -1)) {
							break;
						}
						s.close();
						retry++;
					} while (retry < MAX_RETRY_ATTEMPTS);
					// result is still -2 after MAX_RETRY_ATTEMPTS consecutive 407 replies, for
					// example when the user cancels the dialog every time or the stored
					// credentials keep being refused.
					if (result == -2) {
						throw new IOException("Proxy authentication failed");
					}
				} else if ("SOCKS".equals(proxyType)) {
					InetSocketAddress proxyInetAddr = new InetSocketAddress(
							proxyHost, proxyPort);
					proxy = new Proxy(Proxy.Type.SOCKS, proxyInetAddr);
					s = new Socket(proxy);
					SocketAddress serveraddr = new InetSocketAddress(tunnelServer,
							httpsPort);
					// With a SOCKS Proxy the JDK socket runs the proxy negotiation itself inside
					// connect, so no handshake code is needed here.
					s.connect(serveraddr);
				}
			}
			SSLContext sc = SSLContext.getInstance("SSL");
			// The empty KeyManager array means no client certificate is offered; null trust
			// managers make the context use the platform default trust store.
			sc.init(new KeyManager[0], null, new SecureRandom());
			// proxyHost is set on both proxy paths, so TLS is layered over the already connected
			// s, with tunnelServer, not the proxy, used as the peer name.
			if (proxyHost != null) {   // Proxy
				socket = (SSLSocket) sc.getSocketFactory().createSocket(s,
						tunnelServer, httpsPort, true);
			} else {                  // Direct
				socket = (SSLSocket) sc.getSocketFactory().createSocket(
						tunnelServer, httpsPort);
			}

			String supportCiphers[];
			String supportProtocols[];
			int i;

			SSLParameters sslParams = socket.getSSLParameters();
			// Makes the handshake check the server certificate against tunnelServer as HTTPS does;
			// a mismatch fails startHandshake and lands in the catch below.
			sslParams.setEndpointIdentificationAlgorithm("HTTPS");
			socket.setSSLParameters(sslParams);

			supportCiphers = socket.getSupportedCipherSuites();
			System.out.println("supported Cipher suites");
			for (i=0; i < supportCiphers.length; i++) {
				System.out.println(supportCiphers[i]);
			}
			System.out.println("supported Protocols");
			supportProtocols = socket.getSupportedProtocols();
			for (i=0; i < supportProtocols.length; i++) {
				System.out.println(supportProtocols[i]);
			}

			System.out.println("Registering a handshake listener...");
			socket.addHandshakeCompletedListener(new MyHandshakeListener());
			// Forcing the handshake here makes certificate errors surface inside this try block
			// rather than on the first write.
			socket.startHandshake();			
			
			BufferedWriter out = new BufferedWriter(new OutputStreamWriter(
					socket.getOutputStream()));
			// handshake to set up tunnel to server
			String httpshandshake;
			System.out.println("Doing tunnel handshake..");
			// This second CONNECT goes to the tunnel server itself over TLS, carrying session as
			// Proxy-Authorization plus the service and domain headers. For destination db.internal
			// port 5432 the first line reads CONNECT db.internal:5432 HTTP/1.0.
			httpshandshake = "CONNECT " + destinationHost + ":"
					+ destinationPort + " HTTP/1.0\n" + "User-Agent: "
					+ "AccessPoint";
			httpshandshake += "\nContent-Length: 0";
			httpshandshake += "\nPragma: no-cache";
			httpshandshake += "\nProxy-Authorization: " + session;
			httpshandshake += "\nclient: " + service;
			httpshandshake += "\nDomain: " + domain_name;
			httpshandshake += "\r\n\r\n";
			// No reply is read here; whatever the server answers stays on the socket's input
			// stream for the caller.
			out.write(httpshandshake);
			out.flush();

			System.out.println("\nTunnel Handshake is done...");
        }
		catch (Exception ex) {
			// Every failure, including ones already thrown as IOException, is rethrown wrapped in
			// a new IOException after the sockets are closed.
			ex.printStackTrace();
			// Closing socket also closes s when it is layered over it.
			if (socket != null) {
				socket.close();
			}
			if (s != null) {
				s.close();
			}
			throw new IOException(ex);
		}
	}

	/*
	 * Send the CONNECT request to the proxy and read back the response.
	 * The response is read up to the first blank line; only the first line
	 * (the HTTP status line) is kept.
	 */
	private int doTunnelHandshake(Socket tunnel, String host, int port)
			throws IOException {
		OutputStream out = tunnel.getOutputStream();
		String msg;
		// encodedAuthDetails is the Base64 user:password pair that createTunnel read from
		// https.proxyauthdet just before this call.
		if(encodedAuthDetails==null) {
			msg ="CONNECT " + host + ":" + port + " HTTP/1.0" + "\r\n\r\n";
		}
		else {
			msg = "CONNECT " + host + ":" + port + " HTTP/1.0"
					+ "\r\nProxy-Authorization: Basic " + encodedAuthDetails
					+ "\r\n\r\n";
		}
		byte b[];
		try {
			// If this charset name is not supported, the bytes come from the platform default
			// charset instead.
			b = msg.getBytes("ASCII7");
		} catch (UnsupportedEncodingException ignored) {
			b = msg.getBytes();
		}
		out.write(b);
		out.flush();
		// Only the first 200 bytes of the status line are kept; bytes beyond that are read and
		// dropped.
		byte reply[] = new byte[200];
		int replyLen = 0;
		int newlinesSeen = 0;
		boolean headerDone = false; /* Done on first newline */

		InputStream in = tunnel.getInputStream();
		// Reads one byte at a time until two line feeds arrive with only carriage returns between
		// them, the blank line that ends the proxy headers, so no byte after the headers is
		// consumed. In HTTP/1.1 200 Connection established CRLF X: y CRLF CRLF, the X line resets
		// the count and the final CRLF pair ends the loop.
		while (newlinesSeen < 2) {
			int i = in.read();
			if (i < 0) {
				throw new IOException("Unexpected EOF from proxy");
			}
			if (i == '\n') {
				// From the first line feed on, headerDone stays true, so later header lines are
				// read but not stored.
				headerDone = true;
				++newlinesSeen;
			} else if (i != '\r') {
				newlinesSeen = 0;
				if (!headerDone && replyLen < reply.length) {
					reply[replyLen++] = (byte) i;
				}
			}
		}
		String replyStr;
		try {
			replyStr = new String(reply, 0, replyLen, "ASCII7");
		} catch (UnsupportedEncodingException ignored) {
			replyStr = new String(reply, 0, replyLen);
		}

		// Some proxies return http/1.1, some http/1.0
		if (replyStr.toLowerCase().indexOf("407 ") != -1) {// authentication
			// is required
			if (proxyUserName == null) {
				// show the dialog
				ProxyAuthDlg Dlg;
				// The dialog has no owner frame; being modal, show blocks this thread until OK or
				// Cancel hides it.
				Dlg = new ProxyAuthDlg(null);
				Dlg.setModal(true);
				Dlg.show();

				// Cancel leaves userName null, so nothing is stored and the next 407 shows the
				// dialog again.
				if (Dlg.userName != null) {
					proxyUserName = new String(Dlg.userName);
					proxyPassword = new String(Dlg.password);
					String pa = new String(proxyUserName + ":" + proxyPassword);

					// base64 encode the pair
					Base64.Encoder base = Base64.getEncoder();
					// Encodes the pair as Basic authentication expects: user u with password p
					// gives u:p, which encodes to dTpw. getBytes uses the platform default
					// charset.
					String encodedpair = new String(base.encode(pa.getBytes()));

					// store it in the system properties
					Properties p = System.getProperties();
					// The property is how the credentials reach the next attempt. Being JVM-wide,
					// it is also read by every other JTunnelClient in createTunnel.
					p.put("https.proxyauthdet", encodedpair);
					System.out
							.println("setting proxyauthdet enviornment variable");
				}
				System.out.println("Proxy authentication requries");
			}
			// -2 is returned for every 407, whether or not new credentials were gathered; once
			// proxyUserName is set, later 407s skip the dialog and the retry resends the stored
			// property.
			return -2; // ask for authentication
		} else if (replyStr.toLowerCase().indexOf("200 connection established") == -1) {
			// Any other status line lacking 200 connection established, matched
			// case-insensitively, is a hard failure and is not retried.
			throw new IOException("Unable to tunnel through " + proxyHost + ":"
					+ proxyPort + ".  Proxy returns \"" + replyStr + "\"");
		}
		System.out.println("Proxy Connection established");
		return 0;// success
	}

	// proxy authentication dialog class
	class ProxyAuthDlg extends JDialog {
		static final long serialVersionUID = 0;
		public String userName;
		public String password;

		/**
		 * Field initialisers have already run by this point, since Java runs them right after the
		 * super call, so all components exist. The null layout places each one at fixed pixel
		 * bounds.
		 */
		public ProxyAuthDlg(Frame parent) {
			super(parent, true);
			setTitle("Proxy Authentication");
			getContentPane().setLayout(null);
			setSize(403, 129);
			setVisible(false);
			JLabel1.setText("User ID:");
			getContentPane().add(JLabel1);
			JLabel1.setBounds(12, 12, 48, 24);
			JLabel2.setText("Password:");
			getContentPane().add(JLabel2);
			JLabel2.setBounds(12, 48, 72, 24);
			getContentPane().add(_uid);
			_uid.setBounds(74, 12, 324, 24);
			_ok.setText("OK");
			getContentPane().add(_ok);
			_ok.setBounds(60, 84, 84, 24);
			getContentPane().add(_pwd);
			_pwd.setBounds(74, 48, 324, 24);
			_cancel.setText("Cancel");
			getContentPane().add(_cancel);
			_cancel.setBounds(264, 84, 84, 24);

			SymAction lSymAction = new SymAction();
			_ok.addActionListener(lSymAction);
			_cancel.addActionListener(lSymAction);
		}

		/**
		 * Every showing puts the dialog at 50,50 in screen coordinates, since it has no owner to
		 * be placed relative to.
		 */
		public void setVisible(boolean b) {
			if (b)
			{
				setLocation(50, 50);
			}
			super.setVisible(b);
		}

		/**
		 * Takes the size before the native peer exists, then grows the window by its insets so the
		 * 403 by 129 area fits inside the border. frameSizeAdjusted stops further growth if
		 * addNotify runs again.
		 */
		public void addNotify() {
			// Record the size of the window prior to calling parents addNotify.
			Dimension d = getSize();

			super.addNotify();

			if (frameSizeAdjusted)
				return;
			frameSizeAdjusted = true;

			// Adjust size of frame according to the insets
			Insets insets = getInsets();
			setSize(insets.left + insets.right + d.width, insets.top
					+ insets.bottom + d.height);
		}

		boolean frameSizeAdjusted = false;
		JLabel JLabel1 = new javax.swing.JLabel();
		JLabel JLabel2 = new javax.swing.JLabel();
		JTextField _uid = new javax.swing.JTextField();
		JButton _ok = new javax.swing.JButton();
		JPasswordField _pwd = new javax.swing.JPasswordField();
		JButton _cancel = new javax.swing.JButton();

		/**
		 * One listener serves both buttons and tells them apart by event source.
		 */
		class SymAction implements java.awt.event.ActionListener {
			public void actionPerformed(java.awt.event.ActionEvent event) {
				Object object = event.getSource();
				if (object == _ok)
					Ok_actionPerformed(event);
				else if (object == _cancel)
					Cancel_actionPerformed(event);
			}
		}

		/**
		 * Keeps the typed text and hides the dialog, which returns control from the modal show in
		 * doTunnelHandshake.
		 */
		void Ok_actionPerformed(java.awt.event.ActionEvent event) {
			userName = _uid.getText();
			password = _pwd.getText();

			// disable it
			setVisible(false); // to close the window
		}

		/**
		 * Leaves userName null for the caller and empties both boxes in case the dialog is shown
		 * again.
		 */
		void Cancel_actionPerformed(java.awt.event.ActionEvent event) {
			userName = null;
			password = null;
			_uid.setText("");
			_pwd.setText("");

			// disable it
			setVisible(false); // to close the window
		}
	}

	String tunnelServer;
	/**
	 * Only a default; the constructor always overwrites it.
	 */
	int httpsPort = 443;
	/**
	 * Holds the connected TLS socket after createTunnel succeeds; after a failure it is null or
	 * closed.
	 */
	SSLSocket socket;
	String destinationHost;
	String session;
	int destinationPort;
	String service;
	/**
	 * Set only on the proxy path; createTunnel treats null as a direct connection.
	 */
	String proxyHost;
	int proxyPort;
	String proxyType;
	/**
	 * Non-null once the dialog has been filled in; from then on 407 replies no longer open it.
	 */
	String proxyUserName;
	String proxyPassword;
	String encodedAuthDetails;
	String domain_name;
	/**
	 * Caps HTTP proxy attempts per createTunnel call; being static and not final, a change affects
	 * every instance.
	 */
	static int MAX_RETRY_ATTEMPTS = 10;
	Proxy proxy;
}
