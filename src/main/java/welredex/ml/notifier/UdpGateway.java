/*
 * Sends each notification as one UDP datagram from a single socket opened by init and closed by
 * fini. init validates property names, reads the listener port used as the default destination
 * port and binds the socket according to the sender and sender_port settings. The public send
 * writes "[subject]content" plus the notification's attributes into a reused buffer. The private
 * send resolves the destination, transmits the bytes and returns success, which is fed to
 * Notification.afterSend. Both send methods lock the gateway, since they share the buffer and its
 * recorded length.
 */
package welredex.ml.notifier;

import welredex.ml.jdbcodbc.IResource;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Properties;

public final class UdpGateway extends Gateway
{
    public static final String 
    	MEDIUM                  = "_UDP_",
    	SENDER_TAG              = "sender",
    	SENDER_PORT_TAG         = "sender_port",
    	LISTENER_PORT_TAG       = "listener_port",
    	SENDER_DEFAULT          = "localhost",
    	LISTENER_PORT_DEFAULT   = "5001",
    	ACK_TIMEOUT_DEFAULT     = "1m";

    /**
     * Not compound, so failures here fall back only when the notification's own gateway is
     * compound.
     */
    public boolean isCompoundGateway() { return false; }

    public String getDefaultAckTimeout()
    {
    	return ACK_TIMEOUT_DEFAULT;
    }

    public void verifyAllPropertyNames()
    throws Exception
    {
    	Enumeration enumer = getProperties().propertyNames();
    	while (enumer.hasMoreElements()) {
    	    String tag = (String)enumer.nextElement();
    	    // Any name other than the three UDP tags must pass the common-property check, or init
    	    // fails with UDP_INVALID_TAG.
    	    if (   !tag.equals(SENDER_TAG)
    	    	&& !tag.equals(SENDER_PORT_TAG)
    	    	&& !tag.equals(LISTENER_PORT_TAG)
    	    ) {
                if (!verifyCommonPropertyName(tag)) {
                    throw new Exception(IResource.getString("UDP_INVALID_TAG", tag));
                }
    	    }
    	}
    }

    public void init()
    throws Exception
    {
        verifyAllPropertyNames();

    	Properties props = getProperties();
        String sender   = props.getProperty(SENDER_TAG);
        String senderPort   = props.getProperty(SENDER_PORT_TAG);
        // A non-numeric listener_port makes init throw.
        _listenerPort = Integer.parseInt(props.getProperty(
	    LISTENER_PORT_TAG, LISTENER_PORT_DEFAULT));

    	// The port is kept only for the log line and stays 0 if binding fails.
    	int port = 0;
        try {
            // With a sender port, the socket binds to that port on the sender's address, or on
            // every address without a sender. With neither sender nor port, it binds to a free
            // local port.
            if (senderPort != null) {
            	port = Integer.parseInt(senderPort);
            	if (sender == null) {
                    _dgSocket = new DatagramSocket(port);
                    sender = _dgSocket.getLocalAddress().getHostName();
            	} else {
                    _dgSocket = new DatagramSocket(
			    port, InetAddress.getByName(sender));
            	}
            } else if (sender == null || sender.equals(SENDER_DEFAULT)) {
                _dgSocket = new DatagramSocket();
                sender = _dgSocket.getLocalAddress().getHostName();
            	port = _dgSocket.getLocalPort();
            } else {
                // This exception is caught below like any bind failure, and init then throws
                // UDP_SOCKET_OPEN_FAILED because no socket was made.
                throw new Exception(IResource.getString("UDP_MISSING_SENDER_PORT"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        printInfoLn(1, "sender: "  + sender);
        printInfoLn(1, "sender_port: "  + port);
        printInfoLn(1, "listener_port: "  + _listenerPort);
        loadCommonProperties(props);

        // Logging and loading the common properties run before this check, so they happen even
        // when the socket failed.
        if (_dgSocket == null) {
            throw new Exception(IResource.getString("UDP_SOCKET_OPEN_FAILED"));
        }
    }

    public void fini()
    {
    	// Requires the socket from a successful init.
    	_dgSocket.close();
        _dgSocket = null;
    }

    public String getPrintLabel()
    {
        return "UDP(" + getName() + ")";
    }
    
    private final synchronized 
    boolean send(Notifier notifier, String dest, DatagramPacket packet)
    {
        String host;
        int port;
        // The destination is "host" or "host:port": "alpha:6000" goes to alpha port 6000, and
        // plain "alpha" uses the listener port, 5001 by default. A non-numeric port returns false
        // without sending.
        int colonAt = dest.indexOf(':');
        if (colonAt == -1) {
            host = dest;
            port = _listenerPort;
        } else {
            host = dest.substring(0, colonAt);
            try {
                port = Integer.parseInt(dest.substring(colonAt + 1));
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return false;
            }
        }
        
        // Logs only the first _msgLen characters of the shared buffer, the subject and content
        // without attributes, so this must run while the caller's message is still in _msg.
        printInfoLn(2, notifier.getPrintLabel(), IResource.getString("UDP_SEND", 
            host, String.valueOf(port), _msg.substring(0, _msgLen)));
        try {
            packet.setAddress(InetAddress.getByName(host));
            packet.setPort(port);
            _dgSocket.send(packet);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /*
    ## Message is "[subject]content" followed by the notification attributes.
    */
    public final synchronized void send(Notification notification)
    {
        // The buffer is reused across sends, which is why both send methods are synchronized.
        _msg.setLength(0);
        _msg.append('[').append(notification._subject).append(']');
        _msg.append(notification._content);
        
        // The length is taken before attributes are appended, for the log line in the private
        // send.
        _msgLen = _msg.length();
        try {
            _msg.append(notification.getAttributes());
        } catch (Exception e) {
            e.printStackTrace();
            // An attribute failure counts as a failed send, and nothing is transmitted.
            notification.afterSend(false, this);
            return;
        }

        // Encoded with the platform default charset.
        byte[] bytes = _msg.toString().getBytes();

        // The private send's result goes straight into afterSend, so each path reports exactly
        // once.
        notification.afterSend(send(
	    notification._notifier, 
	    notification.getUDPAddress(), 
	    new DatagramPacket(bytes, bytes.length)), this);
    }
    
    /**
     * _msg and _msgLen carry the current message from the public send to the private one.
     */
    private StringBuffer _msg = new StringBuffer(100);
    private int _msgLen;
    private int _listenerPort;
    private DatagramSocket _dgSocket;
}
