/*
 * An OptGreeksException subtype carrying a message; the requestProxy methods declare it.
 */
package com.telsaren.rt;

class RequestException extends OptGreeksException
{
	private static final long serialVersionUID = 1L;

	RequestException(String msg)
	{
		super(msg);
	}
}
