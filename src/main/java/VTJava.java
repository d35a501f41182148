/*
 * Applet that starts one local loopback server per configured tunnel entry and shows their traffic
 * in a table. init reads the page parameters and builds the index-aligned server and vtData
 * Vectors, where entry i of each describes the same tunnel. It then starts every server and copies
 * the system proxy settings into the https.proxy* properties that JTunnelClient reads. start lays
 * out a title label above a TableVT over vtData and schedules UpdateStats; stop cancels that timer
 * and closes the servers, and destroy closes them again. vtData also serves as the lock for every
 * counter update.
 */
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.io.IOException;
import java.net.URI;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.Vector;

import javax.swing.JApplet;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class VTJava extends JApplet {
	static final long serialVersionUID = 0;
	Vector server;
	Vector vtData;
	String host;
	String session;
	String domain_name;
	String company_name;
	String product_name;
	String display_name;
	/**
	 * Stays 0 unless the timeout parameter parses; it is passed unchanged to every server.
	 */
	int timeout = 0;
	int https_port = 443;
	/**
	 * How many lsplistN parameters to scan, taken from lsp_count.
	 */
	int lsp_count = 0;
	/**
	 * Number of entries actually created; it bounds every loop over server and vtData.
	 */
	int serverListCount = 0;
	Container mainPanel;
	public TableVT newContentPane;
	JLabel label;
	Timer timer;

	public void init() {
		try {            
            server = new Vector();
            vtData = new Vector();           
            host = getParameter("host");  
            // A missing or blank host parameter falls back to the host of the page that loaded the
            // applet.
            if(null == host || 0 == host.trim().length()) {
                host = getDocumentBase().getHost();
			}
			System.out.println("SSL VPN Server Address: " + host);
			
            session = getParameter("session");
            // Only whether a session was given is printed, never its value.
            System.out.println("Session: " + (session != null ? "****" : null));
            
			if(getParameter("timeout") != null) {
				// A non-numeric value is printed and the default is kept.
				try {
					timeout = new Integer(getParameter("timeout")).intValue();
				} catch(NumberFormatException ex) {
					ex.printStackTrace();
				}
				System.out.println("Timeout: " + timeout);
			}
            
			if(getParameter("https_port") != null) {
				try {
					https_port = new Integer(getParameter("https_port")).intValue();
				} catch(NumberFormatException ex) {
					ex.printStackTrace();
				}
				System.out.println("HTTPS Port: " + https_port);
			}
			
			if(getParameter("domain_name") != null) {
                domain_name = getParameter("domain_name");
			}
            else {
                // Defaults apply only when a parameter is absent; an empty value is kept as given.
                domain_name = "EasyAccess";
			}
			
			if(getParameter("company_name") != null) {
				company_name = getParameter("company_name");
			}
			else {
                company_name = "ExampleCorp";
			}
			
			if(getParameter("product_name") != null) {
				product_name = getParameter("product_name");
			}
			else {
                product_name = "EasyAccess";
			}
            
			if(getParameter("display_name") != null) {
				display_name = getParameter("display_name");
			}
			else {
                display_name = "VirtualTransport";
			}
            
			label = new JLabel(company_name + " " + display_name, SwingConstants.CENTER);
            
			if(getParameter("lsp_count") != null) {
				// Unlike timeout and https_port, a non-numeric lsp_count is not caught here; it
				// reaches the outer catch, so no server starts and proxy settings are not read.
				lsp_count = new Integer(getParameter("lsp_count")).intValue();
				System.out.println("Configured Tunnel Entries: " + lsp_count);      
			}
            
			// serverListCount can be below lsp_count because entries with a zero or missing local port
			// are skipped.
			if(lsp_count > 0) {
				serverListCount = getLSPEntries();
				System.out.println("Loopback Server Entries: " + serverListCount);
			}			
			
            if(lsp_count > 0) {
                for(int i = 0; i < serverListCount; i++) {
                    ((VTLoopbackServer)(server.elementAt(i))).setApplet(this, i);
                    System.out.println("Starting Loopback Server : " + i);
                    ((VTLoopbackServer)(server.elementAt(i))).startServer(host, https_port, session, timeout, domain_name); 
                    System.out.println("After Starting Loopback Server : " + i);
                } 
            }
			// Runs after all servers are started.
			GetProxySettings();
		} catch(Exception ex) {
        	ex.printStackTrace();     			    	
		}
	}
	
	public void start() {
		mainPanel = getContentPane();
		mainPanel.setLayout(new BorderLayout(10, 20));
		
		label.setMinimumSize(new Dimension(50, 50));
		label.setPreferredSize(new Dimension(50, 50));
		mainPanel.add(label, BorderLayout.NORTH);
		
		// The model keeps the vtData Vector itself, so counters changed by the copy threads reach
		// the view when UpdateStats fires cell updates.
		newContentPane = new TableVT(vtData);
		newContentPane.setOpaque(true);
		mainPanel.add(newContentPane, BorderLayout.CENTER);
		
		UpdateStats upd = new UpdateStats(this);
		timer = new Timer();
		// Fixed-delay schedule: first run after 100 ms, then every 5 s counted from the previous
		// run.
		timer.schedule(upd, 100, 5000);
	}
	
	public void stop() {
		// A cancelled Timer cannot be reused, which is why start creates a fresh one each time.
		timer.cancel();
		disconnect();
	}
	
	public void destroy() {
		disconnect();
	}

	/**
	 * server is nulled after closing, so a second call (stop, then destroy) skips the loop. A server
	 * that has not bound yet sees listening false and closes its socket itself.
	 */
	public void disconnect() {
        try {
        	if(server != null) {
        		for(int i = 0; i < serverListCount; i++) {
        			((VTLoopbackServer)(server.elementAt(i))).listening = false;
        			if(((VTLoopbackServer)(server.elementAt(i))).serverSocket != null)
        				((VTLoopbackServer)(server.elementAt(i))).serverSocket.close();
        		}
        	}
            server = null;
        } catch (IOException ioexp) {
        }
	}
	
	private int getLSPEntries() {
		int count = 0;
		for(int i = 0; i < lsp_count; i++) {
			String tunline = getParameter("lsplist"+i);
			if(null != tunline) {
				System.out.println("Configured Tunnel Entry: " + tunline);
				String port = getToken(tunline, 3);
				// A non-numeric port throws NumberFormatException out of this method into init's
				// catch.
				if((port == null) || (Integer.parseInt(port) == 0))
					continue;
				try {
					server.addElement(new VTLoopbackServer());
                    vtData.addElement(new VTData());
				} catch (IOException ioe) {
					System.out.println("Vector addition failed" + ioe);
					// Returning 0 means init starts none of the servers.
					count = 0;
					break;
				}
				((VTLoopbackServer)(server.elementAt(count))).port = Integer.parseInt(port);
                ((VTData)(vtData.elementAt(count))).localPort = "127.0.0.1 : " + port;
				((VTLoopbackServer)(server.elementAt(count))).RemoteAddr = getToken(tunline, 1);
				((VTData)(vtData.elementAt(count))).remoteAddress = getToken(tunline, 1);
				((VTLoopbackServer)(server.elementAt(count))).Remoteport = Integer.parseInt(getToken(tunline, 2));
				((VTData)(vtData.elementAt(count))).remotePort = new Integer(getToken(tunline, 2));
				System.out.println("Tunnel Entry[" + count + "] - Remote Address:" + 
						((VTLoopbackServer)(server.elementAt(count))).RemoteAddr + 
						"Remote Port:" + 
						((VTLoopbackServer)(server.elementAt(count))).Remoteport + 
						"Local Port: " + 
						((VTLoopbackServer)(server.elementAt(count))).port);
				// count, not i, indexes both Vectors because skipped entries append nothing.
				count++;
				port = null; 
			}
		}
		return count;
	}
	
	/**
	 * type is 1-based. An out-of-range type gives null, and runs of spaces count as one separator.
	 * For example, getToken("a b c", 2) returns "b".
	 */
	private String getToken(String tunEntry, int type) {
		String str=null;
		StringTokenizer st = new StringTokenizer(tunEntry, " ", false);
		
		if(type > 0 && type <= st.countTokens()) {
			for (; type>1; --type)
				st.nextToken();
			str = st.nextToken();
		}
		return str;		
	}
	
	private void GetProxySettings() {
		// Any failure here, such as a host that does not form a valid URI, is swallowed and leaves
		// the properties as they were.
		try {
			// Makes the JDK consult the operating system proxy configuration; it is set just
			// before the default ProxySelector is queried.
			System.setProperty("java.net.useSystemProxies", "true");
			java.util.List<java.net.Proxy> pl = java.net.ProxySelector.getDefault()
					.select(new URI("https://"+ host));

			for (java.net.Proxy proxy : pl) {
				// Each returned proxy overwrites the properties in turn, so the last one wins; the
				// type string is DIRECT, HTTP or SOCKS, the values createTunnel compares against.
				System.getProperties().put("https.proxyType", proxy.type().toString());

				System.out.println("proxy hostname type : " + proxy.type());

				java.net.SocketAddress addr = proxy.address();
				java.net.InetSocketAddress inetAddr = (java.net.InetSocketAddress) addr;
				// A DIRECT entry has no address, so for it only https.proxyType changes.
				if (null == inetAddr) {
					System.out.println("No Proxy");
					continue;
				}
				int port = inetAddr.getPort();
				System.out.println("proxy hostname : " + inetAddr.getHostName());
				System.out.println("proxy port : " + port);

				// store it in the system properties
				Properties p = System.getProperties();
				p.put("https.proxyHost", inetAddr.getHostName());
				p.put("https.proxyPort", Integer.toString(port));

				System.out.println("get proxy server property : " + System.getProperty("https.proxyHost"));
				System.out.println("get proxy port property : " + System.getProperty("https.proxyPort"));
				System.out.println("get proxy type property : " + System.getProperty("https.proxyType"));
			}
		} catch (Exception e) {
		}
	}
}
