/*
 * Prints the negotiated cipher suite when a TLS handshake completes; createTunnel registers it
 * before starting the handshake.
 */
import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;

class MyHandshakeListener implements HandshakeCompletedListener {   
    public void handshakeCompleted(HandshakeCompletedEvent event)
    {
        System.out.println("Handshake succesful!");
        System.out.println("Using cipher suite: " +  
                           event.getCipherSuite());        
    }
}
