/*
 * Lets an Inflater read from and write to ByteBuffers. Input is copied into one array whose size
 * is fixed at construction.
 */
package com.telsaren.rt;

import java.nio.ByteBuffer;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

final class ByteBufferInflater extends Inflater
{
	private final byte[] buf;

	public ByteBufferInflater(final int maxSize)
	{
		buf = new byte[maxSize];
	}

	public void setInput(ByteBuffer src, int length)
	{
		// A length larger than maxSize makes this get throw.
		src.get(buf, 0, length);
		super.setInput(buf, 0, length);
	}

	public int inflate(ByteBuffer dst) throws DataFormatException
	{
		// Writes into dst's backing array but does not move dst's position.
		return super.inflate(dst.array(), dst.arrayOffset() + dst.position(), dst.remaining());
	}
}
