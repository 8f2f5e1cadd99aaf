/*
 * Splits a command line into an operation word, dash-prefixed options and plain data values for
 * the worker to dispatch on. The first non-empty token becomes the operation. Each later token
 * starting with "-" goes to cmdOptions and every other token goes to cmdData, each list keeping
 * input order. A list stays null until its first element arrives, so callers test for null before
 * size.
 */
package qrom.component.root.impl;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class CommandArgs {

    public String cmdOperation = null;
    public List<String> cmdOptions = null;
    public List<String> cmdData = null;

    public CommandArgs(String cmdLine)
    {
    	if (TextUtils.isEmpty(cmdLine))
    		return;

    	// Splitting on a single space leaves empty strings for runs of spaces, which the loop
    	// skips; "kill  com.a" gives operation kill and data [com.a].
    	String[] cmdArray = cmdLine.split(" ");

    	if (cmdArray == null || cmdArray.length <= 0)
    		return;

    	for (String s : cmdArray)
    	{
    		if (TextUtils.isEmpty(s))
    			continue;

    		// A leading dash token still becomes the operation, since no operation has been taken
    		// yet.
    		if (cmdOperation == null)
    			cmdOperation = s;
    		else if (s.startsWith("-"))
    		{
    			if (cmdOptions == null)
    				cmdOptions = new ArrayList<String>();
    			cmdOptions.add(s);
    		}
    		else
    		{
    			if (cmdData == null)
    				cmdData = new ArrayList<String>();
    			cmdData.add(s);
    		}
    	}
    }

    /**
     * Same rules applied to tokens that are already split, as main passes them.
     */
    public CommandArgs(String[] cmdArray)
    {
    	if (cmdArray == null || cmdArray.length <= 0)
    		return;

    	for (String s : cmdArray)
    	{
    		if (TextUtils.isEmpty(s))
    			continue;

    		if (cmdOperation == null)
    			cmdOperation = s;
    		else if (s.startsWith("-"))
    		{
    			if (cmdOptions == null)
    				cmdOptions = new ArrayList<String>();
    			cmdOptions.add(s);
    		}
    		else
    		{
    			if (cmdData == null)
    				cmdData = new ArrayList<String>();
    			cmdData.add(s);
    		}
    	}
    }

    /**
     * Rebuilds operation, then options, then data, so "install /a.apk -r" prints as "install -r
     * /a.apk".
     */
    @Override
	public String toString()
    {
    	StringBuilder sb = new StringBuilder();
    	sb.append(cmdOperation).append(" ");

    	if (cmdOptions != null && cmdOptions.size() > 0)
    	{
    		for (String s : cmdOptions)
    			sb.append(s).append(" ");
    	}

    	if (cmdData != null && cmdData.size() > 0)
    	{
    		for (String s : cmdData)
    			sb.append(s).append(" ");
    	}

    	return sb.toString().trim();
    }
}
