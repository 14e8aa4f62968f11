package fi.pridetra.taz.android.platform.engine.util;

/**
 * Class for creating strongly typed enumerators with a friendly string name.
 */
public abstract class NamedEnum
{
	/**
	 * Index into getStringTable(); every constructor overwrites it.
	 */
	private int intValue = -1;

	/**
	 * No range check is done here. An out-of-range value only fails later, in getStringValue or
	 * toString.
	 */
	public NamedEnum(int intValue)
	{
		this.intValue = intValue;
	}

	/**
	 * @throws NullPointerException
	 *             if <code>stringValue</code> is null
	 * @throws IllegalArgumentException
	 *             if knownEnum does not contain the string passed in, or
	 *             getStringTable returns null
	 */
	public NamedEnum(String stringValue)
	{
		// This runs while the superclass is being constructed, so getStringTable must not depend
		// on subclass instance fields that are not set yet.
		this.intValue = getIntValue(stringValue);
	}

	/**
	 * @throws NullPointerException
	 *             if <code>stringValue</code> is null
	 * @throws IllegalArgumentException
	 *             if knownEnum does not contain the string passed in
	 */
	public void changeValue(String stringValue)
	{
		this.intValue = getIntValue(stringValue);
	}

	/**
	 * No range check is done; see the int constructor.
	 */
	public void changeValue(int intValue)
	{
		this.intValue = intValue;
	}

	/**
	 * @return the string value mapped to the given int value.
	 * @throws ArrayIndexOutOfBoundsException
	 *             if the int value is not in the mapping
	 */
	private String getStringValue(int value)
	{
		// The table is fetched on each access, so getStringTable should return the same array
		// every time.
		if (value < 0 || value >= getStringTable().length)
		{
			throw new ArrayIndexOutOfBoundsException(
			        "Unknown int value for enum \"" + getClass().getName() + "\"");
		} else
		{
			return getStringTable()[value];
		}
	}

	/**
	 * @param stringValue
	 * @return the int value associated with the given string. If the
	 *         association does not exist (either because stringValue is not
	 *         in the string table or getStringTable() returns null),
	 *         <code>IllegalArgumentException</code> is thrown.
	 * @throws NullPointerException
	 *             if <code>stringValue</code> is null
	 * @throws IllegalArgumentException
	 *             if no int value is known for the string value.
	 */
	private int getIntValue(String stringValue)
	{
		if (stringValue == null)
		{
			throw new NullPointerException("NamedEnum does not support null values.");
		} else
		{
			if (getStringTable() != null)
			{
				// Linear search. If a string appears more than once, the first index wins.
				for (int i = 0; i < getStringTable().length; i++)
				{
					if (stringValue.equals(getStringTable()[i]))
					{
						return i;
					}
				}
			}
			throw new IllegalArgumentException("Enum " + getClass().getName()
			        + " does not support value \"" + stringValue + "\"");
		}
	}

	/**
	 * Array index i is the string name for int value i.
	 */
	public abstract String[] getStringTable();

	public abstract NamedEnum createNewEnumInstance(String value);

	/**
	 * @return the string name of the current value.
	 */
	public String getStringValue()
	{
		return getStringValue(intValue);
	}

	/**
	 * @return the string name followed by the int value in parentheses.
	 */
	@Override
	public String toString()
	{
		return getStringValue() + " (" + getIntValue() + ")";
	}

	public final int getIntValue()
	{
		return intValue;
	}

	/**
	 * A null enum never matches any int value.
	 */
	public static boolean equals(int possibleEnumValue, NamedEnum actualEnum)
	{
		return actualEnum != null && possibleEnumValue == actualEnum.getIntValue();
	}

	public static boolean equals(NamedEnum actualEnum, int possibleEnumValue)
	{
		return equals(possibleEnumValue, actualEnum);
	}

	public static boolean equals(NamedEnum actualEnum, NamedEnum possibleEnumValue)
	{
		// NamedEnum does not override equals, so this is identity unless a subclass overrides it.
		return actualEnum != null && possibleEnumValue != null
		        && actualEnum.equals(possibleEnumValue);
	}
}
