/*
 * Base for delivery gateways. It checks and loads the properties every gateway shares: delivery
 * and action tracking flags, plus, for non-compound gateways, an acknowledgement timeout in
 * milliseconds and a protocol choice. Subclasses call verifyCommonPropertyName from their own name
 * checks and loadCommonProperties from init, and they supply send and the defaults.
 */
package welredex.ml.notifier;

import java.util.Properties;

public abstract class Gateway extends ManagedObject{
    public static final String TRACKS_DELIVERY_TAG = "confirm_delivery";
    public static final String TRACKS_ACTION_TAG = "confirm_action";
    public static final String ACK_TIMEOUT_TAG = "confirm_timeout";
    public static final String ACK_TIMEOUT_TAG_ALIAS = "ack_timeout";

    public static final String LISTENERS_ARE_900_TAG = "listeners_are_900";
    public static final String DESCRIPTION_TAG = "description";

    public static final String TRACKS_DELIVERY_DEFAULT = "";
    public static final String TRACKS_ACTION_DEFAULT = "";
    public static final String LISTENERS_ARE_900_DEFAULT = "";

    protected boolean _isTrackingDelivery;
    protected boolean _isTrackingAction;
    public long _ackTimeout;
    protected int _protocol;

    public abstract boolean isCompoundGateway();
    public abstract void send(Notification notification);
    protected abstract String getDefaultAckTimeout()throws Exception;
    protected String getDefaultConfirmDelivery(){
	return TRACKS_DELIVERY_DEFAULT;
    }
//
// Called by extensions
//
    public boolean verifyCommonPropertyName(String name){
        if (name.equals(TRACKS_DELIVERY_TAG))return true;
        if (name.equals(TRACKS_ACTION_TAG))return true;
        if (name.equals(DESCRIPTION_TAG))return true;
if(!isCompoundGateway()){
	if (name.equals(ACK_TIMEOUT_TAG))return true;
	if (name.equals(ACK_TIMEOUT_TAG_ALIAS))return true;
	if (name.equals(LISTENERS_ARE_900_TAG))return true;
}
	return false;
    }
    public void loadCommonProperties(Properties props)throws Exception{
	// The subclass supplies the default; DeviceTracker's "yes" turns delivery tracking on unless
	// the property says otherwise.
	String tracksDelivery = props.getProperty(TRACKS_DELIVERY_TAG,getDefaultConfirmDelivery());
	_isTrackingDelivery =
	    Manager.yesNoOrThrow(getPrintLabel(),TRACKS_DELIVERY_TAG,tracksDelivery);
	printInfoLn(1,TRACKS_DELIVERY_TAG + ": " +
	    tracksDelivery);

	String tracksAction = props.getProperty(TRACKS_ACTION_TAG,TRACKS_ACTION_DEFAULT);
	_isTrackingAction =
	    Manager.yesNoOrThrow(getPrintLabel(),TRACKS_ACTION_TAG,tracksAction);

if(!isCompoundGateway()){
	// When both tags are set, ack_timeout wins. getDefaultAckTimeout is evaluated as the inner
	// default even when a value is present, so it must not throw for non-compound gateways.
	String ackTimeout =
	    props.getProperty(ACK_TIMEOUT_TAG_ALIAS,
		props.getProperty(ACK_TIMEOUT_TAG,getDefaultAckTimeout()));
	// The parsed value is in seconds and is stored in milliseconds; for example, 30 seconds
	// becomes 30000. The log line divides back to seconds.
	_ackTimeout = 1000L *
	    Manager.parseTimeToSecond(ackTimeout);
	printInfoLn(1,ACK_TIMEOUT_TAG +
	    ": " + Manager.secondToTimeString(_ackTimeout/1000));

	String listenerOn900 = props.getProperty(LISTENERS_ARE_900_TAG,LISTENERS_ARE_900_DEFAULT);
	boolean bListenerOn900 =
	    Manager.yesNoOrThrow(getPrintLabel(),LISTENERS_ARE_900_TAG,listenerOn900);
	printInfoLn(1,LISTENERS_ARE_900_TAG + ": " +
	    listenerOn900);
	// A true answer from yesNoOrThrow selects protocol 0, and false selects 2.
	if(bListenerOn900){
	    _protocol = 0;
	}else{
	    _protocol = 2;
	}
}
    }
    public boolean isTrackingDelivery(){
	return _isTrackingDelivery;
    }
    public boolean isTrackingAction(){
	return _isTrackingAction;
    }
    /**
     * Plain gateways create a base Notification. DeviceTracker overrides this because its send
     * casts to DTNotification.
     */
    public Notification createNotification(Notifier notifier,
	int id,
	String subject,
	String content,
	String address,
	long resendInterval,
	long timeToLive,
	long createTime){
	return new Notification(notifier,
	    id,this,subject,content,address,resendInterval,timeToLive,createTime);
    }
}
