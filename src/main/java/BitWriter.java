/*
 * Packs bits most-significant first into bytes, appending each full byte to an in-memory stream;
 * toByteArray returns only completed bytes, leaving out fewer than eight pending bits.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;

final class BitWriter
{
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	private byte[] buffer = new byte[1];
	byte bitCount = 0;
	
	BitWriter()
	{
		// init output buffer
		buffer[0] = 0;
		bitCount = 0;
	}
	final void writeBit(byte bit) throws IOException
	{
		buffer[0] <<= 1;
		// Expects bit to be 0 or 1; a larger value would carry into higher bits.
		buffer[0] += bit;
		
		// After the eighth bit, the byte goes to the stream and the buffer restarts.
		if (++bitCount == 8)
		{
			out.write(buffer);
			buffer[0] = 0;
			bitCount = 0;
		}
	}
	final byte[] toByteArray()
	{
		try
		{
			out.flush();
			
			return out.toByteArray();
		}
		catch (IOException e)
		{
		}
		return null;
	}
}
