// Stand-in for the synchronization server's context, which is not part of this project. It holds
// the property sets handed to a hosted Manager, opens connections through the stand-in bridge, and
// tells its shutdown listeners when it stops.
package welredex.ml.script;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public class ServerContext
{
	public ServerContext(String connectString)
	{
		_connectString=connectString;
	}

	public synchronized void setProperties(String component, String setName, Properties p)
	{
		Map sets=(Map)_components.get(component);
		if(sets == null)
		{
			sets=new TreeMap();
			_components.put(component, sets);
		}
		sets.put(setName, p);
	}

	public synchronized Iterator getPropertySetNames(String component)
	{
		Map sets=(Map)_components.get(component);
		if(sets == null)
			return Collections.EMPTY_LIST.iterator();
		return new ArrayList(sets.keySet()).iterator();
	}

	public synchronized Properties getProperties(String component, String setName)
	{
		Map sets=(Map)_components.get(component);
		if(sets == null)
			return null;
		return (Properties)sets.get(setName);
	}

	public synchronized void addShutdownListener(ShutdownListener listener)
	{
		_listeners.add(listener);
	}

	public Connection makeConnection()
		throws Exception
	{
		Class.forName("welredex.ml.jdbcodbc.IDriver");
		return DriverManager.getConnection("jdbc:odbc:"+_connectString);
	}

	public void shutdown()
	{
		Object[] listeners;
		synchronized(this)
		{
			listeners=_listeners.toArray();
		}
		for(int i=0; i < listeners.length; i++)
			((ShutdownListener)listeners[i]).shutdownPerformed(this);
	}

	private String		_connectString;
	private Map			_components=new TreeMap();
	private ArrayList	_listeners=new ArrayList();
}
