/*
 * Represents one outgoing notification: its text, destination address, gateway and timing in
 * milliseconds, plus the acks that come back for it. send() counts an attempt and passes the
 * notification to its Gateway, which, in the gateways shown, reports the outcome by calling
 * afterSend. afterSend either opens an ack wait window or, on failure, asks the notifier's error
 * handler for an action. Acks are queued by receiveAck and later drained by handleAckIfAny, which
 * maps each ack code to an internal action and hands it to Notifier.internalAction. The queries
 * isAlive, timeToSendFromNow and ackTimeoutFromNow derive deadlines from _createTime,
 * _sendAttempt, _lastSendTime and _ackTimeout.
 */
package welredex.ml.notifier;

import welredex.ml.jdbcodbc.IResource;

import java.util.ArrayList;

/*
## A notification should never be considered within its notification
## deadline but is not sent, due to slow system response.
## Actually it should never (on the client side at least) be sent
## after its notification deadline, if possible.
*/

public class Notification
{
    /**
     * Leaves all fields at their defaults, so _notifier and _gateway are null and _state is 0,
     * which equals STATE_NORMAL; methods that use the notifier or gateway need them set first.
     */
    protected Notification()
    {
    }

    /**
     * The tracking flags are copied from the gateway once here, so they fix whether afterSend
     * opens an ack window and what getAttributes encodes; _lastSendTime stays 0 until the first
     * afterSend.
     */
    public Notification(
  	Notifier notifier, int id, Gateway gateway, 
  	String subject, String content, String address,
    	long resendInterval, long timeToLive, long createTime)
    {
    	_notifier         = notifier;
	_id               = id;
	_gateway          = gateway;
    	_subject          = subject;
    	_content          = content;
    	_address          = address;
    	_resendInterval   = resendInterval;
    	_timeToLive       = timeToLive;
    	_createTime       = createTime;
    	_lastSendTime     = 0;
    	_inQueryResult    = true;
    	_isTrackingDelivery = gateway.isTrackingDelivery();
    	_isTrackingAction   = gateway.isTrackingAction();
        _state            = STATE_NORMAL;
    }

    /**
     * Only queues and logs the ack; the resulting action happens later in handleAckIfAny. Both
     * methods lock the notification, so an ack arriving while the queue is drained waits and is
     * added after the clear rather than lost.
     */
    public synchronized void receiveAck(int code, String device, String respondent, String actionReturn, String action)
    {
    	Ack ack = new Ack(code, device, respondent, actionReturn, action);
    	_acks.add(ack);
    	_notifier.printInfoLn(2, 
    	    IResource.getString("NOTIFIER_RECEIVE_CONFIRM", 
    	    	String.valueOf(_id), respondent, device));
    	_notifier.printInfoLn(2, ack.getDescription());
    }

    /*
    ## Every responding device is accepted here.
    */ 
    public boolean isValidRespondingDevice(String device)
    {
    	// In this class every device counts as the right respondent, so handleAck takes its
    	// right-respondent branch unless a subclass overrides this.
    	return true;
    }


    /**
     * Zeroing the ack timeout makes isWaitingForAck false and ackTimeoutFromNow return 0, so no
     * ack is awaited for the previous send.
     */
    public void fallBackSend()
    {
    	_ackTimeout = 0;
    }

    public void send()
    {
        // The attempt is counted before the gateway runs, so timeToSendFromNow already points at
        // the next resend slot when afterSend fires.
        _sendAttempt += 1;
        _gateway.send(this);
    }

    /**
     * Both address getters return the same stored string and the gateway decides how to read it;
     * UdpGateway, for instance, accepts "host" or "host:port".
     */
    public String getUDPAddress()
    {
    	return _address;
    }

    public String getEmailAddress()
    {
    	return _address;
    }

    public synchronized void handleAckIfAny()
    {
        // Acks are handled in arrival order, and the list is cleared only after all of them are
        // handled.
        for (int i=0; i<_acks.size(); i++) {
    	    handleAck((Ack)_acks.get(i));
        }
        _acks.clear();
    }

    private void handleAck(Ack ack)
    {
    	_notifier.printInfoLn(2, 
    	    IResource.getString("NOTIFIER_HANDLING_ACK", 
    	    	String.valueOf(_id), ack._respondent));

    	boolean rightRespondent = isValidRespondingDevice(ack._device);
    	// Other codes leave action at INTERNAL_DEFAULT in the right-respondent branch. In the other
    	// branch they become INTERNAL_FALLBACK_DELIVERY.
    	int action = Notifier.INTERNAL_DEFAULT;
        if (rightRespondent) {
            
            switch (ack._code) {
            case Ack.ACCEPTED:
            	_notifier.printInfoLn(2, 
    	            IResource.getString("NOTIFIER_MSG_ACCEPTED", 
    	    	        String.valueOf(_id)));

            	action = _notifier.callAckHandler(
		    this, ack, Notification.ERR_NONE);
            	// When an action result is still expected, an accepted ack keeps the handler's
            	// INTERNAL_DEFAULT instead of the default INTERNAL_DELETE_REQUEST.
            	if (action == Notifier.INTERNAL_DEFAULT && 
                    !_isTrackingAction) {
            	    /* 
            	    ## Not expecting an ack. Ignore this one.
    		    ## Don't delete now. Don't retry. Assume a right respondent 
    		    ## is just slow in processing delivery.
    		    */
            	    action = Notifier.INTERNAL_DELETE_REQUEST;
            	}
                break;

            // Rejections and action results from the right respondent end the notification by
            // default: a handler result of INTERNAL_DEFAULT becomes INTERNAL_DELETE_REQUEST.
            case Ack.REJECTED:
            	_notifier.printErrLn(
    	            IResource.getString("NOTIFIER_MSG_REJECTED", 
    	    	        String.valueOf(_id), ack._respondent));
            	action = _notifier.callAckHandler(
		    this, ack, Notification.ERR_RIGHT_RESPONDENT_REJECTED);
                if (action == Notifier.INTERNAL_DEFAULT) {
                    action = Notifier.INTERNAL_DELETE_REQUEST;
                }
                break;

            case Ack.ACTION_SUCCEED:
            	_notifier.printInfoLn(2, 
    	            IResource.getString("NOTIFIER_MSG_ACTION_SUCCEED", 
    	    	        String.valueOf(_id)));
            	action = _notifier.callAckHandler(
		    this, ack, Notification.ERR_NONE);
                if (action == Notifier.INTERNAL_DEFAULT) {
                    action = Notifier.INTERNAL_DELETE_REQUEST;
                }
                break;

            case Ack.ACTION_FAILED:
            	_notifier.printErrLn(
    	            IResource.getString("NOTIFIER_MSG_ACTION_FAILED", 
    	    	        String.valueOf(_id), ack._actionReturn));
            	action = _notifier.callAckHandler(
		    this, ack, Notification.ERR_RIGHT_RESPONDENT_ACTION_FAILED);
                if (action == Notifier.INTERNAL_DEFAULT) {
                    action = Notifier.INTERNAL_DELETE_REQUEST;
                }
                break;
            }
        } else {
    	    // Each wrong-respondent ack code is reported to the handler with its own error code,
    	    // and the handler's result is kept unless it is INTERNAL_DEFAULT.
    	    switch (ack._code) {
    	    case Ack.ACCEPTED:
        	_notifier.printErrLn(
	            IResource.getString("NOTIFIER_MSG_ACCEPTED_IR", 
	    	    String.valueOf(_id), ack._respondent));
            	action = _notifier.callAckHandler(
		    this, ack, Notification.ERR_WRONG_RESPONDENT_ACCEPTED);
		break;

            case Ack.REJECTED:
            	_notifier.printInfoLn(2, 
    	            IResource.getString("NOTIFIER_MSG_REJECTED_IR", 
    	    	        String.valueOf(_id), ack._respondent));
            	action = _notifier.callAckHandler(
		    this, ack, Notification.ERR_WRONG_RESPONDENT_REJECTED);
		break;

            case Ack.ACTION_SUCCEED:
            	_notifier.printErrLn(
    	            IResource.getString("NOTIFIER_MSG_ACTION_SUCCEED_IR", 
    	    	        String.valueOf(_id), ack._respondent));
            	action = _notifier.callAckHandler(
		    this, ack, Notification.ERR_WRONG_RESPONDENT_ACTION_SUCCEED);
		break;

            case Ack.ACTION_FAILED:
            	_notifier.printInfoLn(3, 
    	            IResource.getString("NOTIFIER_MSG_ACTION_FAILED_IR", 
    	    	        String.valueOf(_id), ack._respondent, ack._actionReturn));
            	action = _notifier.callAckHandler(
		    this, ack, Notification.ERR_WRONG_RESPONDENT_ACTION_FAILED);
		break;
	    }

            // Any wrong-respondent ack whose handler returns 0 gets INTERNAL_FALLBACK_DELIVERY.
            if (action == Notifier.INTERNAL_DEFAULT) {
            	action = Notifier.INTERNAL_FALLBACK_DELIVERY;
            }
        }

        // Each handled ack leads to one internalAction call, carrying whatever action the branches
        // settled on.
        _notifier.internalAction(action, this);
    }

    /*
    ## Add a small time buffer when checking temporal crossing
    */
    public boolean isAlive(long now)
    {
        /* 
        ## Notifications that are no longer in the normal state are
        ## considered dead.
        */
        if (_state != STATE_NORMAL) {
            return false;
        } else {
            // Alive until 500 ms past the time to live: created at 0 with a 10000 ms life, it is
            // alive at now=10500 and dead at 10501.
            return now <= _createTime + _timeToLive + 500;
        }
    }

    public boolean requireConfirmation()
    {
    	// An ack is expected when either delivery or action is tracked; afterSend uses the same
    	// test to decide whether to set the ack window.
    	return _isTrackingDelivery || _isTrackingAction;
    }

    /*
    ## True while an ack timeout is set for the last send.
    */
    public boolean isWaitingForAck()
    {
        return _ackTimeout > 0;
    }

    public long timeToSendFromNow(long now)
    {
    	// Resends fall on a fixed grid from the creation time, not from the last send. With
    	// creation 1000, interval 60000 and one attempt made, the next send is due at 61000; a
    	// negative result means it is overdue.
    	return _createTime + _sendAttempt * _resendInterval - now;
    }

    public long ackTimeoutFromNow(long now)
    {
    	long ackDeadline = _lastSendTime + _ackTimeout;
    	// The deadline is the last send plus the timeout. Sent at 10000 with a 60000 timeout,
    	// now=65000 gives 5000, and now=70000 or later gives 0.
    	if (now >= ackDeadline) {
    	    return 0;
    	}
    	return ackDeadline - now;
    }

    public String toString()
    {
    	// Intervals are stored in milliseconds and divided by 1000 before formatting, so 90000 is
    	// shown as the time string for 90 seconds.
    	return "\n\t" + "id: "              + _id
    	  + "\n\t" + "gateway: "           + _gateway.getName()
    	  + "\n\t" + "subject: "           + _subject
    	  + "\n\t" + "content: "           + _content
    	  + "\n\t" + "address: "           + _address
    	  + "\n\t" + "resend interval: " 
    	  +     Manager.secondToTimeString(_resendInterval / 1000)
    	  + "\n\t" + "time to live: " 
    	  +     Manager.secondToTimeString(_timeToLive / 1000)
    	  + "\n\t" + "confirm delivery: "  + _isTrackingDelivery
    	  ;
    }

    public void afterSend(boolean sendSucceed, Gateway gw)
    {
      	// The window is reset and the send time stamped on both success and failure, so a failed
      	// send never leaves an earlier ack window open.
      	_ackTimeout = 0;
    	_lastSendTime = System.currentTimeMillis();    	
    	if (sendSucceed) {
      	    // The timeout comes from the gateway passed in, which can differ from the
      	    // notification's own gateway.
      	    if (_isTrackingDelivery || _isTrackingAction) {
    	    	_ackTimeout = gw._ackTimeout;
    	    } 
        } else {
            _notifier.getManager().printErrLn(_notifier.getPrintLabel(),
        	gw.getName(), 
            	IResource.getString("SEND_FAILED", String.valueOf(_id), _address));
            // The error handler's result goes to internalAction just like an ack result.
            int action = _notifier.callErrHandler(this, ERR_SEND_FAILED);
            // A handler result of 0 picks a default. It is INTERNAL_FALLBACK_DELIVERY only when a
            // non-compound gateway failed for a notification whose own gateway is compound, and
            // INTERNAL_NONE otherwise.
            if (action == Notifier.INTERNAL_DEFAULT) {
            	if (gw.isCompoundGateway()) {
                    action = Notifier.INTERNAL_NONE;
                } else if (_gateway.isCompoundGateway()) {
                    action = Notifier.INTERNAL_FALLBACK_DELIVERY;
                } else {
                    action = Notifier.INTERNAL_NONE;
                }
            }
            _notifier.internalAction(action, this);
        }
    }

    /**
     * Protocol 0 gives no attributes. Protocol 2 appends the tracking flags merged with the
     * notifier id, then the notification id. Every nonzero protocol ends with the protocol number.
     * The flags use bits 0x100 and 0x80, so both flags with notifier id 5 give 0x185.
     */
    protected String getAttributes(int protocol)
    throws Exception
    {
        if (protocol == 0) {
            return "";
        } else {
            StringBuffer buffer = new StringBuffer(10);
            switch (protocol) {
            case 2: {
                int bitMask = 0;
                if (_isTrackingAction) {
        	    bitMask |= 0x100;
    	        }
    	        if (_isTrackingDelivery) {
        	    bitMask |= 0x80;
                }
                int query = bitMask | _notifier.getId();
                buffer.append(AlphaNumericWriter.toString(3, query));

                buffer.append(AlphaNumericWriter.toString(6, _id));
                break; } 

            }
            buffer.append(AlphaNumericWriter.toString(1, protocol));

            return buffer.toString();
        }
    }

    public String getAttributes()
    throws Exception
    {
        // Uses the protocol configured on this notification's own gateway, even when another
        // gateway does the send.
        return getAttributes(_gateway._protocol);
    }

    /* 
    ## Acks received but not handled yet.
    */
    public ArrayList _acks = new ArrayList(2);
    public int _ackIdx = 0;

    public Notifier _notifier;
    public Gateway _gateway;
    public int _id;
    public String _address;
    public String _subject;
    public String _content;
    /**
     * _resendInterval and _timeToLive are in milliseconds, as are _createTime and _lastSendTime.
     */
    public long _resendInterval;
    public long _timeToLive;

    /*
    ## Time in milliseconds to wait for an ack after the last send.
    ## Zero when no ack is expected.
    */
    public long _ackTimeout;

    public long _lastSendTime;
    /**
     * _createTime is the base for both the isAlive deadline and the resend grid.
     */
    public long _createTime;
    
    public boolean _inQueryResult;
    
    public boolean _isTrackingDelivery;
    public boolean _isTrackingAction;

    /**
     * Only STATE_NORMAL keeps isAlive true; any other state makes it return false at once.
     */
    public int _state;

    /**
     * Number of send() calls so far; it multiplies the resend interval in timeToSendFromNow.
     */
    public int _sendAttempt = 0;

    /**
     * Error codes passed to the ack and error handlers; ERR_NONE accompanies accepted and
     * successful acks from the right respondent.
     */
    public static final int ERR_NONE = 0;
    
    /* 
    ## Timeout for delivery confirmation or action confirmation
    */
    public static final int ERR_CONFIRM_TIMEOUT = -1;
    
    /* 
    ## Right respondent rejects 
    */
    public static final int ERR_RIGHT_RESPONDENT_REJECTED  = -2;

    /* 
    ## Right respondent action failed
    */
    public static final int ERR_RIGHT_RESPONDENT_ACTION_FAILED = -3;

    /* 
    ## Wrong respondent
    */
    public static final int ERR_WRONG_RESPONDENT_ACCEPTED = -4;
    public static final int ERR_WRONG_RESPONDENT_REJECTED = -5;
    public static final int ERR_WRONG_RESPONDENT_ACTION_SUCCEED = -6;
    public static final int ERR_WRONG_RESPONDENT_ACTION_FAILED = -7;

    /* 
    ## Send failed
    */
    public static final int ERR_SEND_FAILED = -8;

    /*
    ## 0 Normal
    ## 1 Done with last resort.
    ## 2 Deleted.
    */
    public static final int STATE_NORMAL = 0;
    public static final int STATE_DONE_LAST_RESORT = 1;
    public static final int STATE_DELETED = 2;
}
