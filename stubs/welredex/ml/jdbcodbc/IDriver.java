// Stand-in for the JDBC-ODBC bridge's driver, which is not part of this project. It takes
// jdbc:odbc: URLs whose connect string has the ODBC keyword form
// Server=localhost;Port=5432;Database=notifier;UID=notifier;PWD=notifier and hands the
// connection on to the PostgreSQL driver.
package welredex.ml.jdbcodbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class IDriver implements Driver
{
	public final static String	URL_PREFIX="jdbc:odbc:";

	static
	{
		try
		{
			DriverManager.registerDriver(new IDriver());
		}
		catch(SQLException e)
		{
			e.printStackTrace();
		}
	}

	public Connection connect(String url, Properties info)
		throws SQLException
	{
		if(!acceptsURL(url))
			return null;

		Properties keys=new Properties();
		String[] pairs=url.substring(URL_PREFIX.length()).split(";");
		for(int i=0; i < pairs.length; i++)
		{
			int eq=pairs[i].indexOf('=');
			if(eq != -1)
				keys.setProperty(pairs[i].substring(0, eq).trim().toLowerCase(), pairs[i].substring(eq+1).trim());
		}

		Properties pg=new Properties();
		if(keys.getProperty("uid") != null)
			pg.setProperty("user", keys.getProperty("uid"));
		if(keys.getProperty("pwd") != null)
			pg.setProperty("password", keys.getProperty("pwd"));
		// PostgreSQL aborts the whole transaction on one failed statement, the bridged databases
		// do not.
		pg.setProperty("autosave", "always");
		Connection c=DriverManager.getConnection("jdbc:postgresql://"+keys.getProperty("server", "localhost")+":"
			+keys.getProperty("port", "5432")+"/"+keys.getProperty("database", ""), pg);
		// Connections returned by this stub start with auto-commit off, unlike the JDBC default,
		// under which a new connection commits each statement by itself, so changes made through
		// them persist only after an explicit commit.
		c.setAutoCommit(false);
		return (Connection)Proxy.newProxyInstance(IConnection.class.getClassLoader(),
			new Class[] {IConnection.class}, new Bridge(c));
	}

	public boolean acceptsURL(String url)
	{
		return url != null && url.startsWith(URL_PREFIX);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
	{
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion()
	{
		return 1;
	}

	public int getMinorVersion()
	{
		return 0;
	}

	public boolean jdbcCompliant()
	{
		return false;
	}

	public Logger getParentLogger()
		throws SQLFeatureNotSupportedException
	{
		throw new SQLFeatureNotSupportedException();
	}

	// Adds the bridge members to the PostgreSQL connection and passes everything else on.
	private static class Bridge implements InvocationHandler
	{
		Bridge(Connection c)
		{
			_c=c;
		}

		public Object invoke(Object proxy, Method m, Object[] args)
			throws Throwable
		{
			String name=m.getName();
			if(name.equals("getNumAttr"))
			{
				if(((Integer)args[0]).intValue() != IConnection.ATTR_CONNECTION_DEAD)
					throw new SQLFeatureNotSupportedException("attribute "+args[0]);
				return new Integer(_c.isValid(5) ? 0 : 1);
			}
			if(name.equals("setAllowTransactionControl"))
			{
				_allowTransactionControl=((Boolean)args[0]).booleanValue();
				return null;
			}
			if(!_allowTransactionControl && (name.equals("commit") || name.equals("rollback")))
				throw new SQLException("transaction control is not allowed");
			try
			{
				return m.invoke(_c, args);
			}
			catch(InvocationTargetException e)
			{
				throw e.getCause();
			}
		}

		private Connection	_c;
		private boolean		_allowTransactionControl=true;
	}
}
