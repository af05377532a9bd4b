/**
 * Returns a copy of first with second overwritten into it from index 41.
 */
public final class BufferMerger
{
	public static byte[] merge( byte first[], byte second[] )
	{
		byte[] merged = new byte[first.length];
		System.arraycopy( first, 0, merged, 0, first.length );
		System.arraycopy( second, 0, merged, 41, second.length );
		return merged;
	}
}
