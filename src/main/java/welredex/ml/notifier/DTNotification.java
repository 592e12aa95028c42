/*
 * The notification type a DeviceTracker creates. It carries the tracked device, its UDP and e-mail
 * addresses and its own protocol. fallBackSend retries over e-mail after dropping the UDP address.
 */
package welredex.ml.notifier;

import welredex.ml.jdbcodbc.IResource;

public class DTNotification extends Notification{
    public String _device;
    public String _udpAddress;
    public String _emailAddress;
    public int _protocol;
    private DTNotification(){}
    public DTNotification(Notifier notifier,
	int id,
	Gateway gw,
	String subject,
	String content,
	String address,
	long resendInterval,
	long timeToLive,
	long createTime){
	super(notifier,
	    id,gw,subject,content,address,resendInterval,timeToLive,createTime);
    }
    /**
     * Exact, case-sensitive match against _device; a reply from any other sender is refused.
     */
    public boolean isValidRespondingDevice(String from){
 	if(_device.equals(from)){
	    return true;
	}
	return false;
    }

//
// Drops the UDP address and resends through e-mail
//
    public void fallBackSend(){
	// This is cleared before the early returns, so every fallback attempt ends the acknowledgement
	// wait, even when nothing is resent.
	_ackTimeout = 0;
	// DeviceTracker.send sets this state before handing the notification to SMTP, so a repeated
	// fallback does not mail it twice.
	if(_state == STATE_DONE_LAST_RESORT){
	    return;
	}
	if(_emailAddress == null){
	    return;
	}
	if(_udpAddress != null){
            _notifier.printInfoLn(10,IResource.getString("NOTIFIER_DEACTIVATE_UDP_ADDRESS",_address,_udpAddress));
	    _notifier.deactivateAddress(_device,
		Notifier.MEDIUM_UDP,_udpAddress);
	    _udpAddress = null;
	}
	send();
    }
    public String getUDPAddress(){
	return _udpAddress;
    }
    public String getEmailAddress(){
	return _emailAddress;
    }
    public String getAttributes()throws Exception{
	return getAttributes(_protocol);
    }
}
