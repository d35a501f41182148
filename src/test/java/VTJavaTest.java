/*
 * Starts a TLS gateway process and a loopback echo server once for the class, then builds a VTJava
 * applet for each test through an AppletStub backed by a parameter map. Each test checks that
 * bytes written to the applet's local port come back after passing through the gateway. The
 * gateway port, echo port and gateway output are static and set up before any test runs. After
 * each test, the hook restores the default ProxySelector and clears the https proxy properties, so
 * one test's proxy settings cannot reach the next.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drives VTJava as its host does, through the gateway stand-in (stubs/GatewayStandIn.java) to a
 * plain echo server, directly or through tinyproxy and microsocks.
 */
public class VTJavaTest {
	static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
	static final ProxySelector DEFAULT_SELECTOR = ProxySelector.getDefault();
	static Process gateway;
	static int gatewayPort;
	static int echoPort;
	/**
	 * The reader thread appends gateway lines while test threads scan them in waitFor, so a
	 * copy-on-write list is used.
	 */
	static List<String> gatewayOutput = new CopyOnWriteArrayList<>();

	@BeforeClass
	public static void startGatewayAndEchoServer() throws Exception {
		gatewayPort = freePort();
		// Launches the gateway source file with this JDK's launcher. Stderr is merged into stdout
		// so the single reader thread drains both streams.
		gateway = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/GatewayStandIn.java",
				"" + gatewayPort, "test-session").redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(gateway.getInputStream()));
		new Thread(() -> out.lines().forEach(gatewayOutput::add)).start();
		ServerSocket echo = new ServerSocket(0, 50, LOOPBACK);
		echoPort = echo.getLocalPort();
		new Thread(() -> {
			try {
				while (true) {
					Socket s = echo.accept();
					// One thread per connection echoes input until the client shuts its side, then
					// try-with-resources closes the socket.
					new Thread(() -> {
						try (s) {
							s.getInputStream().transferTo(s.getOutputStream());
						} catch (IOException e) {
						}
					}).start();
				}
			} catch (IOException e) {
			}
		}).start();
		// Blocks until the gateway process accepts connections, so no test starts before it is
		// listening.
		connect(gatewayPort).close();
	}

	@AfterClass
	public static void stopGateway() {
		gateway.destroy();
	}

	@After
	public void restoreProxySettings() {
		ProxySelector.setDefault(DEFAULT_SELECTOR);
		for (String name : new String[] { "https.proxyType", "https.proxyHost", "https.proxyPort", "https.proxyauthdet" }) {
			System.clearProperty(name);
		}
	}

	@Test
	public void initMakesOneRowPerEntryWithLocalPort() throws Exception {
		int localPort = freePort();
		// A non-numeric timeout keeps its default; an entry without a local port is skipped.
		VTJava applet = startApplet(localPort, "timeout", "soon", "lsp_count", "3", "lsplist2", "localhost 22");
		assertEquals("ExampleCorp VirtualTransport", applet.label.getText());
		// Only lsplist0 names a nonzero local port, so exactly one row is expected; column 2 holds
		// its remote port.
		assertEquals(1, applet.newContentPane.table.getRowCount());
		assertEquals(echoPort, applet.newContentPane.table.getValueAt(0, 2));
		connect(localPort).close();
		applet.stop();
	}

	@Test
	public void tunnelsDirectlyAndCountsBytes() throws Exception {
		int localPort = freePort();
		VTJava applet = startApplet(localPort);
		List<Boolean> onEventThread = new CopyOnWriteArrayList<>();
		// Records, for each table update, whether it ran on the Swing event thread.
		applet.newContentPane.table.getModel().addTableModelListener(e -> onEventThread.add(SwingUtilities.isEventDispatchThread()));
		try (Socket client = connect(localPort)) {
			assertEchoes(client, "hello\n");
			assertEchoes(client, "world\n");
		}
		// The gateway logs the request line with "session accepted" only when Proxy-Authorization
		// equals the session.
		waitFor(() -> gatewayOutput.contains("CONNECT localhost:" + echoPort + " HTTP/1.0 (session accepted)"));
		// "hello\n" plus "world\n" is 6 + 6 = 12 bytes each way. Column 5 must be 0 again once the
		// client has closed.
		waitFor(() -> Long.valueOf(12).equals(applet.newContentPane.table.getValueAt(0, 3))
				&& Long.valueOf(12).equals(applet.newContentPane.table.getValueAt(0, 4))
				&& Integer.valueOf(0).equals(applet.newContentPane.table.getValueAt(0, 5)));
		// An empty list gives an empty set and fails, so at least one update is required and every
		// update must be on the event thread.
		assertEquals(Set.of(true), new HashSet<>(onEventThread));
		applet.stop();
	}

	@Test
	public void stopClosesTheLocalPort() throws Exception {
		int localPort = freePort();
		// java.util.Timer threads are named "Timer-" followed by a number by default.
		long timers = timerThreads();
		// The first entry's port is taken, so it never binds; stop must still close the second.
		try (ServerSocket taken = new ServerSocket(0, 50, LOOPBACK)) {
			VTJava applet = startApplet(taken.getLocalPort(), "lsplist1", "localhost " + echoPort + " " + localPort);
			connect(localPort).close();
			applet.stop();
		}
		// stop also ends the Timer thread that start began.
		waitFor(() -> timerThreads() <= timers);
		// A connection that races the close may still get through; the port must refuse soon after.
		waitFor(() -> {
			try (Socket late = new Socket(LOOPBACK, localPort)) {
				return false;
			} catch (ConnectException e) {
				return true;
			}
		});
	}

	@Test
	public void httpProxyAsksForCredentialsThenTunnels() throws Exception {
		int proxyPort = freePort();
		// BasicAuth makes tinyproxy demand credentials, which brings up the applet's proxy login
		// dialog.
		Process tinyproxy = tinyproxy(proxyPort, "BasicAuth user password");
		try {
			int localPort = freePort();
			VTJava applet = startApplet(localPort, new Proxy(Proxy.Type.HTTP, new InetSocketAddress("localhost", proxyPort)));
			try (Socket client = connect(localPort)) {
				// A one-element array lets the polling lambda hand the dialog back out.
				JTunnelClient.ProxyAuthDlg[] dialog = new JTunnelClient.ProxyAuthDlg[1];
				waitFor(() -> {
					for (Window w : Window.getWindows()) {
						if (w instanceof JTunnelClient.ProxyAuthDlg && w.isShowing()) {
							dialog[0] = (JTunnelClient.ProxyAuthDlg) w;
						}
					}
					return dialog[0] != null;
				});
				// The dialog's Swing fields are changed on the event thread, and invokeAndWait
				// returns only after OK is clicked.
				SwingUtilities.invokeAndWait(() -> {
					dialog[0]._uid.setText("user");
					dialog[0]._pwd.setText("password");
					dialog[0]._ok.doClick();
				});
				assertEchoes(client, "hello\n");
			}
			applet.stop();
		} finally {
			tinyproxy.destroy();
		}
	}

	@Test
	public void socksProxyTunnels() throws Exception {
		int proxyPort = freePort();
		Process microsocks = start("microsocks", "-i", "127.0.0.1", "-p", "" + proxyPort);
		try {
			// Waits until microsocks listens; the tinyproxy helper does this wait itself.
			connect(proxyPort).close();
			int localPort = freePort();
			VTJava applet = startApplet(localPort, new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("localhost", proxyPort)));
			try (Socket client = connect(localPort)) {
				assertEchoes(client, "hello\n");
			}
			applet.stop();
		} finally {
			microsocks.destroy();
		}
	}

	@Test
	public void refusedProxyConnectClosesTheLocalConnection() throws Exception {
		int proxyPort = freePort();
		// ConnectPort 443 makes tinyproxy refuse CONNECT to any other port, and the gateway port
		// comes from freePort.
		Process tinyproxy = tinyproxy(proxyPort, "ConnectPort 443");
		try {
			int localPort = freePort();
			VTJava applet = startApplet(localPort, new Proxy(Proxy.Type.HTTP, new InetSocketAddress("localhost", proxyPort)));
			try (Socket client = connect(localPort)) {
				client.setSoTimeout(10000);
				// A read of -1 shows the applet closed the local socket. The 10 s timeout turns a
				// hang into a failure.
				assertEquals(-1, client.getInputStream().read());
			}
			// The same selector is still installed, so a direct tunnel through the refusing proxy
			// must also fail.
			JTunnelClient tunnel = new JTunnelClient("localhost", gatewayPort, "test-session", "localhost", echoPort, "virtualtransport", "EasyAccess");
			assertThrows(IOException.class, tunnel::createTunnel);
			assertEquals(0, applet.newContentPane.table.getValueAt(0, 5));
			applet.stop();
		} finally {
			tinyproxy.destroy();
		}
	}

	static VTJava startApplet(int localPort, Proxy proxy) {
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI uri) {
				// Only https URIs go through the given proxy; every other scheme connects
				// directly.
				return List.of("https".equals(uri.getScheme()) ? proxy : Proxy.NO_PROXY);
			}

			public void connectFailed(URI uri, SocketAddress sa, IOException e) {
			}
		});
		return startApplet(localPort);
	}

	// extra holds name, value pairs that are added to or replace the defaults.
	static VTJava startApplet(int localPort, String... extra) {
		// Map.of is immutable, so it is copied into a HashMap that extra can override.
		Map<String, String> params = new HashMap<>(Map.of("host", "localhost", "https_port", "" + gatewayPort,
				"session", "test-session", "lsp_count", "2",
				"lsplist0", "localhost " + echoPort + " " + localPort, "lsplist1", "localhost 22 0"));
		for (int i = 0; i < extra.length; i += 2) {
			// extra must have even length; an odd count throws ArrayIndexOutOfBoundsException.
			params.put(extra[i], extra[i + 1]);
		}
		VTJava applet = new VTJava();
		applet.setStub(new AppletStub() {
			public boolean isActive() {
				return true;
			}

			public URL getDocumentBase() {
				return null;
			}

			public URL getCodeBase() {
				return null;
			}

			public String getParameter(String name) {
				// Returns null for any parameter not in the map.
				return params.get(name);
			}

			public AppletContext getAppletContext() {
				return null;
			}

			public void appletResize(int width, int height) {
			}
		});
		// init and then start, in the same order a host calls them.
		applet.init();
		applet.start();
		return applet;
	}

	static Process tinyproxy(int port, String rule) throws Exception {
		File conf = File.createTempFile("tinyproxy", ".conf");
		conf.deleteOnExit();
		Files.writeString(conf.toPath(), "Port " + port + "\nListen 127.0.0.1\nTimeout 60\n" + rule + "\n");
		// -d keeps tinyproxy in the foreground, so this Process owns it and destroy stops it.
		Process tinyproxy = start("tinyproxy", "-d", "-c", conf.getPath());
		connect(port).close();
		return tinyproxy;
	}

	static Process start(String... command) throws IOException {
		return new ProcessBuilder(command).inheritIO().start();
	}

	static void assertEchoes(Socket client, String message) throws IOException {
		client.getOutputStream().write(message.getBytes());
		// readNBytes waits for the whole echo or end of stream. The length matches the byte count
		// only for single-byte characters, as in the test messages.
		assertArrayEquals(message.getBytes(), client.getInputStream().readNBytes(message.length()));
	}

	static long timerThreads() {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
	}

	static int freePort() {
		// The socket is closed before returning, so the port is free but not reserved until the
		// caller binds it.
		try (ServerSocket s = new ServerSocket(0, 50, LOOPBACK)) {
			return s.getLocalPort();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	// Retries while the server is still starting.
	static Socket connect(int port) throws Exception {
		// Up to 101 attempts 100 ms apart, about 10 seconds, before the last ConnectException is
		// rethrown.
		for (int i = 0;; i++) {
			try {
				return new Socket(LOOPBACK, port);
			} catch (ConnectException e) {
				if (i == 100) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	static void waitFor(Condition condition) throws Exception {
		// The condition is checked up to 151 times with 100 ms sleeps between checks, so the wait
		// gives up after about 15 seconds.
		for (int i = 0; !condition.holds(); i++) {
			assertTrue("timed out", i < 150);
			Thread.sleep(100);
		}
	}
}
