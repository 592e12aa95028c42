/*
 * Holds one acknowledgement: a numeric result code together with the device, respondent, action
 * and action-return strings. It turns the code into a localized message through IResource.
 */
package welredex.ml.notifier;

import welredex.ml.jdbcodbc.IResource;

public class Ack {
    public int _code;
    public String _device;
    public String _respondent;
    public String _actionReturn;
    public String _action;

    public static final int NONE = 0;
    public static final int ACCEPTED = 1;
    public static final int REJECTED = 2;
    public static final int ACTION_SUCCEED = 3;
    public static final int ACTION_FAILED = 4;

    private Ack(){
    }

    public Ack(int code,
	    String device, String respondent,
	    String actionReturn, String action){
	_code = code;
	_device = device;
	_respondent = respondent;
	_actionReturn = actionReturn;
	_action = action;
    }

    /**
     * Only ACTION_FAILED passes _actionReturn into its message. NONE and any out-of-range code
     * fall to the default branch, which reports the code itself; for example, 7 yields
     * ACK_UNKNOWN_CODE with "7".
     */
    public String getDescription(){
	switch(_code){
	case ACCEPTED:{
	    return IResource.getString("ACK_ACCEPTED");
	}
	case REJECTED:{
	    return IResource.getString("ACK_REJECTED");
	}
	case ACTION_SUCCEED:{
	    return IResource.getString("ACK_ACTION_SUCCEED");
	}
	case ACTION_FAILED:{
	    return IResource.getString("ACK_ACTION_FAILED",_actionReturn);
	}
	default:{
	    return IResource.getString("ACK_UNKNOWN_CODE",String.valueOf(_code));
	}
	}
    }

    /**
     * Accepts 1 through 4 inclusive, so NONE (0) is not a valid received code.
     */
    public static boolean isValidCode(int code)throws Exception{
	if(code < ACCEPTED){
	    return false;
	}
	if(code > ACTION_FAILED){
	    return false;
	}
	return true;
    }
}
