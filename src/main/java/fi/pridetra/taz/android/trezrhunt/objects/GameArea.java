/*
 * Builds the playfield object from a set of game boundaries: one closed wall outline that moving
 * bodies bounce off, and one polygon of the same four corners that marks the area as a container.
 * Both shapes hang on this game object, and typed references to them are kept so callers can reach
 * them. The width is also kept, rounded to whole units. The bare constructor adds no shapes, and
 * any shape that arrives later through addShape is sorted into the matching field.
 */
package fi.pridetra.taz.android.trezrhunt.objects;

import fi.pridetra.taz.android.platform.engine.GameBoundaries;
import fi.pridetra.taz.android.platform.engine.GameObject;
import fi.pridetra.taz.android.platform.engine.Position;
import fi.pridetra.taz.android.platform.engine.shapes.LineString;
import fi.pridetra.taz.android.platform.engine.shapes.Polygon;
import fi.pridetra.taz.android.platform.engine.shapes.Shape;
import fi.pridetra.taz.android.platform.engine.shapes.ShapeType;
import fi.pridetra.taz.android.trezrhunt.ObjectTypes;

public class GameArea extends GameObject {
	
	private int width;
	private GameBoundaries boundaries;
	private LineString gameArea;
	private Polygon gameAreaContainer;

	public GameArea(GameBoundaries gameBoundaries) {
		// The width is rounded to the nearest whole number, so a game width of 99.6 is stored as
		// 100.
		this.width = (int) Math.round(gameBoundaries.getGameWidth());
				
		this.boundaries = gameBoundaries;
		// Corners are added in the order (minX,minY), (minX,maxY), (maxX,maxY), (maxX,minY), and
		// setIsLoop closes the line back to the first corner. This makes four walls.
		gameArea = new LineString(new ShapeType(ShapeType.BODY),this);
		gameArea.addPoint(new Position(gameBoundaries.getGameMinX(),gameBoundaries.getGameMinY()));
		gameArea.addPoint(new Position(gameBoundaries.getGameMinX(),gameBoundaries.getGameMaxY()));
		gameArea.addPoint(new Position(gameBoundaries.getGameMaxX(),gameBoundaries.getGameMaxY()));
		gameArea.addPoint(new Position(gameBoundaries.getGameMaxX(),gameBoundaries.getGameMinY()));
		gameArea.setIsLoop(true);
		// Zero friction and restitution 1 let bodies rebound from the walls without losing speed.
		gameArea.physics.friction = 0;
		gameArea.physics.restitution = 1;
		super.addShape(gameArea);
		
		// The container polygon uses the same four corners as the wall outline.
		gameAreaContainer = new Polygon(new ShapeType(ShapeType.CONTAINER),this);
		gameAreaContainer.addPoint(new Position(gameBoundaries.getGameMinX(),gameBoundaries.getGameMinY()));
		gameAreaContainer.addPoint(new Position(gameBoundaries.getGameMinX(),gameBoundaries.getGameMaxY()));
		gameAreaContainer.addPoint(new Position(gameBoundaries.getGameMaxX(),gameBoundaries.getGameMaxY()));
		gameAreaContainer.addPoint(new Position(gameBoundaries.getGameMaxX(),gameBoundaries.getGameMinY()));
		super.addShape(gameAreaContainer);

	}

	public GameBoundaries getBoundaries() {
		return boundaries;
	}

	public int getWidth() {
		return width;
	}

	public GameArea() {
	}

	public LineString getGameArea() {
		return this.gameArea;
	}
	
	@Override
	public void addShape(Shape shape) {
		// A shape goes into a field only when both its type and its class match. Any other shape
		// is still passed to the base class but is not kept in a field.
		if (shape.getType() == ShapeType.BODY && shape instanceof LineString) {
			this.gameArea = (LineString) shape;
		} else if (shape.getType() == ShapeType.CONTAINER && shape instanceof Polygon) {
			this.gameAreaContainer = (Polygon) shape;
		}
		super.addShape(shape);
	}

	@Override
	public int getType() {
		return ObjectTypes.GAME_AREA;
	}
}
