/*
 * A compound gateway that owns no transport itself. init resolves named UDP and SMTP gateways
 * through the manager. send fills the notification's tracked addresses through its notifier, then
 * hands the notification to UDP when possible, otherwise to SMTP, otherwise reports failure. It
 * creates DTNotification objects, which send relies on through its cast.
 */
package welredex.ml.notifier;

import welredex.ml.jdbcodbc.IResource;

import java.util.Enumeration;
import java.util.Properties;

public final class DeviceTracker extends Gateway{
    private UdpGateway _udpGateway;
    private SmtpGateway _smtpGateway;

    public static final String UDP_GATEWAY_TAG = "udp_gateway";
    public static final String SMTP_GATEWAY_TAG = "smtp_gateway";

    /**
     * Returning true makes Gateway skip the ack-timeout and listeners_are_900 properties in both
     * name checking and loading. That is why getDefaultAckTimeout is never reached here.
     */
    public boolean isCompoundGateway(){
	return true;
    }
    protected String getDefaultConfirmDelivery(){
	return "yes";
    }
    protected String getDefaultAckTimeout()throws Exception{
	throw new Exception("Shouldn't reach here");
    }
    public void verifyAllPropertyNames()throws Exception{
	Properties prop = getProperties();
	Enumeration names = prop.propertyNames();
	while(names.hasMoreElements()){
	    String name = (String) names.nextElement();
	    if(name.equals(UDP_GATEWAY_TAG)
		 || name.equals(SMTP_GATEWAY_TAG)
		 || verifyCommonPropertyName(name)){
		continue;
	    }
	    throw new Exception(IResource.getString("DT_INVALID_TAG",name));
	}
    }
    public DeviceTracker(){
    }
    public void init()throws Exception{
	verifyAllPropertyNames();
	Properties prop = getProperties();
	String udpGatewayName = prop.getProperty(UDP_GATEWAY_TAG);
	String smtpGatewayName = prop.getProperty(SMTP_GATEWAY_TAG);
	if(udpGatewayName != null){
	    // A name that resolves to a gateway of another class fails this cast with
	    // ClassCastException. An absent tag leaves the field null, and that delivery path is then
	    // never taken.
	    _udpGateway =
		(UdpGateway) getManager().getGateway(udpGatewayName);
	    if(_udpGateway == null){
		throw new Exception(IResource.getString("DT_NO_UDP_GATEWAY",getName(),udpGatewayName));
	    }
	}
	if(smtpGatewayName != null){
	    _smtpGateway =
		(SmtpGateway) getManager().getGateway(smtpGatewayName);
	    if(_smtpGateway == null){
		throw new Exception(IResource.getString("DT_NO_SMTP_GATEWAY",getName(),smtpGatewayName));
	    }
	}
	printInfoLn(1,UDP_GATEWAY_TAG +
	   ": " + udpGatewayName);
	printInfoLn(1,SMTP_GATEWAY_TAG +
	   ": " + smtpGatewayName);
	loadCommonProperties(prop);
    }
    public void fini(){
    }
    public String getPrintLabel(){
	return "DeviceTracker(" + getName() + ")";
    }
    public final synchronized void send(Notification notification){
	DTNotification notif = (DTNotification) notification;
	try{
	    // Lookup failures are printed and ignored, so delivery proceeds with whatever addresses
	    // the notification already holds.
	    notif._notifier.fillTrackedAddresses(notif);
	}catch(Exception e){
	    e.printStackTrace();
	}
	if(_udpGateway != null && notif._udpAddress != null){
	    _udpGateway.send(notif);
	    return;
	}
	// Marked before the SMTP attempt, so a later fallBackSend returns at once instead of resending
	// the mail.
	notif._state = Notification.STATE_DONE_LAST_RESORT;
	if(_smtpGateway != null && notif._emailAddress != null){
	    _smtpGateway.send(notif);
	    return;
	}
	printErrLn(notif._notifier.getPrintLabel(),IResource.getString("DT_NO_DELIVERY_PATH",notif._address));
	// Reports the failed send back to the notification so it is not left waiting on a gateway.
	notif.afterSend(false,this);
    }
    public Notification createNotification(Notifier notifier,
	int id,
	String subject,
	String content,
	String address,
	long resendInterval,
	long timeToLive,
	long createTime){
	return new DTNotification(notifier,
	    id,this,subject,content,address,resendInterval,timeToLive,createTime);
    }
}
