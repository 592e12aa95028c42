/*
 * Describes one network provider loaded from a Properties set. init first rejects any unknown
 * property name, then reads the provider id and the SMS-to-email prefix and domain.
 * getSMSEmailAddress builds a handset's mail address from those values. The properties and manager
 * come from ManagedObject and must be set before init runs.
 */
package welredex.ml.notifier;

import welredex.ml.jdbcodbc.IResource;

import java.util.Enumeration;
import java.util.Properties;

public final class Carrier extends ManagedObject{
    public static final String NETWORK_PROVIDER_ID_TAG =
	"network_provider_id";
    public static final String SMS_EMAIL_USER_PREFIX_TAG =
	"sms_email_user_prefix";
    public static final String SMS_EMAIL_DOMAIN_TAG =
	"sms_email_domain";
    public static final String DESCRIPTION_TAG =
	"description";

    private String _networkProviderID;
    private String _smsEmailUserPrefix;
    private String _smsEmailDomain;

    public Carrier(){
    }
    /**
     * Any name outside the four tags aborts with CARRIER_INVALID_TAG, so a misspelled key fails
     * instead of being silently ignored.
     */
    public void verifyAllPropertyNames()throws Exception{
	Properties prop = getProperties();
	Enumeration names = prop.propertyNames();
	while(names.hasMoreElements()){
	    String name = (String) names.nextElement();
	    if(name.equals(NETWORK_PROVIDER_ID_TAG)
		 || name.equals(SMS_EMAIL_USER_PREFIX_TAG)
		 || name.equals(SMS_EMAIL_DOMAIN_TAG)
		 || name.equals(DESCRIPTION_TAG)){
		continue;
	    }
	    throw new Exception(IResource.getString("CARRIER_INVALID_TAG",name));
	}
    }
    public void init()throws Exception{
	verifyAllPropertyNames();
	Properties p = getProperties();
	_networkProviderID = p.getProperty(NETWORK_PROVIDER_ID_TAG);
	// Prefix and domain default to empty strings, so a configured carrier never concatenates the
	// text "null" into addresses. Only the provider id is mandatory.
	_smsEmailUserPrefix = p.getProperty(SMS_EMAIL_USER_PREFIX_TAG,"");
	_smsEmailDomain = p.getProperty(SMS_EMAIL_DOMAIN_TAG,"");
	if(_networkProviderID == null){
	    throw new Exception(IResource.getString("CARRIER_MISSING_NETWORK_PROVIDER_ID"));
	}
	printInfoLn(1,NETWORK_PROVIDER_ID_TAG + ": " + _networkProviderID);
	printInfoLn(1,SMS_EMAIL_USER_PREFIX_TAG + ": " + _smsEmailUserPrefix);
	printInfoLn(1,SMS_EMAIL_DOMAIN_TAG + ": " + _smsEmailDomain);
    }
    public void fini(){
    }
    public String getPrintLabel(){
	return "Carrier(" + getName() + ")";
    }
    public String getNetworkProviderID(){
	return _networkProviderID;
    }
    /**
     * The result is prefix, handset, "@" and domain joined in that order, with no trimming or
     * checking of the handset.
     */
    public String getSMSEmailAddress(String handset){
	return _smsEmailUserPrefix + handset + "@" +
	    _smsEmailDomain; 
    }
}
