package welredex.ml.notifier;

/**
 * Writes numbers in base 36 (digits 0-9, then a-z), as the notification attributes carry them.
 */
public final class AlphaNumericWriter
{
	private AlphaNumericWriter()
	{
	}

	/**
	 * Left-pads with '0' to width characters: 133 at width 3 gives "03p".
	 */
	static public String toString(int width, int value)
	{
		StringBuffer sb=new StringBuffer(Integer.toString(value, 36));
		while(sb.length() < width)
			sb.insert(0, '0');
		return sb.toString();
	}
}
