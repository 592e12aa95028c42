/*
 * Sends notifications as plain-text email through JavaMail. init checks that only known property
 * names are configured and reads the server, sender, user and password, with defaults for the
 * first two. It then builds a mail Session that authenticates only when a user is given; fini
 * drops the session and sender address. send, serialized per gateway, builds one message from the
 * notification's subject, content and attributes. It mails that message to the notification's
 * address and reports the result through Notification.afterSend.
 */
package welredex.ml.notifier;

import welredex.ml.jdbcodbc.IResource;

import java.util.Enumeration;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class SmtpGateway extends Gateway
{
    /**
     * Property names accepted besides the common ones, with the values used when server, sender or
     * ack timeout are absent.
     */
    public static final String 
    	SERVER_TAG   = "server",
    	USER_TAG     = "user",
    	PASSWORD_TAG = "password",
    	SENDER_TAG   = "sender",
    	SERVER_DEFAULT          = "mail",
    	SENDER_DEFAULT          = "anonymous",
    	ACK_TIMEOUT_DEFAULT     = "10m";

    /**
     * Not compound, so when an SMTP send fails, afterSend falls back only if the notification's
     * own gateway is compound.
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
    	    // Any name other than the four SMTP tags must pass the common-property check, or init
    	    // fails with SMTP_INVALID_TAG.
    	    if (   !tag.equals(SERVER_TAG)
    	        && !tag.equals(SENDER_TAG)
    	        && !tag.equals(USER_TAG)
    	        && !tag.equals(PASSWORD_TAG)
    	    ) {
                if (!verifyCommonPropertyName(tag)) {
                    throw new Exception(
        	        IResource.getString("SMTP_INVALID_TAG", tag));
                }
    	    }
    	}
    }

    /*
    ## With user and password supplied, SMTP authentication is used.
    */
    public void init()
    throws Exception
    {
        // Names are checked before any property is read, so a misspelled tag stops init instead of
        // being ignored.
        verifyAllPropertyNames();

    	Properties props = getProperties();
        String server   = props.getProperty(SERVER_TAG,   SERVER_DEFAULT);
        String senderName   = props.getProperty(SENDER_TAG,   SENDER_DEFAULT);
        String user     = props.getProperty(USER_TAG);
        String password = props.getProperty(PASSWORD_TAG);
    	
    	/* 
    	## Show password in plain text is not cool.
    	*/
        String maskedPassword = null;
        // The masked form has one asterisk per character, so a six-character password prints as
        // six asterisks; with no password the log shows null.
        if (password != null) {
            maskedPassword = "";
            for (int i=0; i<password.length(); i++) {
                maskedPassword += "*";
            } 
        }

        printInfoLn(1, "server: "    + server);
        printInfoLn(1, "sender: "    + senderName);
        printInfoLn(1, "user: "      + user);
        printInfoLn(1, "password: "  + maskedPassword);
        
        loadCommonProperties(props);

        Authenticator auth = null;
        // Without a user there is no authenticator and mail.smtp.auth stays unset, so the server
        // is used without login.
        if (user != null) {
            auth = new Authenticator() {
                PasswordAuthentication pa = 
                    new PasswordAuthentication(user, password);
            
    	        protected PasswordAuthentication getPasswordAuthentication() {
    	    	    return pa;
    	        }
    	    };
    	}

    	Properties mailProps = new Properties();
    	mailProps.put("mail.smtp.host", server);
    	if (user != null) {
    	    mailProps.put("mail.user", user);
    	    mailProps.put("mail.smtp.auth", "true");
    	}
    	if (senderName != null) {
    	    mailProps.put("mail.from", senderName);
    	}
        _session = Session.getInstance(mailProps, auth);
        // JavaMail debug output is turned on only above verbosity 2.
        _session.setDebug(getManager().getVerbosity() > 2);
        // The sender, defaulting to "anonymous", is parsed once here; a value that InternetAddress
        // rejects makes init throw.
        _senderAddr = new InternetAddress(senderName);
    }

    public void fini()
    {
    	_session = null;
	_senderAddr = null;
    }

    public String getPrintLabel()
    {
        return "SMTP(" + getName() + ")";
    }

    public final synchronized void send(Notification notification)
    {
	// Any exception while building or sending, including one from getAttributes or a bad recipient
	// address, turns into a failed send; afterSend is called once either way.
	boolean sendSucceed = true;
	
	try {
	    Message message = new MimeMessage(_session);
    	    message.setFrom(_senderAddr);
    	    message.setSubject(notification._subject);
    	    message.setContent(
	    	notification._content + notification.getAttributes(), "text/plain");

    	    String sendee = notification.getEmailAddress();
    	    InternetAddress recipient = new InternetAddress(sendee);
    	    message.setRecipient(Message.RecipientType.TO, recipient);
    	
    	    printInfoLn(2, 
        	notification._notifier.getPrintLabel(),
        	IResource.getString("SMTP_SEND", sendee, 
                    notification._subject, notification._content));

    	    // Transport.send uses the host, user and authenticator set on the session in init.
    	    Transport.send(message);

	} catch (Exception e) {
    	    e.printStackTrace();
    	    sendSucceed = false;
	}
	notification.afterSend(sendSucceed, this); 
    }

    protected Session _session;
    private InternetAddress _senderAddr;
}
