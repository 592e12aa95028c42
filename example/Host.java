// Plays the part of the synchronization server that hosts the notifier, and no more:
// java -cp "target/classes:target/dependency/*" example/Host.java <connect string> <properties file>
// Each line of standard input, "<notifier id> <request id> <ack code> [<device>]", is passed on as
// a confirmation; the end of input shuts the server down.
import welredex.ml.notifier.Manager;
import welredex.ml.script.InOutInteger;
import welredex.ml.script.ServerContext;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Properties;

public final class Host
{
	static public void main(String[] args)
		throws Exception
	{
		if(args.length != 2)
		{
			System.err.println("Usage: java example/Host.java <connect string> <properties file>");
			System.exit(1);
		}

		ServerContext sc=new ServerContext(args[0]);
		Properties p=new Properties();
		FileInputStream in=new FileInputStream(args[1]);
		p.load(in);
		in.close();
		sc.setProperties("SIS", "", p);

		new Manager(sc);

		BufferedReader br=new BufferedReader(new InputStreamReader(System.in));
		String line;
		while((line=br.readLine()) != null)
		{
			String[] f=line.trim().split("\\s+");
			if(f.length < 3)
				continue;
			String device=f.length > 3 ? f[3] : "";
			try
			{
				Manager.receiveConfirmation(new InOutInteger(), device, device, f[0], f[1], f[2], "", "");
			}
			catch(Exception e)
			{
				System.err.println(e);
			}
		}
		sc.shutdown();
	}
}
