/*
 * Process entry point that hands the raw arguments to the shared worker.
 */
package qrom.component.root;

import qrom.component.root.impl.CommandWorker;

public class Command {

	public static void main(String[] args)
	{
    	CommandWorker.getInstance().run(args);
	}
}
