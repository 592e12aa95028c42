/*
 * Contract for objects the manager configures and runs: a name, properties, a server context and
 * the owning manager, plus init and fini lifecycle calls.
 */
package welredex.ml.notifier;

import welredex.ml.script.ServerContext;

import java.util.Properties;

public interface Manageable{
    public void init()throws Exception;
    public void fini();
    public String getPrintLabel();

    public void setName(String name);
    public String getName();

    public void setProperties(Properties prop);
    public Properties getProperties();

    public void setServerContext(ServerContext sc);
    public ServerContext getServerContext();

    public void setManager(Manager manager);
    public Manager getManager();
}
