/*
 * An OptGreeksException subtype raised with a message when reading data.
 */
package com.telsaren.rt;

class ReadDataException extends OptGreeksException
{
	private static final long serialVersionUID = 5557928685031112078L;

	ReadDataException(String message)
	{
		super(message);
	}
}
