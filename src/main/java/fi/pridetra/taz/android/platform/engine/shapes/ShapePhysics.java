package fi.pridetra.taz.android.platform.engine.shapes;

/**
 * 2d Physics that can be defined to a shape
 * 
 */
public class ShapePhysics {
	/**
	 * All three stay zero until they are set for the shape.
	 */
	public float friction = 0.0f;
	public float restitution = 0.0f;

	public float density = 0.0f;

	public String toString() {
		return "Shapephysics: "
				+ "f: " 
				+ this.friction
				+ "\n"
				+ " r:" 
				+ this.restitution
				+ "\n"
				+ " d:"
				+ this.density;
	}
}
