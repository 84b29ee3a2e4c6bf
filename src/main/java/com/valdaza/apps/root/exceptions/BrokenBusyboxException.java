/*
 * Checked IOException subtype with no added state; it only forwards an optional detail message to
 * IOException.
 */
package com.valdaza.apps.root.exceptions;

import java.io.IOException;

public class BrokenBusyboxException extends IOException
{
	private static final long	serialVersionUID	= 8337358201589488409L;
	
	public BrokenBusyboxException()
	{
		super();
	}
	
	public BrokenBusyboxException(String detailMessage)
	{
		super(detailMessage);
	}
}
