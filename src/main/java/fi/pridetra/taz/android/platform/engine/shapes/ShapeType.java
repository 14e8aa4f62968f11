/*
 * Named constants for a shape's role, BODY, CONTAINER or SENSOR, with each int indexing the
 * matching name in the string table.
 */
package fi.pridetra.taz.android.platform.engine.shapes;

import fi.pridetra.taz.android.platform.engine.util.NamedEnum;

/**
 * Shape type 
 * 
 */
public class ShapeType extends NamedEnum {

	/**
	 * GameObject checks BODY shapes for parents and CONTAINER shapes for children.
	 */
	public static final int BODY = 0;
	public static final int CONTAINER = 1;
	public static final int SENSOR = 2;

	private static final String[] stringTable = { "Body", "Container",
		"Sensor" };

	@Override
	public String[] getStringTable() {
		return stringTable;
	}

	public ShapeType(String stringValue) {
		super(stringValue);
	}

	public ShapeType(int intValue) {
		super(intValue);
	}

	@Override
	public NamedEnum createNewEnumInstance(String stringValue) {
		return new ShapeType(stringValue);
	}
}
