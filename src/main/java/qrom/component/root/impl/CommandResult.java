/*
 * Prints one result line per command to standard output, as succeed|args or error|args|message,
 * with null parts left empty.
 */
package qrom.component.root.impl;

public class CommandResult {

	public static void showCommandSucceed(CommandArgs cmdArgs)
	{
		System.out.println("succeed|" + cmdArgs.toString());
	}

	public static void showCommandError(CommandArgs cmdArgs, String errorMessage)
	{
		System.out.println("error|" + (cmdArgs == null ? "" : cmdArgs.toString()) + "|" + (errorMessage == null ? "" : errorMessage));
	}
}
