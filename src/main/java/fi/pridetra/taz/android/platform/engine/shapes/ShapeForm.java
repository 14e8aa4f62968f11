/*
 * Named constants for a shape's geometric form; each int constant indexes the matching name in the
 * string table, as POLYGON 0 with "Polygon".
 */
package fi.pridetra.taz.android.platform.engine.shapes;

import fi.pridetra.taz.android.platform.engine.util.NamedEnum;

/**
 * Shape form constants
 * 
 */
public class ShapeForm extends NamedEnum {

    public static final int POLYGON = 0;
    public static final int CIRCLE = 1;
    public static final int LINESTRING = 2;

    private static final String[] stringTable = { "Polygon", "Circle",
        "LineString" };

    @Override
    public String[] getStringTable() {
        return stringTable;
    }

    public ShapeForm(String stringValue) {
        super(stringValue);
    }

    public ShapeForm(int intValue) {
        super(intValue);
    }

    @Override
    public NamedEnum createNewEnumInstance(String stringValue) {
        return new ShapeForm(stringValue);
    }

}
