/*
 * Checked IOException subtype that FileInfo.getMode declares; it carries only an optional detail
 * message passed on to IOException.
 */
package com.valdaza.apps.root.exceptions;

import java.io.IOException;

public class InvalidPermissionException extends IOException
{
	private static final long	serialVersionUID	= 8337358201589488409L;
	
	public InvalidPermissionException()
	{
		super();
	}
	
	public InvalidPermissionException(String detailMessage)
	{
		super(detailMessage);
	}
}
