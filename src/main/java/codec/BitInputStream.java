/*
 * Unpacks bits, most significant bit first, from either a ByteArrayInputStream or an
 * ImageInputStream, as chosen by useByteBuf. The current byte is kept in bitBuf, and bitCnt counts
 * its unread bits. When bitCnt reaches zero the next byte is fetched. Fetching a 0xFF also reads
 * the byte after it into nextBitBuf at once. readBit and readBits share these fields and refill
 * the same way, so calls to both can be mixed on one stream.
 */
package codec;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import jj2000.j2k.io.RandomAccessIO;

/**
 * Reads bits from a byte source, most significant bit first.
 * <p>
 * After a 0xFF byte, the most significant bit of the following byte is
 * skipped and only its seven low bits are read.
 */
public final class BitInputStream
{
	/** Reads a single bit. */
	public final int readBit() throws IOException
	{
		if (bitCnt == 0)
		{
			// The byte just used up was 0xFF, so its prefetched successor gives only seven bits:
			// with bitCnt 7, bits 6 down to 0 are read and its top bit is skipped.
			if (bitBuf == 0xFF)
			{
				bitBuf = nextBitBuf;
				bitCnt = 7;
			}
			else
			{
				bitBuf = useByteBuf ? inByteBuf.read() : inStr.read();
				bitCnt = 8;
				// A 0xFF byte makes the byte after it load now, so the seven-bit rule above can
				// apply when this byte runs out.
				if (bitBuf == 0xFF)
					nextBitBuf = useByteBuf ? inByteBuf.read() : inStr.read();
			}
		}
		bitCnt -= 1;
		return (bitBuf >> bitCnt) & 1;
		
	}
	

	/** Returns the next <code>count</code> bits from the stream, as the
	 * right-most bits of an integer.
	 * @param count	The number of bits to read.
	 * @return		The requested bits.
	 *
	 * @exception IOException		If reading from the source fails.
	 */
	public final int readBits(int count) throws IOException
	{
		// Fast path: the request fits inside the bits left in the current byte.
		if (count <= bitCnt)
		{
			bitCnt = bitCnt - (count);
			return (bitBuf >> bitCnt) & ((1 << count) - 1);
		}
		
		int result = 0;
		do
		{
			// This drains the c bits still left in the current byte. The recursive call takes the
			// fast path because c equals bitCnt, and when c is zero it returns 0.
			int c = bitCnt;
			
			count = count - (c);
			result = (result << (c)) | readBits(c);
			
			// This refill must stay the same as the one in readBit.
			if (bitBuf == 0xFF)
			{
				bitBuf = nextBitBuf;
				bitCnt = 7;
			}
			else
			{
				bitBuf = useByteBuf ? inByteBuf.read() : inStr.read();
				bitCnt = 8;
				if (bitBuf == 0xFF)
					nextBitBuf = useByteBuf ? inByteBuf.read() : inStr.read();
			}
		}  while (count > bitCnt);
		
		bitCnt = bitCnt - (count);
		// Example: with bitCnt 3 and count 10, the three old bits are taken and a fresh byte sets
		// bitCnt to 8. Count is now 7, so the result is those three bits shifted left by 7, joined
		// with the top seven bits of the new byte, which leaves bitCnt at 1.
		return (result << (count)) | ((bitBuf >> bitCnt) & ((1 << count) - 1));
		
		
	}
	



	/** The current byte. */
	public int bitBuf;

	/** The byte that follows a 0xFF byte. */
	public int nextBitBuf;
	

	/** The number of bits left in the current byte. */
	public int bitCnt;
	

	/** The source image input stream. */
	public RandomAccessIO inStr;
	

	/** The source <code>ByteArrayInputStream</code> of bytes. */
	public ByteArrayInputStream inByteBuf;
	
	/** Whether bytes are read from <code>inByteBuf</code> instead of <code>inStr</code>. */
	public boolean useByteBuf ;
}
