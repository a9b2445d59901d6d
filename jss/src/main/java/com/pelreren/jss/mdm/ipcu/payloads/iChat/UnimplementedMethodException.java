/*
 * A checked exception whose message quotes the name of the method that is not implemented.
 */
package com.pelreren.jss.mdm.ipcu.payloads.iChat;

public class UnimplementedMethodException extends Exception
{
	private static final long serialVersionUID = 1L;

	public UnimplementedMethodException(String methodName)
	{
		super("The method \""+methodName+"\" is not implemented for this class.");
	}
}
