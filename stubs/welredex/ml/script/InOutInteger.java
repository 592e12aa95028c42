// Stand-in for the synchronization server's in-out integer argument, which is not part of this
// project: the type of Manager.receiveConfirmation's first parameter, whose members it never calls.
package welredex.ml.script;

public class InOutInteger
{
}
