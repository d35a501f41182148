// Stand-in for the SSL VPN gateway that JTunnelClient talks to; it is not the real gateway.
// Run from the project root: java stubs/GatewayStandIn.java <port> <session>
// Its key, for localhost, is in stubs/gateway.p12 (password changeit).
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GatewayStandIn {
	public static void main(String[] args) throws Exception {
		char[] password = "changeit".toCharArray();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(KeyStore.getInstance(new File("stubs/gateway.p12"), password), password);
		SSLContext sc = SSLContext.getInstance("TLS");
		sc.init(kmf.getKeyManagers(), null, null);
		ServerSocket server = sc.getServerSocketFactory().createServerSocket(Integer.parseInt(args[0]));
		System.out.println("Gateway stand-in listening on port " + server.getLocalPort());
		while (true) {
			Socket client = server.accept();
			new Thread(() -> serve(client, args[1])).start();
		}
	}

	// Reads the CONNECT request and its header lines up to the blank line, then joins the client
	// to host:port when Proxy-Authorization holds the session. No status line is written back.
	static void serve(Socket client, String session) {
		try (client) {
			InputStream in = client.getInputStream();
			String request = readLine(in), line, auth = null;
			while (!(line = readLine(in)).isEmpty()) {
				if (line.startsWith("Proxy-Authorization: ")) {
					auth = line.substring("Proxy-Authorization: ".length());
				}
			}
			boolean accepted = session.equals(auth);
			System.out.println(request + (accepted ? " (session accepted)" : " (session refused)"));
			if (!accepted) {
				return;
			}
			String target = request.split(" ")[1];
			int colon = target.lastIndexOf(':');
			Socket dest = new Socket(target.substring(0, colon), Integer.parseInt(target.substring(colon + 1)));
			new Thread(() -> copy(dest, client)).start();
			copy(client, dest);
		} catch (Exception e) {
			System.out.println("Connection failed: " + e);
		}
	}

	static String readLine(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		for (int c; (c = in.read()) != '\n'; ) {
			if (c < 0) {
				throw new IOException("Connection closed in the request");
			}
			if (c != '\r') {
				line.append((char) c);
			}
		}
		return line.toString();
	}

	// Copies until either side closes, then closes both, which ends the other direction too.
	static void copy(Socket from, Socket to) {
		try {
			from.getInputStream().transferTo(to.getOutputStream());
		} catch (IOException e) {
		}
		try {
			from.close();
			to.close();
		} catch (IOException e) {
		}
	}
}
