/*
 * Stores the four values Manageable exposes and routes every print call to the manager. Each call
 * is tagged with the subclass's print label, and the forms that take an explicit label also add
 * this object's name.
 */
package welredex.ml.notifier;

import welredex.ml.script.ServerContext;

import java.util.Properties;

public abstract class ManagedObject implements Manageable{
    private String _name = null;
    private Properties _prop = null;
    private ServerContext _sc = null;
    private Manager _manager = null;

    public ManagedObject(){
    }
    public abstract void init()throws Exception;
    public abstract void fini();
    public abstract String getPrintLabel();

    public void setName(String name){
	_name = name;
    }
    public String getName(){
	return _name;
    }
    public void setProperties(Properties prop){
	_prop = prop;
    }
    public Properties getProperties(){
	return _prop;
    }
    public void setServerContext(ServerContext sc){
	_sc = sc;
    }
    public ServerContext getServerContext(){
	return _sc;
    }
    public void setManager(Manager manager){
	_manager = manager;
    }
    public Manager getManager(){
	return _manager;
    }
//
// Output is routed through the manager
//
    public void printLn(String text){
	_manager.printLn(getPrintLabel(),text);
    }    
    /**
     * Lets a caller substitute another label while still adding this object's name. DeviceTracker
     * does this with the notifier's label.
     */
    public void printLn(String printLabel,String text){
	_manager.printLn(printLabel,getName(),text);
    }    
    public void printInfoLn(int level,String text){
	_manager.printInfoLn(level,getPrintLabel(),text);
    }
    public void printInfoLn(int level,String printLabel,String text){
	_manager.printInfoLn(level,printLabel,getName(),text);
    }
    public void printErrLn(String text){
	_manager.printErrLn(getPrintLabel(),text);
    }
    public void printErrLn(String printLabel,String text){
	_manager.printErrLn(printLabel,getName(),text);
    }
}
