// Stand-in for the JDBC-ODBC bridge's connection type, which is not part of this project: a
// java.sql.Connection with the two bridge members that Notifier calls.
package welredex.ml.jdbcodbc;

import java.sql.Connection;
import java.sql.SQLException;

public interface IConnection extends Connection
{
	// ODBC's connection-dead attribute: 1 when the connection no longer answers, else 0.
	public final static int	ATTR_CONNECTION_DEAD=1209;

	public int getNumAttr(int attr)
		throws SQLException;

	public void setAllowTransactionControl(boolean allow);
}
