package com.valdaza.apps.root.exceptions;

import java.io.IOException;

/**
 * <p>This exception is thrown when root access is denied.</p>
 */
public class RootAccessDeniedException extends IOException
{
	/**
	 * Has its own serialVersionUID, distinct from the other root exceptions.
	 */
	private static final long	serialVersionUID	= 9088998884166225540L;
	
	public RootAccessDeniedException()
	{
		super();
	}
	
	public RootAccessDeniedException(String detailMessage)
	{
		super(detailMessage);
	}
}
