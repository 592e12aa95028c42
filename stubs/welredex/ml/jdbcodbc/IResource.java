// Stand-in for the JDBC-ODBC bridge's message resources, which are not part of this project: the
// English text of each message key that the notifier uses, with {0}, {1} and {2} filled in order.
package welredex.ml.jdbcodbc;

import java.text.MessageFormat;
import java.util.Properties;

public final class IResource
{
	private final static String[]	MESSAGES=
	{
		"ACK_ACCEPTED", "The notification was accepted.",
		"ACK_ACTION_FAILED", "The action failed: {0}",
		"ACK_ACTION_SUCCEED", "The action succeeded.",
		"ACK_REJECTED", "The notification was rejected.",
		"ACK_UNKNOWN_CODE", "Unknown confirmation code {0}.",
		"CARRIER_INVALID_TAG", "Invalid carrier property: {0}",
		"CARRIER_MISSING_NETWORK_PROVIDER_ID", "A carrier needs network_provider_id.",
		"CONNECTED_TO_DB", "Connected to the database.",
		"COUNT_DOWN", "{0} ms to the next poll.",
		"DB_COMMIT", "Committing.",
		"DB_CONN_FAILED", "Could not connect to the database.",
		"DT_INVALID_TAG", "Invalid devicetracker property: {0}",
		"DT_NO_DELIVERY_PATH", "No way to deliver to {0}.",
		"DT_NO_SMTP_GATEWAY", "Device tracker {0}: SMTP gateway {1} not found.",
		"DT_NO_UDP_GATEWAY", "Device tracker {0}: UDP gateway {1} not found.",
		"GATEWAY_NOT_FOUND", "Gateway {0} not found.",
		"MGR_BAD_TIME_AMOUNT", "Bad time amount: {0}",
		"MGR_INCOMPATIBLE_LSN", "The confirmation code is out of range.",
		"MGR_INVALID_YES_NO_VALUE", "{0} of {1} must be yes or no.",
		"MGR_LOADING_SETUP_FILE", "Loading setup file {0}.",
		"MGR_MISSING_ENABLE_TAG", "{0} has no enable property.",
		"MGR_NON_MANAGEABLE", "{0} is not a manageable class.",
		"MGR_NOTIFIER_NOT_FOUND", "Notifier {0} not found.",
		"MGR_NOT_STARTED", "The notifier manager is not started.",
		"MGR_ONE_INSTANCE_ONLY", "Only one notifier manager may run.",
		"MGR_PROP_BAD_CLASSALIAS", "Unknown class alias: {0}",
		"MGR_PROP_MISSING_BRACKET", "Property {0} is not of the form alias(name).property.",
		"MOBILINK_NOTIFIER_TITLE", "Notifier",
		"NEXT_POLL", "Next poll at {0}.",
		"NOTIFIER_CONFIRM_TIMEOUT", "No confirmation in time.",
		"NOTIFIER_DEACTIVATE_UDP_ADDRESS", "Deactivating UDP address {1} of {0}.",
		"NOTIFIER_DELETE_EXPIRED_REQUEST", "Deleting an expired request.",
		"NOTIFIER_EXEC_BEGIN_POLL", "Running begin_poll.",
		"NOTIFIER_EXEC_END_POLL", "Running end_poll.",
		"NOTIFIER_EXEC_SHUTDOWN_QUERY", "Running shutdown_query.",
		"NOTIFIER_FAILED_TO_RECONNECT", "Reconnecting failed {0} times.",
		"NOTIFIER_HANDLING_ACK", "Handling the confirmation of request {0} from {1}.",
		"NOTIFIER_INVALID_ISO", "Invalid isolation {0}: use 0 to 3.",
		"NOTIFIER_INVALID_TAG", "Invalid notifier property: {0}",
		"NOTIFIER_MISSING_CONNECT_STR", "Notifier {0} needs connect_string.",
		"NOTIFIER_MISSING_REQ_CURSOR", "Notifier {0} needs request_cursor.",
		"NOTIFIER_MSG_ACCEPTED", "Request {0} was accepted.",
		"NOTIFIER_MSG_ACCEPTED_IR", "Request {0} was accepted by the wrong respondent {1}.",
		"NOTIFIER_MSG_ACTION_FAILED", "The action of request {0} failed: {1}",
		"NOTIFIER_MSG_ACTION_FAILED_IR", "The action of request {0} failed at the wrong respondent {1}: {2}",
		"NOTIFIER_MSG_ACTION_SUCCEED", "The action of request {0} succeeded.",
		"NOTIFIER_MSG_ACTION_SUCCEED_IR", "The action of request {0} succeeded at the wrong respondent {1}.",
		"NOTIFIER_MSG_REJECTED", "Request {0} was rejected by {1}.",
		"NOTIFIER_MSG_REJECTED_IR", "Request {0} was rejected by the wrong respondent {1}.",
		"NOTIFIER_NOT_FOUND_CONFIRMING_REQ", "Request {0} to confirm was not found.",
		"NOTIFIER_NO_CARRIER", "No carrier for {0}.",
		"NOTIFIER_POLL", "Polling.",
		"NOTIFIER_POLL_ONCE_RECONNECTED", "once reconnected",
		"NOTIFIER_RECEIVE_CONFIRM", "Confirmation of request {0} from {1} on device {2}.",
		"NOTIFIER_REMOVE_REQUEST", "Removing request {0}.",
		"NOTIFIER_REQUEST_EXTINGUISHED", "The request is done; deleting it.",
		"NOTIFIER_TOO_MANY", "Too many notifiers.",
		"NOTIFIER_WAITING_FOR_ACK", "Waiting for a confirmation.",
		"NOT_REMOVE_REQUEST", "No request_delete; the request stays.",
		"NOT_YET_TIME_TO_SEND", "Not yet time to send.",
		"PROCESSING_REQUEST", "Processing request {0}.",
		"READING_REQUEST", "Reading request {0}.",
		"READ_NEW_REQUEST", "New request:",
		"READ_SEEN_REQUEST", "The request is known already.",
		"RECONNECTING_TO_DB", "Reconnecting to the database.",
		"REQ_CUR_PREPARE_FAILED", "Could not prepare request_cursor.",
		"SEND_FAILED", "Sending request {0} to {1} failed.",
		"SHUTDOWN", "Shut down.",
		"SMTP_INVALID_TAG", "Invalid smtp property: {0}",
		"SMTP_SEND", "Mail to {0}: [{1}]{2}",
		"START_OK", "Started.",
		"TIME_TO_SEND", "Time to send.",
		"UDP_INVALID_TAG", "Invalid udp property: {0}",
		"UDP_MISSING_SENDER_PORT", "A sender other than localhost needs sender_port.",
		"UDP_SEND", "UDP to {0}:{1}: {2}",
		"UDP_SOCKET_OPEN_FAILED", "Could not open the UDP socket.",
		"UNEXPECTED_ISOLATION", "The isolation is {0}, not {1}.",
	};

	private static Properties	_messages=new Properties();
	static
	{
		for(int i=0; i < MESSAGES.length; i+=2)
			_messages.setProperty(MESSAGES[i], MESSAGES[i+1]);
	}

	private IResource()
	{
	}

	// An unknown key is its own text.
	public static String getString(String key)
	{
		return _messages.getProperty(key, key);
	}

	public static String getString(String key, String arg0)
	{
		return MessageFormat.format(getString(key), new Object[] {arg0});
	}

	public static String getString(String key, String arg0, String arg1)
	{
		return MessageFormat.format(getString(key), new Object[] {arg0, arg1});
	}

	public static String getString(String key, String arg0, String arg1, String arg2)
	{
		return MessageFormat.format(getString(key), new Object[] {arg0, arg1, arg2});
	}
}
