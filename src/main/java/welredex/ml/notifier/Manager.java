package welredex.ml.notifier;

import welredex.ml.jdbcodbc.IResource;
import welredex.ml.script.InOutInteger;
import welredex.ml.script.ServerContext;
import welredex.ml.script.ShutdownListener;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Central class of the Notifier package, it deals with initialization, maintenance and finalization tasks for
 * all active Manageable entities, plus it processes notification confirmation sent by clients.
 * Manageable instances (Notifier, Gateways, and Carrier) are kept in the Manager's maps and reused.
 */
public final class Manager implements ShutdownListener
{
	public final static String		SETUP_FILE_DEFAULT="config.notifier";
	public final static String		ENABLE_TAG="enable";
	public final static String		PACKAGE="welredex.ml.notifier";
	public final static String		PRINT_LABEL=PACKAGE+".Manager";

	public final static String		GATEWAY_CLASS=PACKAGE+".Gateway";
	public final static String		NOTIFIER_CLASS=PACKAGE+".Notifier";
	public final static String		SMTPGATEWAY_CLASS=PACKAGE+".SmtpGateway";
	public final static String		UDPGATEWAY_CLASS=PACKAGE+".UdpGateway";
	public final static String		CARRIER_CLASS=PACKAGE+".Carrier";
	public final static String		DEVICETRACKER_CLASS=PACKAGE+".DeviceTracker";

	public final static String		VERBOSITY_TAG="verbosity";
	public final static String		ALT_VERBOSITY_TAG="global."+VERBOSITY_TAG;
	public final static String		VERBOSITY_DEFAULT="0";

	private static Properties		_aliases=new Properties();
	private static Manager			_defaultInstance=null;
	static
	{
		_aliases.setProperty("notifier",NOTIFIER_CLASS);
		_aliases.setProperty("smtp",SMTPGATEWAY_CLASS);
		_aliases.setProperty("smtpgateway",SMTPGATEWAY_CLASS);

		_aliases.setProperty("udp",UDPGATEWAY_CLASS);
		_aliases.setProperty("udpgateway",UDPGATEWAY_CLASS);

		_aliases.setProperty("carrier",CARRIER_CLASS);
		_aliases.setProperty("devicetracker",DEVICETRACKER_CLASS);
	}

	private Manager()
	{
	}

	/**
	 * Use this constructor if you already hold a ServerContext object.
	 */
	public Manager(ServerContext sc)
		throws Exception
	{
		constructWithTrace(sc, null);
	}

	/**
	 * The setupFile describes a file containing Manager and its children properties plus references (through
	 * 'synonyms') for derivatives of Manageable. Synonyms plus class names are described in a properties object
	 * named _aliases in Manager class.
	 */
	public Manager(ServerContext sc, String setupFile)
		throws Exception
	{
		constructWithTrace(sc, setupFile);
	}

	private void constructWithTrace(ServerContext sc, String setupFile)
		throws Exception
	{
		// The single-instance check runs before construct(), so a second Manager starts nothing.
		if(_defaultInstance != null)
			throw new Exception(IResource.getString("MGR_ONE_INSTANCE_ONLY"));

		try
		{
			construct(sc, setupFile);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw e;
		}
		// A construction that threw never becomes the default instance.
		_defaultInstance=this;
	}

	static public Manager getDefaultInstance()
	{
		return _defaultInstance;
	}

	private void construct(ServerContext sc, String setupFile)
		throws Exception
	{
		_sc=sc;
		_setupFile=setupFile;

		// Null or empty selects the default file, whose absence loadProperties tolerates.
		if(_setupFile == null || _setupFile.equals(""))
			_setupFile=SETUP_FILE_DEFAULT;
		else
			_setupFile=_setupFile.trim();

		loadProperties();

		consumeCommonProperties(); //Must do before setupManageables().
		// Above 99, all properties are listed before any manageable is built.
		if(_verbosity > 99)
			_prop.list(System.out);

		setupManageables();

		initManageables(); //May verbose. So must do after consumeCommonProperties().

		// Registered only with a server context; in standalone use shutdownPerformed is never
		// reached through this registration.
		if(_sc != null)
			_sc.addShutdownListener(this);
	}

	private void consumeCommonProperties()
	{
		String verbosity=_prop.getProperty(VERBOSITY_TAG);
		if(verbosity == null)
			verbosity=_prop.getProperty(ALT_VERBOSITY_TAG, VERBOSITY_DEFAULT);
		else
			_prop.remove(VERBOSITY_TAG);
		// Both verbosity keys are removed so that setupManageables(), which requires every key to
		// have the form alias(name).property, does not reject them. A non-numeric value makes
		// parseInt throw.
		_prop.remove(ALT_VERBOSITY_TAG);
		_verbosity=Integer.parseInt(verbosity);
	}

	private void loadProperties()
		throws IOException, FileNotFoundException
	{
		// Server properties are loaded first, so a key repeated in the setup file replaces the
		// server value.
		loadPropertiesFromServer();

		//A missing setup file is only an error if it is not the default one. A missing default setup file
		//is skipped silently.
		BufferedReader br=null;
		try
		{
			//Read notifier properties from the local setup file.
			br=new BufferedReader(new FileReader(_setupFile));
			printLn(PRINT_LABEL, IResource.getString("MGR_LOADING_SETUP_FILE", _setupFile));
		}
		catch(FileNotFoundException e)
		{
			if(_setupFile.equals(SETUP_FILE_DEFAULT))
				return;
			throw e;
		}

		int lineNumber=1;
		String continuedLine=null;
		String p=null;

		while(true)
		{
			p=br.readLine();
			if(p == null)
				break;

			p=p.trim();

			// Lines are trimmed before joining, so leading blanks of a continuation line are lost
			// along with the trailing backslash.
			if(continuedLine == null)
			{
				if(p.endsWith("\\"))
				{
					//The begin of a continued line.
					continuedLine=p.substring(0, p.length()-1);
				}
				else
				{
					//An ordinary non-continued line.
					loadLine(p);
				}
			}
			else
			{
				if(p.endsWith("\\"))
				{
					//The middle part of a continued line.
					continuedLine+=p.substring(0, p.length()-1);
				}
				else
				{
					//The end of line.
					continuedLine+=p;
					loadLine(continuedLine);
					continuedLine=null;
				}
			}
		}

		//Load a continued line left at the end of the file, if any.
		loadLine(continuedLine);
		br.close();
	}

	private String _scopeClassAlias=null;
	private String _scopeName=null;
	/**
	 * Matches "BEGIN alias(name)" with "begin" in any case; group 1 is the alias and group 2 the
	 * name, both trimmed later.
	 */
	private static Pattern _beginScopePattern=Pattern.compile("[Bb][Ee][Gg][Ii][Nn]\\s+(.+)\\s*\\((.+)\\)");
	private final static String END_SCOPE="end";

	private void loadLine(String p)
	{
		// Null arrives at the end of loadProperties when no continued line is pending.
		if(p == null)
			return;

		if(p.length() == 0)
			return;

		if(p.startsWith("#"))
			return;

		if(p.startsWith("!"))
			return;

		if(p.startsWith("//"))
			return;

		//Check for an equal sign.
		p=p.trim();
		boolean escaped=false;
		int index=-1;
		for(int i=0; i < p.length(); i++)
		{
			if(escaped)
			{
				escaped=false;
				continue;
			}

			char c=p.charAt(i);
			if(c == '=')
			{
				index=i;
				break;
			}

			if(c == '\\')
				escaped=true;
		}
		// A line whose first unescaped '=' is its last character is not stored and falls through
		// to the scope checks. An '=' after a backslash does not split key and value.
		if(index != -1 && index != p.length()-1)
		{
			String key;
			String value=p.substring(index+1).trim();
			value=unEscape(value);

			// Inside a BEGIN scope the key gets the prefix alias(name). and is not unescaped.
			if(_scopeName == null)
				key=unEscape(p.substring(0, index).trim());
			else
				key=_scopeClassAlias+"("+_scopeName+")."+p.substring(0, index).trim();

			_prop.setProperty(key, value);
			return;
		}

		//Check for BEGIN scope or end.
		Matcher m=_beginScopePattern.matcher(p);
		if(m.matches())
		{
			//Remember the scope.
			_scopeClassAlias=m.group(1).trim();
			_scopeName=m.group(2).trim();

			//Automatically enable the manageable defined by the scope.
			_prop.setProperty(_scopeClassAlias+"("+_scopeName+")."+ENABLE_TAG, "yes");
		}
		else if (p.toLowerCase().equals(END_SCOPE))
		{
			_scopeClassAlias=null;
			_scopeName=null;
		}
	}

	private void loadPropertiesFromServer()
	{
		_prop=new Properties();

		//Without a server context (standalone use) there are no server properties.
		if(_sc == null)
			return;

		Iterator iPropSetNames=_sc.getPropertySetNames("SIS");
		while(iPropSetNames.hasNext())
		{
			String name=(String)iPropSetNames.next();
			Properties p=_sc.getProperties("SIS", name);
			Enumeration iPropNames=p.propertyNames();
			while(iPropNames.hasMoreElements())
			{
				String propName=(String)iPropNames.nextElement();
				String propValue=p.getProperty(propName);

				if(propValue == null)
					continue;

				propValue=propValue.trim();
				if(propValue.length() == 0)
					continue;

				// A property set with an empty name adds its keys without prefix; otherwise keys
				// become setName.propName. Null or blank values are skipped.
				if(name.length() == 0)
					_prop.setProperty(propName, propValue);
				else
					_prop.setProperty(name+"."+propName, propValue);
			}
		}
	}

	//Unescape sequence back to real character(s).
	private String unEscape(String source)
	{
		boolean escaped=false;
		int len=source.length();
		StringBuffer sb=new StringBuffer(len);
		for(int i=0; i < len; i++)
		{
			char c=source.charAt(i);
			if(escaped)
			{
				switch(c)
				{
				case '\"':
					c='\"';
					break;
				case '\'':
					c='\'';
					break;
				case '\\':
					c='\\';
					break;
				case 'b':
					c='\b';
					break;
				case 'e':
					c=27;
					break;
				case 'f':
					c='\f';
					break;
				case 'n':
					c='\n';
					break;
				case 'r':
					c='\r';
					break;
				case 't':
					c='\t';
					break;
				case 'u':
					c=(char)Integer.parseInt(source.substring(i+1, i+5), 16);
					i+=4;
					break;
				case 'x':
					c=(char)Integer.parseInt(source.substring(i+1, i+3), 16);
					i+=2;
					break;
				}
				sb.append(c);
				escaped=false;
				continue;
			}

			if(c == '\\')
			{
				escaped=true;
				continue;
			}

			sb.append(c);
		}

		// A trailing lone backslash is kept literally.
		if(escaped)
			sb.append('\\');
		return sb.toString();
	}

	public void shutdownPerformed(ServerContext source)
	{
		finiManageables();
	}

	public ServerContext getServerContext()
	{
		return _sc;
	}

	private static boolean isGatewayClass(String className)
	{
		try
		{
			// Walks the superclass chain, so any subclass of Gateway counts; a class that cannot
			// be loaded counts as not a gateway.
			Class c=Class.forName(className);
			while(c != null)
			{
				if(c.getName().equals(Manager.GATEWAY_CLASS))
					return true;
				c=c.getSuperclass();
			}
		}
		catch(Exception e)
		{
			return false;
		}
		return false;
	}

	private SortedMap getMap(String className)
	{
		if(isGatewayClass(className))
			return _gatewayMap;
		if(className.equals(Manager.NOTIFIER_CLASS))
			return _notifierMap;
		if(className.equals(Manager.CARRIER_CLASS))
			return _carrierMap;

		// Classes other than gateways, Notifier and Carrier have no map, which setupManageables
		// reports as a bad class alias.
		return null;
	}

	private synchronized Manageable getOrCreateManageable(String className, String name)
		throws Exception
	{
		Manageable ma=null;

		SortedMap map=getMap(className);
		if(map == null)
			return null;

		// Each map is keyed by instance name only, so a second alias with the same name in the
		// same map gets the first instance back, whatever its class.
		ma=(Manageable)map.get(name);
		if(ma != null)
			return ma;

		// New instances get an empty Properties, filled key by key by setupManageables.
		Object o=Class.forName(className).newInstance();
		if(!(o instanceof Manageable))
			throw new Exception(IResource.getString("MGR_NON_MANAGEABLE", className));

		ma=(Manageable)o;
		ma.setName(name);
		ma.setProperties(new Properties());
		ma.setServerContext(_sc);
		ma.setManager(this);

		map.put(name, ma);

		return ma;
	}

	private void setupManageables()
		throws Exception
	{
		/*	Property pair examples:
			smtp(smtp1).logon=user1

			smtp is the type alias that identifies the class of the manageable (here SmtpGateway).

			smtp1 is the name of the instance (can be same as the type). This name is used to
			separate instances of the same type.

			logon is the property name of the instance.

			user1 is the value of this property
		*/

		Enumeration propNames=_prop.propertyNames();
		while(propNames.hasMoreElements())
		{
			//Extract type, instance name and property.
			String propName=(String)propNames.nextElement();

			int b1=propName.indexOf('(');
			int b2=propName.lastIndexOf(").");

			// Every key must contain "(" and a later ")."; the last ")." ends the instance name,
			// so "smtp(smtp1).logon" gives alias "smtp", name "smtp1" and property "logon".
			if(b1 == -1 || b2 == -1 || b2 < b1)
				throw new Exception(IResource.getString("MGR_PROP_MISSING_BRACKET", propName));

			String ct=propName.substring(0, b1); //alias for the class of this manageable
			// Aliases are looked up in lower case; an unknown alias is used as a fully qualified
			// class name.
			String cn=_aliases.getProperty(ct.toLowerCase(), ct); //real class name for this manageable
			String name=propName.substring(b1+1, b2).trim(); //instance name for this manageable

			String propertyName=propName.substring(b2+2); //name of property in this manageable
			String propertyValue=_prop.getProperty(propName);

			Manageable ma=getOrCreateManageable(cn, name);
			if(ma == null)
				throw new Exception(IResource.getString("MGR_PROP_BAD_CLASSALIAS", ct));
			ma.getProperties().setProperty(propertyName, propertyValue);
		}
	}

	public static boolean isYes(String v)
	{
		// v must not be null; matching ignores case. A value that is neither yes nor no makes both
		// isYes and isNo return false.
		String s=v.toLowerCase();
		if(s.equals("y") || s.equals("yes") || s.equals("1") || s.equals("t") || s.equals("true") || s.equals("on"))
			return true;
		else
			return false;
	}

	public static boolean isNo(String v)
	{
		String s=v.toLowerCase();
		if(s.equals("n") || s.equals("no") || s.equals("0") || s.equals("f") || s.equals("false") || s.equals("off"))
			return true;
		else
			return false;
	}

	public static boolean yesNoOrThrow(String owner, String name, String s)
		throws Exception
	{
		if(isYes(s))
			return true;
		if(isNo(s))
			return false;
		throw new Exception(IResource.getString("MGR_INVALID_YES_NO_VALUE", name, owner));
	}

	static public String secondToTimeString(long l)
	{
		// 3725 gives "1 hour 2 mins 5 secs"; zero gives an empty string.
		long sec=l%60;
		long min=(l/60)%60;
		long hr=l/3600;
		String str="";
		if(hr != 0)
			str=String.valueOf(hr)+" hour";
		if(hr > 1)
			str+="s";
		if(min != 0)
			str+=" "+String.valueOf(min)+" min";
		if(min > 1)
			str+="s";
		if(sec != 0)
			str+=" "+String.valueOf(sec)+" sec";
		if(sec > 1)
			str+="s";
		return str.trim();
	}

	static public long parseTimeToSecond(String timeAmt)
		throws Exception
	{
		return parseTimeToSecond(timeAmt, 1);
	}

	static public long parseTimeToSecond(String timeAmt, int factor)
		throws Exception
	{
		// Group 1 is a bare number, and only that is multiplied by factor; groups 4, 8, 12 and 17
		// hold the day, hour, minute and second digits. "1h 30m" gives 5400, "90" with factor 60
		// gives 5400, and an empty string matches and gives 0.
		String s="(\\d+)|(((\\d+)(\\s*d(ays?)?))?\\s*((\\d+)(\\s*h(ours?)?))?\\s*((\\d+)(\\s*m(in(ute)?s?)?))?\\s*((\\d+)(\\s*s(ec(ond)?s?)?))?)";
		Matcher m=Pattern.compile(s).matcher(timeAmt.trim().toLowerCase());
		if(!m.matches())
			throw new Exception(IResource.getString("MGR_BAD_TIME_AMOUNT", timeAmt));

		if(m.group(1) != null)
			return Integer.parseInt(m.group(1))*factor;

		long days=0;
		if(m.group(4) != null)
			days=Integer.parseInt(m.group(4));

		long hours=0;
		if(m.group(8) != null)
			hours=Integer.parseInt(m.group(8));

		long mins=0;
		if(m.group(12) != null)
			mins=Integer.parseInt(m.group(12));

		long sec=0;
		if(m.group(17) != null)
			sec=Integer.parseInt(m.group(17));

		return (days*24*60*60) + (hours*60*60) + (mins*60) + sec;
	}

	//Init Manageables for each enabled entry in the Manageables Map(s).
	private void initManageables(Map map)
		throws Exception
	{
		Iterator i=map.values().iterator();
		while(i.hasNext())
		{
			Manageable ma=(Manageable)i.next();
			String enableVal=ma.getProperties().getProperty(ENABLE_TAG);

			//A disabled QAnyNotifier_client can still be enabled through a system property.
			if(ma.getName().equals("QAnyNotifier_client") && enableVal != null && isNo(enableVal))
				enableVal=System.getProperty("welredex.message.server.notifier.enable", "no");

			// A manageable given only alias(name).property keys must set enable itself; BEGIN
			// scopes set it automatically.
			if(enableVal == null)
				throw new Exception(IResource.getString("MGR_MISSING_ENABLE_TAG", ma.getName()));

			//Check if this object is enabled or not. It is not an error to disable it.
			if(isYes(enableVal))
			{
				// The enable tag is removed before init() so the manageable does not find it among
				// its own properties.
				ma.getProperties().remove(ENABLE_TAG);
				ma.init();
			}
			else if(isNo(enableVal))
				i.remove(); //Not a runnable object.
			else
				throw new Exception(IResource.getString("MGR_INVALID_YES_NO_VALUE", ENABLE_TAG, ma.getName()));
		}
	}

	//Init the enabled gateways of one kind: the non-compound ones if skipCompound is set, the compound ones
	//otherwise. Disabled gateways are removed.
	private void initGateways(boolean skipCompound)
		throws Exception
	{
		Iterator i=_gatewayMap.values().iterator();
		while(i.hasNext())
		{
			Gateway g=(Gateway)i.next();

			if(skipCompound && g.isCompoundGateway())
				continue;
			else if(!skipCompound && !g.isCompoundGateway())
				continue;

			String enableVal=g.getProperties().getProperty(ENABLE_TAG);
			if(enableVal == null)
				throw new Exception(IResource.getString("MGR_MISSING_ENABLE_TAG", g.getName()));

			//Check if this gateway is enabled or not. It is not an error to disable it.
			if(isYes(enableVal))
			{
				g.getProperties().remove(ENABLE_TAG);
				g.init();
			}
			else if(isNo(enableVal))
				i.remove(); //Not a runnable object.
			else
				throw new Exception(IResource.getString("MGR_INVALID_YES_NO_VALUE", ENABLE_TAG, g.getName()));
		}
	}

	//Non-compound gateways are initialized before compound ones.
	private void initGateways()
		throws Exception
	{
		initGateways(true);
		initGateways(false);
	}

	//Init all Manageables and remove the disabled ones.
	private void initManageables()
		throws Exception
	{
		// Carriers are initialized first, then gateways, then notifiers; within a map the TreeMap
		// gives name order.
		initManageables(_carrierMap);
		initGateways();
		initManageables(_notifierMap);
	}

	//Call fini on all Manageables and remove them from the map.
	private void finiManageables(Map map)
	{
		Iterator i=map.values().iterator();
		while(i.hasNext())
		{
			Manageable ma=(Manageable)i.next();
			ma.fini();
			i.remove();
		}
	}

	//Call fini on all Manageables in the three maps.
	private void finiManageables()
	{
		// Notifiers are finished first; each map is emptied as it goes, so a second call finds
		// nothing to finish.
		finiManageables(_notifierMap);
		finiManageables(_carrierMap);
		finiManageables(_gatewayMap);
	}

	//These interfaces are used publicly.
	public Gateway getGateway(String name)
	{
		return (Gateway)_gatewayMap.get(name);
	}

	public void removeGateway(String name)
	{
		_gatewayMap.remove(name);
	}

	public Notifier getNotifier(String name)
	{
		return (Notifier)_notifierMap.get(name);
	}

	public Notifier getNotifier(int id)
	{
		Iterator i=_notifierMap.values().iterator();
		while(i.hasNext())
		{
			Notifier n=(Notifier)i.next();
			if(n.getId() == id)
				return n;
		}
		return null;
	}

	public void removeNotifier(String name)
	{
		_notifierMap.remove(name);
	}

	public int getVerbosity()
	{
		return _verbosity;
	}

	public void printLn(String printLabel, String s)
	{
		System.out.println("<"+printLabel+">: "+s);
	}

	public void printLn(String printLabel, String notifier, String s)
	{
		System.out.println("<"+printLabel+"> ["+notifier+"]: "+s);
	}

	public void printInfoLn(int verbosity, String printLabel, String s)
	{
		if(_verbosity < verbosity)
			return;
		printLn(printLabel, s);
	}

	public void printInfoLn(int verbosity, String printLabel, String notifier, String s)
	{
		if(_verbosity < verbosity)
			return;
		printLn(printLabel, notifier, s);
	}

	public void printErrLn(String printLabel, String s)
	{
		System.err.println("<"+printLabel+">: "+s);
	}

	public void printErrLn(String printLabel, String notifier, String s)
	{
		System.err.println("<"+printLabel+"> ["+notifier+"]: "+s);
	}

	public static void addOrReplaceAlias(String alias, String manageableClassName)
	{
		_aliases.setProperty(alias.toLowerCase(), manageableClassName);
	}

	public static String removeAlias(String alias)
	{
		return (String)_aliases.remove(alias.toLowerCase());
	}

	public Carrier getCarrier(String network)
	{
		Iterator i=_carrierMap.values().iterator();
		while(i.hasNext())
		{
			Carrier c=(Carrier)i.next();
			// Provider IDs are compared ignoring case; the first match in name order wins.
			if(c.getNetworkProviderID().toLowerCase().equals(network.toLowerCase()))
				return c;
		}
		return null;
	}

	//Confirms the delivery of a notification of the given notifier. An empty ack is ignored.
	static public void receiveConfirmation(InOutInteger inOut, String tracker, String subject, String notificationRegistry, String ackRegistry, String ack, String body, String error)
		throws Exception
	{
		// An empty ack returns before the Manager is looked up. notificationRegistry is the
		// notifier id and ack the numeric ack code; both must parse as integers.
		if(ack.length() == 0)
			return;

		Manager m=Manager.getDefaultInstance();
		if(m == null)
			throw new Exception(IResource.getString("MGR_NOT_STARTED"));

		Notifier n=m.getNotifier(Integer.parseInt(notificationRegistry));
		if(n == null)
			throw new Exception(IResource.getString("MGR_NOTIFIER_NOT_FOUND", notificationRegistry));

		Notification notification=n.getNotification(ackRegistry);
		// An unknown notification is only logged; the call does not fail.
		if(notification == null)
		{
			n.printErrLn(IResource.getString("NOTIFIER_NOT_FOUND_CONFIRMING_REQ", ackRegistry));
			return;
		}

		int code=Integer.parseInt(ack);
		if(!Ack.isValidCode(code))
			throw new Exception(IResource.getString("MGR_INCOMPATIBLE_LSN"));

		notification.receiveAck(code, subject, tracker, body, error);
	}

	//Wait for the Notifier threads that are still alive.
	private void joinNotifiers()
	{
		// A copy, since a notifier that stops on its own removes itself from the map.
		Iterator iNotifiers=new ArrayList(_notifierMap.values()).iterator();
		while(iNotifiers.hasNext())
		{
			Notifier n=(Notifier)iNotifiers.next();
			if(n.isAlive())
				n.join();
		}
	}

	/**
	 * The standalone application is started with 'java welredex.ml.notifier.Manager [<setup file>]'.
	 */
	static public void main(String[] args)
		throws Exception
	{
		// Only println(String) is overridden; it prefixes each line with the identity tag and the
		// GMT time.
		class OutStream extends PrintStream
		{
			String _identity;
			public OutStream(String identity, PrintStream ps)
			{
				super(ps);
				_identity=identity;
			}
			public void println(String s)
			{
				String time=(new Date()).toGMTString();
				((PrintStream)out).println(_identity+time+". "+s);
			}
		}
		OutStream out=new OutStream("I. ", System.out);
		OutStream err=new OutStream("E. ", System.err);
		System.setOut(out);
		System.setErr(err);

		// More than one argument, or "?", prints usage and exits with status 1.
		if(args.length > 1 || (args.length == 1 && args[0].equals("?")))
		{
			System.err.println("\nUsage: java welredex.ml.notifier.Manager [<setup file>]\n\tDefault setup file is "+SETUP_FILE_DEFAULT+".\n");
			System.exit(1);
		}

		Manager m=new Manager(null, args.length == 0 ? null : args[0]);
		// Keeps main alive until every notifier thread still running has ended.
		m.joinNotifiers();
	}


	private ServerContext		_sc=null;
	private String				_setupFile;
	private Properties			_prop;
	private int					_verbosity;

	private SortedMap			_gatewayMap=new TreeMap();
	private SortedMap			_notifierMap=new TreeMap();
	private SortedMap			_carrierMap=new TreeMap();
}
