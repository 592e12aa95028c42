/*
 * Polls a database on its own daemon thread and turns the rows of the configured request query
 * into Notification objects made by named gateways. init checks the properties, connects, prepares
 * each configured statement, builds the optional control window and starts the thread. run counts
 * _counter down in steps of at most one second and polls when it reaches zero. A poll runs
 * begin_poll, the shutdown query, gatherRequests, processRequests and end_poll, and updateCounter
 * then sets the next wait from the interval and the nearest resend or confirmation timeout. Other
 * threads change _counter and _shutdown through synchronized methods.
 */
package welredex.ml.notifier;

import welredex.ml.jdbcodbc.IConnection;
import welredex.ml.jdbcodbc.IResource;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.UIManager;

/**
 * Notifier runs in its own thread, periodically gathers requests
 * from a database, and delivers them through its Gateways.
 */
//======================================================================
public final class Notifier extends ManagedObject implements Runnable {

    //------------------------------------------------------------------
    // Constants
    //------------------------------------------------------------------

    static public final int MAX_NOTIFIER = 128;

    // internal_action values (constants) internally used by Notifier

    static public final int INTERNAL_DEFAULT = 0;
    /**
     * These are the action codes that ack and error handlers return in their first parameter, and
     * internalAction acts on them. 0 and INTERNAL_NONE do nothing there, 2 deletes the request and
     * 3 falls back to another delivery. After a confirmation timeout, processRequests turns a 0
     * into 3.
     */
    static public final int INTERNAL_NONE = 1;
    static public final int INTERNAL_DELETE_REQUEST = 2;
    static public final int INTERNAL_FALLBACK_DELIVERY = 3;

    /**
     * setIsolation uses these names to compare the level it asked for with the level the
     * connection reports, and it puts both names in its error message.
     */
    static public final String ISO_NONE = "NONE";
    static public final String ISO_READ_UNCOMMITTED = "READ UNCOMMITTED";
    static public final String ISO_READ_COMMITTED = "READ COMMITTED";
    static public final String ISO_REPEATABLE_READ = "REPEATEABLE READ";
    static public final String ISO_SERIALIZABLE = "SERIALIZABLE";
    static public final String ISO_UNKNOWN = "UNKNOWN";

    //  Property names
    static public final String CONNECT_STRING_TAG = "connect_string";
    /**
     * These are the only keys verifyAllPropertyNames accepts; any other key in the properties
     * makes init fail.
     */
    static public final String ISOLATION_TAG = "isolation";
    static public final String POLL_EVERY_TAG = "poll_every";
    static public final String GUI_TAG = "gui";
    static public final String BEGIN_CONNECTION_TAG = "begin_connection";
    static public final String BEGIN_POLL_TAG = "begin_poll";
    static public final String SHUTDOWN_QUERY_TAG = "shutdown_query";
    static public final String REQUEST_CURSOR_TAG = "request_cursor";
    static public final String REQUEST_DELETE_TAG = "request_delete";
    static public final String CONFIRM_HANDLER_TAG = "confirm_handler";
    static public final String ERR_HANDLER_TAG = "error_handler";
    static public final String RECIPIENT_TRACKING_CURSOR_TAG = "recipient_tracking_cursor";
    static public final String ADDRESS_DEACTIVATION_TAG = "address_deactivation";
    static public final String END_POLL_TAG = "end_poll";
    static public final String END_CONNECTION_TAG = "end_connection";
    static public final String DESCRIPTION_TAG = "description";

    /**
     * In fillTrackedAddresses, a row with this medium sets the UDP address. A row with any other
     * medium is treated as a carrier name and competes by timestamp.
     */
    static public final String MEDIUM_UDP = "_UDP_";

    // Default values
    static public final String ISOLATION_DEFAULT = "1";
    /**
     * These defaults are strings that init parses. Isolation 1 maps to READ COMMITTED in
     * setIsolation, the poll interval goes through Manager.parseTimeToSecond, and the gui value
     * goes to Manager.yesNoOrThrow in createGui.
     */
    static public final String POLL_EVERY_DEFAULT = "30";
    static public final String GUI_DEFAULT = "on";
    /**
     * The default takes one parameter, the user to look up, and returns its columns in the order
     * of the RECIPIENT_TRACKING_CIDX_ constants. Setting the property to an empty string turns
     * recipient tracking off.
     */
    static public final String RECIPIENT_TRACKING_CURSOR_DEFAULT =
        "select ml_listening.device_name, ml_device_address.medium, ml_device_address.address, ml_device.listener_protocol, ml_device_address.last_modified from ml_listening, ml_device_address, ml_device where ml_listening.ml_user = ? and ml_listening.listening = 'y' and ml_listening.device_name = ml_device_address.device_name and ml_device_address.active = 'y' and ml_device.device_name = ml_listening.device_name";
    static public final String ADDRESS_DEACTIVATION_DEFAULT =
        "update ml_device_address set active = 'n' where device_name = ? and medium = ? and address = ?";

    // Column indexes of query in request_cursor
    static public final int QUERY_CIDX_REQUEST_ID = 1;
    /**
     * Columns 6 and 7 are optional. gatherRequests reads them only when the cursor returns at
     * least seven columns, and it checks this once per connection.
     */
    static public final int QUERY_CIDX_GATEWAY = 2;
    static public final int QUERY_CIDX_SUBJECT = 3;
    static public final int QUERY_CIDX_CONTENT = 4;
    static public final int QUERY_CIDX_ADDRESS = 5;
    static public final int QUERY_CIDX_RESEND_MINUTE = 6;
    static public final int QUERY_CIDX_MINUTE_TO_LIVE = 7;

    // Parameter indexes of request_delete (PIDX_ stands for Parameter IDX)
    static public final int REMOVE_PIDX_REQUEST_ID = 1;

    // Parameter indexes of recipient_tracking_cursor
    // e.g. select device_name from ml_listening where ml_user = ? and listening = 'y'
    static public final int RECIPIENT_TRACKING_PIDX_NAME = 1;

    // Column indexes of recipient_tracking_cursor (i.e. column index of the recipient_tracking_cursor)
    // e.g. select ml_listening.device_name,
    //             ml_device_address.medium,
    //             ml_device_address.address,
    //             ml_device.listener_protocol,
    //             ml_device_address.last_modified
    static public final int RECIPIENT_TRACKING_CIDX_DEVICE = 1;
    static public final int RECIPIENT_TRACKING_CIDX_MEDIUM = 2;
    static public final int RECIPIENT_TRACKING_CIDX_ADDRESS = 3;
    static public final int RECIPIENT_TRACKING_CIDX_PROTOCOL = 4;
    static public final int RECIPIENT_TRACKING_CIDX_ADDRESS_TS = 5;

    // Parameter indexes of address_deactivation
    // e.g. update ml_device_address set active = 'n' where device_name = ? and medium = ? and address = ?
    static public final int ADDRESS_DEACTIVATION_PIDX_DEVICE = 1;
    /**
     * Binding goes by these positions, so a custom address_deactivation must have exactly these
     * three markers in this order.
     */
    static public final int ADDRESS_DEACTIVATION_PIDX_MEDIUM = 2;
    static public final int ADDRESS_DEACTIVATION_PIDX_ADDRESS = 3;

    /**
     * The counter is shared by all instances and synchronized on the class, so notifiers that
     * initialise at the same time get distinct ids. It only increases, so once MAX_NOTIFIER ids
     * have been handed out in the process, any further init fails.
     */
    static synchronized private int getNextId() {
        return _nextId++;
    }

    public int getId() {
        return _id;
    }

    /**
     * Throws on any property key that is not one of the sixteen known tags, and names that key in
     * the message. Only key names are checked here; values are parsed later in init.
     */
    public void verifyAllPropertyNames() throws Exception {
        Enumeration enumeration = getProperties().propertyNames();
        while (enumeration.hasMoreElements()) {
            String p = (String) enumeration.nextElement();
            if (p.equals(CONNECT_STRING_TAG))
                continue;
            if (p.equals(ISOLATION_TAG))
                continue;
            if (p.equals(POLL_EVERY_TAG))
                continue;
            if (p.equals(GUI_TAG))
                continue;
            if (p.equals(BEGIN_CONNECTION_TAG))
                continue;
            if (p.equals(BEGIN_POLL_TAG))
                continue;
            if (p.equals(SHUTDOWN_QUERY_TAG))
                continue;
            if (p.equals(REQUEST_CURSOR_TAG))
                continue;
            if (p.equals(REQUEST_DELETE_TAG))
                continue;
            if (p.equals(CONFIRM_HANDLER_TAG))
                continue;
            if (p.equals(ERR_HANDLER_TAG))
                continue;
            if (p.equals(RECIPIENT_TRACKING_CURSOR_TAG))
                continue;
            if (p.equals(ADDRESS_DEACTIVATION_TAG))
                continue;
            if (p.equals(END_POLL_TAG))
                continue;
            if (p.equals(END_CONNECTION_TAG))
                continue;
            if (p.equals(DESCRIPTION_TAG))
                continue;
            throw new Exception(IResource.getString("NOTIFIER_INVALID_TAG", p));
        }
    }

    /**
     * Must run once before the thread exists. It reads every property, leaving null for optional
     * SQL texts that are absent; request_cursor is the only required one. State from any earlier
     * run is reset, an id is taken, and the values are logged before the isolation range is
     * checked, so the log shows a bad value.
     */
    public void init() throws Exception {
        verifyAllPropertyNames();
        Properties p = getProperties();
        _connectString = p.getProperty(CONNECT_STRING_TAG);
        // A non-numeric isolation value throws NumberFormatException, which propagates out of
        // init.
        _isolation = Integer.parseInt(p.getProperty(ISOLATION_TAG, ISOLATION_DEFAULT));
        _pollEvery = (int) Manager.parseTimeToSecond(p.getProperty(POLL_EVERY_TAG, POLL_EVERY_DEFAULT));
        _gui = p.getProperty(GUI_TAG, GUI_DEFAULT);
        _beginConnection = p.getProperty(BEGIN_CONNECTION_TAG);
        _beginPoll = p.getProperty(BEGIN_POLL_TAG);
        _shutdownQuery = p.getProperty(SHUTDOWN_QUERY_TAG);
        _requestCursor = p.getProperty(REQUEST_CURSOR_TAG);
        _requestDelete = p.getProperty(REQUEST_DELETE_TAG);
        _ackHandler = p.getProperty(CONFIRM_HANDLER_TAG);
        _errHandler = p.getProperty(ERR_HANDLER_TAG);
        _recipientTrackingCursor = p.getProperty(RECIPIENT_TRACKING_CURSOR_TAG, RECIPIENT_TRACKING_CURSOR_DEFAULT);
        // An empty string stores null, so connectDB prepares no statement for it. Unlike a missing
        // property, which takes the default query, this disables the feature.
        if (_recipientTrackingCursor.equals("")) {
            _recipientTrackingCursor = null;
        }
        _addressDeactivation = p.getProperty(ADDRESS_DEACTIVATION_TAG, ADDRESS_DEACTIVATION_DEFAULT);
        if (_addressDeactivation.equals("")) {
            _addressDeactivation = null;
        }
        _endPoll = p.getProperty(END_POLL_TAG);
        _endConnection = p.getProperty(END_CONNECTION_TAG);
        if (_requestCursor == null) {
            throw new Exception(IResource.getString("NOTIFIER_MISSING_REQ_CURSOR", getName()));
        }
        _shutdown = false;
        _lastPollBeginMillis = 0;
        // Long.MAX_VALUE means no resend or ack timeout is pending, so updateCounter falls back to
        // the plain poll interval.
        _minResendMillis = Long.MAX_VALUE;
        _nextPollLabel = null;
        // An existing map is kept when init runs on an object that already has one, so request ids
        // gathered earlier are still treated as known.
        if (_notificationIdMap == null) {
            _notificationIdMap = Collections.synchronizedMap(new HashMap());
        }
        _beginPollStmt = null;
        _requestCursorStmt = null;
        _requestDeleteStmt = null;
        _endPollStmt = null;
        _id = getNextId();
        if (_id >= MAX_NOTIFIER) {
            throw new Exception(IResource.getString("NOTIFIER_TOO_MANY"));
        }
        printInfoLn(1, "id: " + _id);
        printInfoLn(1, "connect_string: " + _connectString);
        printInfoLn(1, "isolation: " + _isolation);
        printInfoLn(1, "poll_every: " + Manager.secondToTimeString(_pollEvery));
        printInfoLn(1, "gui: " + _gui);
        printInfoLn(1, "begin_connection: " + _beginConnection);
        printInfoLn(1, "begin_poll: " + _beginPoll);
        printInfoLn(1, "shutdown_query: " + _shutdownQuery);
        printInfoLn(1, "request_cursor: " + _requestCursor);
        printInfoLn(1, "request_delete: " + _requestDelete);
        printInfoLn(1, "end_poll: " + _endPoll);
        printInfoLn(1, "end_connection: " + _endConnection);
        // Only 0 to 3 pass this check. That leaves setIsolation's default branch reached by 1
        // alone.
        if (_isolation < 0 || _isolation > 3) {
            throw new Exception(IResource.getString("NOTIFIER_INVALID_ISO", String.valueOf(_isolation)));
        }
        // If connectDB, updateCounter or createGui throws, the thread is never started, so cleanUp
        // will not run for this object.
        try {
            connectDB();
            updateCounter();
            createGui();
        } catch (Exception e) {
            // The thread that cleans up never starts, so a connection already open is closed here.
            if (_dbconn != null) {
                _dbconn.close();
            }
            throw e;
        }
        // As a daemon the thread does not keep the JVM alive on its own. Its name matches the
        // window title.
        _thread.setDaemon(true);
        _thread.setName(IResource.getString("MOBILINK_NOTIFIER_TITLE") + "(" + getName() + ")");
        _thread.start();
    }

    // connect to the backend database and also execute any optional SQL statements,
    // and also prepare client and connection scope statements
    private void connectDB() throws Exception {
        // With a connect string, the bridge driver class is loaded so it can register with
        // DriverManager, and the connection goes through a jdbc:odbc: URL. Without one, the server
        // context provides the connection, and a missing context fails. handleSQLException also
        // calls this method to reconnect, so each statement field is overwritten with one prepared
        // on the new connection.
        if (_connectString != null) {
            Class.forName("welredex.ml.jdbcodbc.IDriver");
            _dbconn = (IConnection) DriverManager.getConnection("jdbc:odbc:" + _connectString);
        } else {
            if (getServerContext() == null) {
                throw new Exception(IResource.getString("NOTIFIER_MISSING_CONNECT_STR", getName()));
            }
            _dbconn = (IConnection) getServerContext().makeConnection();
        }
        if (_dbconn == null) {
            throw new Exception(IResource.getString("DB_CONN_FAILED"));
        }
        printLn(IResource.getString("CONNECTED_TO_DB"));
        // Isolation is set before any SQL runs. A level that cannot be confirmed throws, aborting
        // the connect or the reconnect attempt.
        setIsolation();
        if (_beginConnection != null) {
            Statement stmt = _dbconn.createStatement();
            stmt.execute(_beginConnection);
            stmt.close();
            // begin_connection is committed directly, whatever the auto-commit mode is.
            _dbconn.commit();
        }
        // The mode is read after begin_connection has run, so that SQL can change it. When it is
        // on, commit() skips explicit commits.
        _autoCommit = _dbconn.getAutoCommit();
        if (_beginPoll != null) {
            _beginPollStmt = _dbconn.prepareStatement(_beginPoll);
        }
        if (_shutdownQuery != null) {
            _shutdownQueryStmt = _dbconn.prepareStatement(_shutdownQuery);
        }
        _requestCursorStmt = _dbconn.prepareStatement(_requestCursor);
        if (_requestCursorStmt == null) {
            throw new Exception(IResource.getString("REQ_CUR_PREPARE_FAILED"));
        }
        // Reset so the first gatherRequests on this connection counts the cursor's columns again.
        _haveResendColumnsIsKnown = false;
        if (_requestDelete != null) {
            _requestDeleteStmt = _dbconn.prepareStatement(_requestDelete);
        }
        if (_ackHandler != null) {
            _ackHandlerStmt = _dbconn.prepareCall(_ackHandler);
            // Handlers are calls whose first marker is an integer out parameter that receives an
            // action code. The count of markers tells callAckHandler and callErrHandler how many
            // inputs to bind. For example, '{ ? = call h(?, ?) }' counts 3, so the notification
            // code and the request id are bound.
            _ackHandlerStmt.registerOutParameter(1, Types.INTEGER);
            _ackHandlerParamCount = countParameters(_ackHandler);
        }
        if (_errHandler != null) {
            _errHandlerStmt = _dbconn.prepareCall(_errHandler);
            _errHandlerStmt.registerOutParameter(1, Types.INTEGER);
            _errHandlerParamCount = countParameters(_errHandler);
        }
        if (_endPoll != null) {
            _endPollStmt = _dbconn.prepareStatement(_endPoll);
        }
        if (_recipientTrackingCursor != null) {
            _recipientTrackingStmt = _dbconn.prepareStatement(_recipientTrackingCursor);
        }
        if (_addressDeactivation != null) {
            _addressDeactivationStmt = _dbconn.prepareStatement(_addressDeactivation);
        }
    }

    // if this is a temporary error (like network error), reconnect to database
    private void handleSQLException() {
        // Runs on the poll thread after work catches a SQLException. If the connection is not
        // reported dead, it only waits a second, and the next poll retries on the same connection.
        // If that check itself fails, the notifier shuts down. Otherwise it keeps closing the
        // connection and reconnecting until one attempt succeeds or shutdown is requested.
        int failureCount = 0;
        // failureThreshold is the failure count at which the next failure message is printed. It
        // doubles up to 512 and then grows by 360, so messages come after failures 2, 4, 8 … 256,
        // 512, 872, 1232 and so on.
        int failureThreshold = 2;
        try {
            if (_dbconn.getNumAttr(IConnection.ATTR_CONNECTION_DEAD) != 1) {
                // Don't try to reconnect if the server isn't really down
                Thread.sleep(1000);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            shutdownFromInternalThread();
            return;
        }
        printInfoLn(0, IResource.getString("RECONNECTING_TO_DB"));
        if (_guiShown) {
            // _nextPollLabel exists whenever _guiShown is true, because createGui creates the
            // label before it sets the flag.
            _nextPollLabel.setText("next poll: " + IResource.getString("NOTIFIER_POLL_ONCE_RECONNECTED"));
        }
        // The loop checks _shutdown on every pass, so stopping the notifier ends the reconnect
        // attempts.
        while (!_shutdown) {
            ++failureCount;
            // The connection of the last attempt, and with it its statements, is closed first.
            try {
                _dbconn.close();
            } catch (Exception e) {
            }
            try {
                connectDB();
                break;
            } catch (Exception e) {
                try {
                    // Waits 2 s after each of the first 29 failed attempts and 10 s from the 30th
                    // on. An interrupted sleep shuts the notifier down.
                    Thread.sleep(failureCount < 30 ? 2000 : 10000);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    shutdownFromInternalThread();
                    break;
                }
                if (failureCount >= failureThreshold) {
                    printErrLn(IResource.getString("NOTIFIER_FAILED_TO_RECONNECT", String.valueOf(failureCount)));
                    if (failureThreshold <= 256) {
                        failureThreshold *= 2;
                    } else {
                        failureThreshold += 360;
                    }
                }
            }
        }
    }

    // Set the connection's transaction isolation level and verify it
    private void setIsolation() throws Exception {
        // Maps the configured 0 to 3 onto JDBC levels; 1 takes the default branch, READ COMMITTED.
        // A driver that rejects the level only logs the error. The level the connection then
        // reports is compared with the one asked for, and any difference throws.
        int iso = 0;
        String expected = ISO_UNKNOWN;
        _dbconn.setAllowTransactionControl(true);
        try {
            switch (_isolation) {
                case 0:
                    iso = Connection.TRANSACTION_READ_UNCOMMITTED;
                    expected = ISO_READ_UNCOMMITTED;
                    break;
                case 2:
                    iso = Connection.TRANSACTION_REPEATABLE_READ;
                    expected = ISO_REPEATABLE_READ;
                    break;
                case 3:
                    iso = Connection.TRANSACTION_SERIALIZABLE;
                    expected = ISO_SERIALIZABLE;
                    break;
                default:
                    iso = Connection.TRANSACTION_READ_COMMITTED;
                    expected = ISO_READ_COMMITTED;
                    break;
            }
            _dbconn.setTransactionIsolation(iso);
        } catch (SQLException e) {
            e.printStackTrace(); //keep trying
        }
        String actual = ISO_UNKNOWN;
        // A reported code that matches none of these cases leaves actual at UNKNOWN. expected is
        // never UNKNOWN after the first switch, so that case also throws.
        switch (_dbconn.getTransactionIsolation()) {
            case IConnection.TRANSACTION_READ_UNCOMMITTED:
                actual = ISO_READ_UNCOMMITTED;
                break;

            case IConnection.TRANSACTION_READ_COMMITTED:
                actual = ISO_READ_COMMITTED;
                break;

            case IConnection.TRANSACTION_REPEATABLE_READ:
                actual = ISO_REPEATABLE_READ;
                break;

            case IConnection.TRANSACTION_SERIALIZABLE:
                actual = ISO_SERIALIZABLE;
                break;
            case IConnection.TRANSACTION_NONE:
                actual = ISO_NONE;
                break;
        }
        if (!expected.equals(actual)) {
            throw new Exception(IResource.getString("UNEXPECTED_ISOLATION", actual, expected));
        }
    }

    /**
     * Requires recipient tracking to be enabled, and uses p._address as the user to look up. Every
     * row overwrites p._device and p._protocol, so the last row decides those. The last UDP row
     * sets the UDP address. Other rows compete by timestamp: the newest wins, and a tie goes to
     * the later row. For example, carrier A at 10:00 followed by carrier B at 09:00 keeps A.
     */
    public void fillTrackedAddresses(DTNotification p) throws Exception {
        _recipientTrackingStmt.setString(RECIPIENT_TRACKING_PIDX_NAME, p._address);
        ResultSet rs = _recipientTrackingStmt.executeQuery();
        Timestamp latestTs = null;
        String smsEmailAddressCarrier = null;
        String smsEmailAddress = null;
        p._udpAddress = null;
        p._emailAddress = null;
        while (rs.next()) {
            p._device = rs.getString(RECIPIENT_TRACKING_CIDX_DEVICE);
            String medium = rs.getString(RECIPIENT_TRACKING_CIDX_MEDIUM);
            String address = rs.getString(RECIPIENT_TRACKING_CIDX_ADDRESS);
            p._protocol = rs.getInt(RECIPIENT_TRACKING_CIDX_PROTOCOL);
            Timestamp addrTs = rs.getTimestamp(RECIPIENT_TRACKING_CIDX_ADDRESS_TS);
            // A listener protocol below 2 switches off delivery and action tracking. A later row
            // with a higher protocol does not switch them back on.
            if (p._protocol < 2) {
                p._isTrackingDelivery = false;
                p._isTrackingAction = false;
            }
            if (medium.equals(MEDIUM_UDP)) {
                p._udpAddress = address;
            } else {
                if (latestTs != null && addrTs.before(latestTs)) {
                    continue;
                }
                latestTs = addrTs;
                smsEmailAddressCarrier = medium;
                smsEmailAddress = address;
            }
        }
        rs.close();
        // The winning medium names a carrier, which turns the address into an e-mail address. If
        // no carrier matches, an error is logged and _emailAddress stays null.
        if (smsEmailAddressCarrier != null) {
            Carrier carrier = getManager().getCarrier(smsEmailAddressCarrier);
            if (carrier == null) {
                printErrLn(IResource.getString("NOTIFIER_NO_CARRIER", smsEmailAddressCarrier));
            } else {
                p._emailAddress = carrier.getSMSEmailAddress(smsEmailAddress);
            }
        }
    }

    /**
     * _finiing tells cleanUp not to remove this notifier from its manager. shutdown then blocks
     * until the poll thread has finished.
     */
    public void fini() {
        _finiing = true;
        shutdown();
    }

    public String getPrintLabel() {
        return "Notifier(" + getName() + ")";
    }

    public Connection getDatabaseConnection() {
        return _dbconn;
    }

    /**
     * This is the body of the thread that init starts. _counter holds milliseconds and is reduced
     * in slices of at most 1000 ms, so a shutdown or Poll now is seen within about a second. For
     * example, 2500 ms left sleeps 1000, 1000 and 500 ms, then polls.
     */
    public void run() {
        printInfoLn(1, IResource.getString("START_OK"));
        while (!_shutdown) {
            if (_counter <= 0) {
                // The start time is stored before work runs. Resend and timeout checks and the
                // next wait are therefore measured from the start of the poll, not its end.
                _lastPollBeginMillis = System.currentTimeMillis();
                work();
                updateCounter();
            } else {
                long sleepMillis = Math.min(_counter, 1000);
                try {
                    Thread.sleep(sleepMillis);
                } catch (InterruptedException e) {
                }
                // Under the lock, so a Poll now or slider change made meanwhile is not lost.
                synchronized (this) {
                    _counter -= sleepMillis;
                }
                printInfoLn(100, IResource.getString("COUNT_DOWN", String.valueOf(_counter)));
            }
        }
        printInfoLn(1, IResource.getString("SHUTDOWN"));
        cleanUp();
    }

    /**
     * Closes and nulls each prepared statement, runs end_connection with a commit, then closes the
     * connection. Unless fini started the shutdown, it removes the notifier from its manager. It
     * is synchronized and ends with notifyAll, which wakes shutdown callers waiting on this
     * object. A SQLException while closing statements skips the remaining statement closes and
     * end_connection.
     */
    private synchronized void cleanUp() {
        try {
            if (_beginPollStmt != null) {
                _beginPollStmt.close();
                _beginPollStmt = null;
            }
            if (_shutdownQueryStmt != null) {
                _shutdownQueryStmt.close();
                _shutdownQueryStmt = null;
            }
            if (_requestCursorStmt != null) {
                _requestCursorStmt.close();
                _requestCursorStmt = null;
            }
            if (_requestDeleteStmt != null) {
                _requestDeleteStmt.close();
                _requestDeleteStmt = null;
            }
            if (_ackHandlerStmt != null) {
                _ackHandlerStmt.close();
                _ackHandlerStmt = null;
            }
            if (_errHandlerStmt != null) {
                _errHandlerStmt.close();
                _errHandlerStmt = null;
            }
            if (_recipientTrackingStmt != null) {
                _recipientTrackingStmt.close();
                _recipientTrackingStmt = null;
            }
            if (_addressDeactivationStmt != null) {
                _addressDeactivationStmt.close();
                _addressDeactivationStmt = null;
            }
            if (_endPollStmt != null) {
                _endPollStmt.close();
                _endPollStmt = null;
            }
            // end_connection runs only when both the connection and the text are present. Its
            // commit goes through commit(), so auto-commit is respected.
            if (_dbconn != null && _endConnection != null) {
                Statement stmt = _dbconn.createStatement();
                stmt.execute(_endConnection);
                stmt.close();
                commit();
            }
        } catch (SQLException e) {
            e.printStackTrace();
            // eat the exception, going to die anyway.
        }
        // Closed after any failure above too; closing the connection also closes its statements.
        try {
            if (_dbconn != null) {
                _dbconn.close();
                _dbconn = null;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (!_finiing) {
            getManager().removeNotifier(getName());
        }
        notifyAll();
    }

    /**
     * Reads column 1 of the shutdown query's first row with Manager.isYes and Manager.isNo. A yes
     * stops the notifier from inside the thread and returns true, and the caller then skips the
     * rest of the poll. No row, a no, or an unrecognised value (which is logged) all return false
     * and polling continues.
     */
    private boolean isToldByDatabaseToShutdown() throws Exception {
        if (_shutdownQueryStmt == null) {
            return false;
        }
        printInfoLn(3, IResource.getString("NOTIFIER_EXEC_SHUTDOWN_QUERY"));
        ResultSet rs = _shutdownQueryStmt.executeQuery();
        commit();
        if (rs.next()) {
            String shutdown = rs.getString(1);
            rs.close();
            if (Manager.isYes(shutdown)) {
                shutdownFromInternalThread();
                return true;
            }
            if (Manager.isNo(shutdown)) {
                return false;
            }
            printErrLn(IResource.getString("MGR_INVALID_YES_NO_VALUE", "shutdown_query", getName()));
            return false;
        }
        rs.close();
        return false;
    }

    /**
     * Performs one poll. Exceptions are caught so the thread keeps running, and only a
     * SQLException leads to handleSQLException. A step that throws skips the remaining steps,
     * including end_poll, until the next poll.
     */
    private void work() {
        try {
            printInfoLn(3, IResource.getString("NOTIFIER_POLL"));
            if (_beginPollStmt != null) {
                printInfoLn(3, IResource.getString("NOTIFIER_EXEC_BEGIN_POLL"));
                _beginPollStmt.execute();
                commit();
            }
            if (isToldByDatabaseToShutdown()) {
                return;
            }
            gatherRequests();
            processRequests();
            if (_endPollStmt != null) {
                printInfoLn(3, IResource.getString("NOTIFIER_EXEC_END_POLL"));
                _endPollStmt.execute();
                commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof SQLException) {
                handleSQLException();
            }
        }
    }

    /**
     * Fails init unless the gui value is a yes or a no. The slider covers 1 to 10000 seconds and
     * starts at _pollEvery, so a poll interval outside that range makes the JSlider constructor
     * throw IllegalArgumentException, which fails init.
     */
    private void createGui() throws Exception {
        if (!Manager.yesNoOrThrow(getName(), GUI_TAG, _gui)) {
            _guiShown = false;
            return;
        }
        try {
            // If the look and feel cannot be set, the error is ignored and the current one stays.
            UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
        } catch (Exception e) {
        }
        JButton stopButton = new JButton("Stop");
        JButton checkNowButton = new JButton("Poll now");
        JLabel intervalLabel = new JLabel("Interval: " + Manager.secondToTimeString(_pollEvery));
        JSlider intervalSlider = new JSlider(1, 10000, _pollEvery);
        // updateNextPollLabel checks this label for null, so next-poll times are still logged when
        // there is no window.
        _nextPollLabel = new JLabel();
        GuiListener guiListener = new GuiListener(this, stopButton, checkNowButton, intervalSlider, intervalLabel);
        stopButton.addActionListener(guiListener);
        checkNowButton.addActionListener(guiListener);
        intervalSlider.addChangeListener(guiListener);
        intervalLabel.setLabelFor(intervalSlider);
        JPanel guiPane = new JPanel();
        guiPane.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        guiPane.setLayout(new GridLayout(0, 1));
        guiPane.add(checkNowButton);
        guiPane.add(intervalLabel);
        guiPane.add(intervalSlider);
        guiPane.add(_nextPollLabel);
        guiPane.add(stopButton);
        _guiFrame = new JFrame(IResource.getString("MOBILINK_NOTIFIER_TITLE") + "(" + getName() + ")");
        _guiFrame.setIconImage(Images.getNotifier());
        // _guiShown decides whether shutdown paths dispose the frame and whether
        // handleSQLException writes to the label.
        _guiShown = true;
        _guiFrame.getContentPane().add(guiPane, BorderLayout.CENTER);
        _guiFrame.addWindowListener(guiListener);
        _guiFrame.pack();
        Dimension dimension = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension frameSize = _guiFrame.getSize();
        // Centres the packed frame. For example, a 1920x1080 screen and a 200x300 frame give the
        // location (860, 390).
        _guiFrame.setLocation((dimension.width - frameSize.width)/2, (dimension.height - frameSize.height)/2);
        _guiFrame.setVisible(true);
    }

    /**
     * _autoCommit is read once per connect in connectDB, so changes made to the mode later are not
     * seen here.
     */
    private void commit() throws SQLException {
        if (_autoCommit) {
            return;
        }
        printInfoLn(10, IResource.getString("DB_COMMIT"));
        _dbconn.commit();
    }

    /**
     * Reads every row of request_cursor. An id already in the map only has _inQueryResult set,
     * which marks it as still present in the database. A new id becomes a Notification from the
     * gateway named in column 2 and is added to the map. Rows that name an unknown gateway are
     * logged and skipped, so they are read again on each poll.
     */
    private void gatherRequests() throws Exception {
        ResultSet rs = _requestCursorStmt.executeQuery();
        if (!_haveResendColumnsIsKnown) {
            // Counted once per connection: with seven or more columns, columns 6 and 7 are read as
            // resend and lifetime values.
            _haveResendColumns = rs.getMetaData().getColumnCount() >= QUERY_CIDX_MINUTE_TO_LIVE;
            _haveResendColumnsIsKnown = true;
        }
        while (rs.next()) {
            Integer requestId = new Integer(rs.getInt(QUERY_CIDX_REQUEST_ID));
            printInfoLn(10, IResource.getString("READING_REQUEST", String.valueOf(requestId)));
            if (_notificationIdMap.containsKey(requestId)) {
                printInfoLn(10, IResource.getString("READ_SEEN_REQUEST"));
                Notification p = (Notification) _notificationIdMap.get(requestId);
                p._inQueryResult = true;
                continue;
            }
            String gatewayName = rs.getString(QUERY_CIDX_GATEWAY);
            String subject = rs.getString(QUERY_CIDX_SUBJECT);
            String content = rs.getString(QUERY_CIDX_CONTENT);
            String address = rs.getString(QUERY_CIDX_ADDRESS);
            // A null subject or content becomes an empty string before it reaches the gateway.
            if (subject == null) {
                subject = "";
            }
            if (content == null) {
                content = "";
            }
            long resendInSecond = 0;
            long ttlInSecond = 0;
            // Resend and lifetime are used only when both are non-null; otherwise both stay 0.
            // Values are parsed to seconds and passed on in milliseconds, so 300 s becomes 300000.
            if (_haveResendColumns) {
                String resendBuff = rs.getString(QUERY_CIDX_RESEND_MINUTE);
                if (resendBuff != null) {
                    String ttlInBuff = rs.getString(QUERY_CIDX_MINUTE_TO_LIVE);
                    if (ttlInBuff != null) {
                        resendInSecond = Manager.parseTimeToSecond(resendBuff, 60);
                        ttlInSecond = Manager.parseTimeToSecond(ttlInBuff, 60);
                    }
                }
            }
            Gateway g = getManager().getGateway(gatewayName);
            if (g == null) {
                printErrLn(IResource.getString("GATEWAY_NOT_FOUND", gatewayName));
                continue;
            }
            // Every notification made in this poll gets the poll's start time as its reference
            // time.
            Notification p = g.createNotification(this, requestId, subject, content, address,
                                                  resendInSecond * 1000, ttlInSecond * 1000, _lastPollBeginMillis);
            printInfoLn(10, IResource.getString("READ_NEW_REQUEST") + p.toString());
            _notificationIdMap.put(requestId, p);
        }
        rs.close();
        commit();
    }

    // sort of garbage collection
    private void processRequests() {
        // Reset on each poll, so only sends and ack timeouts still pending after this pass shorten
        // the next wait. Each entry seen in this poll's query gets ack handling and is then sent,
        // timed out or expired. Entries the query no longer returns are deleted. Deleted entries
        // leave the map.
        _minResendMillis = Long.MAX_VALUE;
        for (Iterator i = _notificationIdMap.values().iterator(); i.hasNext();) {
            Notification p = (Notification) i.next();
            printInfoLn(10, IResource.getString("PROCESSING_REQUEST", String.valueOf(p._id)));
            if (p._inQueryResult) {
                // The flag is cleared, so the request stays alive only if the next gatherRequests
                // sees its row again.
                p._inQueryResult = false;
                p.handleAckIfAny();
                if (p._state != Notification.STATE_DELETED) {
                    if (p.isAlive(_lastPollBeginMillis)) {
                        // send every Notification regardless of delivery/ack
                        long nextSendInMillis = p.timeToSendFromNow(_lastPollBeginMillis);
                        // A send due within 500 ms is made now rather than a poll later. For
                        // example, 300 ms left sends now, while 20000 ms left caps
                        // _minResendMillis at 20000.
                        if (nextSendInMillis < 500) {
                            printInfoLn(10, IResource.getString("TIME_TO_SEND"));
                            p.send();
                        } else {
                            printInfoLn(10, IResource.getString("NOT_YET_TIME_TO_SEND"));
                            _minResendMillis = Math.min(_minResendMillis, nextSendInMillis);
                        }
                    } else if (p.requireConfirmation()) {
                        // Once the notification's lifetime is over, an ack timeout due within 500
                        // ms calls the error handler. A handler result of 0 becomes a fallback
                        // delivery. The request is deleted unless the action leaves it waiting for
                        // an ack again.
                        if (p.ackTimeoutFromNow(_lastPollBeginMillis) < 500) {
                            printInfoLn(3, IResource.getString("NOTIFIER_CONFIRM_TIMEOUT"));
                            int errHandlerResult = callErrHandler(p, Notification.ERR_CONFIRM_TIMEOUT);
                            if (errHandlerResult == INTERNAL_DEFAULT) {
                                errHandlerResult = INTERNAL_FALLBACK_DELIVERY;
                            }
                            internalAction(errHandlerResult, p);
                            if (!p.isWaitingForAck()) {
                                deleteRequestFromDb(p);
                            }
                        } else {
                            printInfoLn(10, IResource.getString("NOTIFIER_WAITING_FOR_ACK"));
                        }
                    } else {
                        printInfoLn(10, IResource.getString("NOTIFIER_DELETE_EXPIRED_REQUEST"));
                        deleteRequestFromDb(p);
                    }
                }
            } else {
                // The request cursor did not return this id in this poll. request_delete is still
                // run for it, and the entry leaves the map below.
                printInfoLn(10, IResource.getString("NOTIFIER_REQUEST_EXTINGUISHED"));
                deleteRequestFromDb(p);
            }
            // Make sure delivery with ack request is deleted to avoid request loop
            if (p.requireConfirmation() && !p.isAlive(_lastPollBeginMillis) && !p.isWaitingForAck()) {
                deleteRequestFromDb(p);
            }
            // STATE_DELETED is what deleteRequestFromDb sets. Such entries leave the map here through
            // the iterator.
            if (p._state == Notification.STATE_DELETED) {
                i.remove();
            } else if (p.isWaitingForAck()) {
                // A notification still waiting for an ack caps the next wait at its ack timeout,
                // so the poll that handles the timeout is not delayed by the full interval.
                _minResendMillis = Math.min(_minResendMillis, p.ackTimeoutFromNow(_lastPollBeginMillis));
            }
        }
    }

    /**
     * Idempotent. The state is set to STATE_DELETED before the delete, so a failed delete or a missing
     * request_delete still marks the notification as removed.
     */
    public void deleteRequestFromDb(Notification p) {
        if (p._state == Notification.STATE_DELETED) {
            return;
        }
        p._state = Notification.STATE_DELETED;
        // Without request_delete only the state is changed and a line is logged.
        if (_requestDeleteStmt != null) {
            printInfoLn(3, IResource.getString("NOTIFIER_REMOVE_REQUEST", String.valueOf(p._id)));
            try {
                _requestDeleteStmt.setInt(REMOVE_PIDX_REQUEST_ID, p._id);
                _requestDeleteStmt.executeUpdate();
                // A failed delete is only logged, and the notification still leaves the map in
                // processRequests.
                commit();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else {
            printInfoLn(10, IResource.getString("NOT_REMOVE_REQUEST"));
        }
    }

    /**
     * Shows the wall-clock time of the next poll, which is fromTimeMillis plus the remaining
     * _counter. java.sql.Time prints it as hh:mm:ss.
     */
    private void updateNextPollLabel(long fromTimeMillis) {
        Time nextPollAt = new Time(fromTimeMillis + _counter);
        if (_nextPollLabel != null) {
            _nextPollLabel.setText("next poll: " + nextPollAt.toString());
        }
        printInfoLn(10, IResource.getString("NEXT_POLL", nextPollAt.toString()));
    }

    /**
     * Called from the slider listener. The countdown moves by the change in the interval, so time
     * already waited still counts. With 30 s set and 10 s left, moving to 60 s leaves 40 s. Moving
     * to 5 s leaves -15 s, and run polls at its next check.
     */
    synchronized final void setIntervalAndUpdateCounter(int second) {
        _counter += (second - _pollEvery)*1000;
        _pollEvery = second;
        updateNextPollLabel(System.currentTimeMillis());
    }

    /**
     * The next wait is the smaller of the interval and _minResendMillis, minus the time since the
     * poll began, and never less than 500 ms. For example, a 30 s interval, a resend due in 12000
     * ms and a 2000 ms poll give 10000 ms. During init _lastPollBeginMillis is 0, so the first
     * poll comes 500 ms after start.
     */
    private synchronized void updateCounter() {
        long now = System.currentTimeMillis();
        long passed = now - _lastPollBeginMillis;
        _counter = Math.max(500, Math.min(_pollEvery*1000, _minResendMillis) - passed);
        updateNextPollLabel(now);
    }

    /**
     * run notices the zero at its next check, within about a second, because its sleep is not
     * interrupted. shutdown also uses this to end the countdown.
     */
    public synchronized void pollNow() {
        _counter = 0;
    }

    /**
     * Used on the poll thread, where shutdown would wait on its own thread. It only disposes the
     * window and sets the flag, so run leaves its loop and calls cleanUp.
     */
    private synchronized void shutdownFromInternalThread() {
        if (_guiShown) {
            _guiFrame.dispose();
        }
        _shutdown = true;
    }

    /**
     * Called from other threads, including the GUI. It sets the flag, zeroes the countdown, and
     * waits on this object in one-second slices until the poll thread ends. wait releases the
     * lock, so the synchronized cleanUp can run meanwhile. If the wait is interrupted, cleanUp
     * runs on this thread instead.
     */
    final synchronized void shutdown() {
        _shutdown = true;
        pollNow();
        while (_thread.isAlive()) {
            try {
                wait(1000);
            } catch (Exception e) {
                e.printStackTrace();
                cleanUp();
                break;
            }
        }
        if (_guiShown) {
            _guiFrame.dispose();
        }
        notifyAll();
    }

    /**
     * Used when the window is being closed. Clearing _guiShown makes shutdown skip disposing the
     * frame.
     */
    final void shutdownWithoutGui() {
        _guiShown = false;
        shutdown();
    }

    public boolean isAlive() {
        return _thread.isAlive();
    }

    /**
     * Blocks until the poll thread ends. An interrupt makes it return early, silently.
     */
    public void join() {
        try {
            _thread.join();
        } catch (Exception e) {
        }
    }

    // count '?'s in p ignoring those in literals and quoted identifiers
    public static int countParameters(String p) {
        int n = 0;
        // Holds the quote that opened the current literal or identifier, or '\0' outside quotes.
        // The other kind of quote inside it is plain text, and a doubled quote closes and reopens,
        // leaving the count unchanged. For example, "call p(?, 'a?')" counts 1.
        char literalQuote = '\0';
        for (int i = 0; i < p.length(); ++i) {
            char c = p.charAt(i);
            switch (c) {
                default:
                    break;

                case '"':
                case '\'': {
                    if (literalQuote == '\0') {
                        // start new quote
                        literalQuote = c;
                    } else if (literalQuote == c) {
                        // end current quote
                        literalQuote = '\0';
                    }
                    break;
                }

                case '?': {
                    if (literalQuote == '\0') {
                        ++n;
                    }
                    break;
                }
            }
        }
        return n;
    }

    /**
     * Returns the action code from out parameter 1, or INTERNAL_DEFAULT when there is no handler
     * or the call fails. Markers are bound in a fixed order, up to the counted number: 2 notResp,
     * 3 request id, 4 ack code, 5 device, 6 respondent, 7 action return, 8 action, 9 gateway name,
     * 10 address, 11 subject, 12 content.
     */
    public int callAckHandler(Notification p, Ack ack, int notResp) {
        int result = INTERNAL_DEFAULT;
        if (_ackHandlerStmt == null) {
            return result;
        }
        try {
            if (_ackHandlerParamCount >= 2) {
                _ackHandlerStmt.setInt(2, notResp);
                if (_ackHandlerParamCount >= 3) {
                    _ackHandlerStmt.setInt(3, p._id);
                    if (_ackHandlerParamCount >= 4) {
                        _ackHandlerStmt.setInt(4, ack._code);
                        if (_ackHandlerParamCount >= 5) {
                            _ackHandlerStmt.setString(5, ack._device);
                            if (_ackHandlerParamCount >= 6) {
                                _ackHandlerStmt.setString(6, ack._respondent);
                                if (_ackHandlerParamCount >= 7) {
                                    _ackHandlerStmt.setString(7, ack._actionReturn);
                                    if (_ackHandlerParamCount >= 8) {
                                        _ackHandlerStmt.setString(8, ack._action);
                                        if (_ackHandlerParamCount >= 9) {
                                            _ackHandlerStmt.setString(9, p._gateway.getName());
                                            if (_ackHandlerParamCount >= 10) {
                                                _ackHandlerStmt.setString(10, p._address);
                                                if (_ackHandlerParamCount >= 11) {
                                                    _ackHandlerStmt.setString(11, p._subject);
                                                    if (_ackHandlerParamCount >= 12) {
                                                        _ackHandlerStmt.setString(12, p._content);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            _ackHandlerStmt.executeUpdate();
            result = _ackHandlerStmt.getInt(1);
            commit();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Works like callAckHandler, with a shorter binding order: 2 notResp, 3 request id, 4 gateway
     * name, 5 address, 6 subject, 7 content. It returns INTERNAL_DEFAULT when there is no handler
     * or the call fails.
     */
    public int callErrHandler(Notification p, int notResp) {
        int result = INTERNAL_DEFAULT;
        if (_errHandlerStmt == null) {
            return result;
        }
        try {
            if (_errHandlerParamCount >= 2) {
                _errHandlerStmt.setInt(2, notResp);
                if (_errHandlerParamCount >= 3) {
                    _errHandlerStmt.setInt(3, p._id);
                    if (_errHandlerParamCount >= 4) {
                        _errHandlerStmt.setString(4, p._gateway.getName());
                        if (_errHandlerParamCount >= 5) {
                            _errHandlerStmt.setString(5, p._address);
                            if (_errHandlerParamCount >= 6) {
                                _errHandlerStmt.setString(6, p._subject);
                                if (_errHandlerParamCount >= 7) {
                                    _errHandlerStmt.setString(7, p._content);
                                }
                            }
                        }
                    }
                }
            }
            _errHandlerStmt.executeUpdate();
            result = _errHandlerStmt.getInt(1);
            commit();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Requires _addressDeactivationStmt, which is null when address_deactivation is set to an
     * empty string. SQL errors are only logged.
     */
    public void deactivateAddress(String deviceName, String medium, String address) {
        try {
            _addressDeactivationStmt.setString(ADDRESS_DEACTIVATION_PIDX_DEVICE, deviceName);
            _addressDeactivationStmt.setString(ADDRESS_DEACTIVATION_PIDX_MEDIUM, medium);
            _addressDeactivationStmt.setString(ADDRESS_DEACTIVATION_PIDX_ADDRESS, address);
            _addressDeactivationStmt.executeUpdate();
            _dbconn.commit();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Codes other than 2 and 3 do nothing, the same as 0 and 1.
     */
    public void internalAction(int action, Notification p) {
        switch (action) {
            case INTERNAL_DEFAULT:
            case INTERNAL_NONE:
            default:
                break;

            case INTERNAL_DELETE_REQUEST:
                deleteRequestFromDb(p);
                break;

            case INTERNAL_FALLBACK_DELIVERY:
                p.fallBackSend();
                break;
        }
    }

    /**
     * idBuff must be a decimal integer, or new Integer throws NumberFormatException. An unknown id
     * returns null.
     */
    public synchronized Notification getNotification(String idBuff) {
        return (Notification) _notificationIdMap.get(new Integer(idBuff));
    }

    //------------------------------------------------------------------
    // Member Variables
    //------------------------------------------------------------------

    private static int _nextId = 0;
    /**
     * Set by init from the class-wide counter, and always below MAX_NOTIFIER once init has passed
     * its check.
     */
    private int _id;

    private IConnection _dbconn;

    private String _connectString;
    private int _isolation; // 0 to 3
    private int _pollEvery; // poll every _pollEvery seconds
    private String _gui;
    private String _beginConnection;    // Strings passed to SQL
    private String _beginPoll;
    private String _shutdownQuery;
    private String _requestCursor;
    private String _requestDelete;
    private String _ackHandler;
    private String _errHandler;
    private String _recipientTrackingCursor;
    private String _addressDeactivation;
    private String _endPoll;
    private String _endConnection;
    /**
     * Set by connectDB from countParameters, counting the out parameter at position 1.
     */
    private int _ackHandlerParamCount;
    private int _errHandlerParamCount; 
    private PreparedStatement _beginPollStmt;    // Statements corresponding to the Strings
    private PreparedStatement _shutdownQueryStmt;
    private PreparedStatement _requestCursorStmt;
    private PreparedStatement _requestDeleteStmt;
    private CallableStatement _ackHandlerStmt;
    private CallableStatement _errHandlerStmt;
    private PreparedStatement _recipientTrackingStmt;
    private PreparedStatement _addressDeactivationStmt;
    private PreparedStatement _endPollStmt;

    private boolean _autoCommit;

    private long _counter;     // countdown timer (in milliseconds)
    /**
     * Marked volatile because other threads set it while run reads it in its loop condition
     * without a lock.
     */
    private volatile boolean _shutdown;
    private JFrame _guiFrame;
    /**
     * Stays null when gui is off.
     */
    private JLabel _nextPollLabel;
    private boolean _guiShown;

    /**
     * Wall-clock start of the current or last poll; it stays 0 until the first poll begins.
     */
    private long _lastPollBeginMillis;

    // Shortest resend time is used to determine if processing should start
    private long _minResendMillis;

    // The map of Requests that haven't reached Gateway yet or are waiting for responses
    private Map _notificationIdMap;

    private boolean _haveResendColumns; // True only if columns 6 and 7 exist in _requestCursor
    /**
     * connectDB clears this on every connect, so the column count is checked again.
     */
    private boolean _haveResendColumnsIsKnown = false;
    /**
     * Set only by fini. It stops cleanUp from removing this notifier from the manager.
     */
    private boolean _finiing = false;

    /**
     * Created along with the object and started by init, with run as its body.
     */
    private Thread _thread = new Thread(this);
}
