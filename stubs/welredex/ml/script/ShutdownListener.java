// Stand-in for the synchronization server's shutdown listener interface, which is not part of
// this project: only the member that Manager implements.
package welredex.ml.script;

public interface ShutdownListener
{
	public void shutdownPerformed(ServerContext source);
}
