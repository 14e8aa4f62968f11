/*
 * Collects JBox2D contact callbacks into a queue of pooled events during the physics step and
 * replays them when processContactEvents is called, turning them into begin, persist, end,
 * contained and uncontained notifications for registered listeners. Each physics shape's user data
 * must be the engine's own Shape, which is what listeners receive. Containment is tracked for
 * sensor shapes of container type: an object counts as inside when its body's world centre lies
 * within the container's shape. processContactEvents must run after each step, because it clears
 * the queue and recycles the pooled events.
 */
package fi.pridetra.taz.android.platform.engine;

import fi.pridetra.taz.android.platform.engine.shapes.ShapeType;

import j2me.util.ArrayList;

import org.jbox2d.collision.shapes.Shape;
import org.jbox2d.dynamics.ContactListener;
import org.jbox2d.dynamics.contacts.ContactPoint;
import org.jbox2d.dynamics.contacts.ContactResult;

public class CollisionDetector implements ContactListener {

	private final ArrayList collisionListeners = new ArrayList();
	private final ArrayList contactEvents = new ArrayList();
	private final ContactEventPool contactEventPool = new ContactEventPool();

	/**
	 * Event kinds stored in ContactEvent.type and switched on in processContactEvents.
	 */
	private class ContactEventType {
		public static final int ADD = 0;
		public static final int PERSIST = 1;
		public static final int REMOVE = 2;
	}

	/**
	 * Holds only the two shapes of a contact, copied out so a queued event does not keep the
	 * ContactPoint object handed to the callback.
	 */
	private class ContactPointClone {
		public Shape shape1;
		public Shape shape2;
	}

	/**
	 * Reusable ContactEvent objects; objectIndex counts events handed out since the last reset,
	 * and the list grows only when that count reaches its size. For example, 3 contacts in one
	 * frame grow the pool to 3; after reset, a frame with 2 contacts reuses the first two.
	 */
	private class ContactEventPool {

		private int objectIndex = 0;
		private ArrayList pool = new ArrayList();

		/**
		 * Returns an event filled with the type and the contact's shapes; the same object is
		 * overwritten by a later get after reset, so it must not be kept past
		 * processContactEvents.
		 */
		public ContactEvent get(int type, ContactPoint point) {
			if (objectIndex == pool.size()) {
				pool.add(new ContactEvent());
			}

			ContactEvent event = (ContactEvent)pool.get(objectIndex);
			event.setType(type);
			event.setPoint(point);

			objectIndex++;
			return event;
		}

		public void reset() {
			objectIndex = 0;
		}
	}

	private class ContactEvent {

		private int type;
		private ContactPointClone point = new ContactPointClone();

		public ContactEvent() {

		}

		public ContactPointClone getPoint() {
			return point;
		}

		public final void setPoint(ContactPoint contactPoint) {
			point.shape1 = contactPoint.shape1;
			point.shape2 = contactPoint.shape2;
		}

		public int getType() {
			return type;
		}

		public void setType(int type) {
			this.type = type;
		}
	}

	public CollisionDetector() {
		super();
	}

	public void addCollisionListener(CollisionListener listener) {
		this.collisionListeners.add(listener);
	}

	public void removeCollisionListener(CollisionListener listener) {
		this.collisionListeners.remove(listener);
	}
	
	public int getCollisionListenersSize() {
		return this.collisionListeners.size();
	}

	/**
	 * Solver results are ignored; only add, persist and remove are queued.
	 */
	public void result(ContactResult point) {

	}

	public void add(ContactPoint point) {
		contactEvents.add(this.contactEventPool.get(ContactEventType.ADD, point));
	}

	/**
	 * Persisting contacts are queued only when a sensor is involved, so listeners get
	 * collisionPersists only for sensor contacts, and containment, which needs a sensor container,
	 * is checked on those.
	 */
	public void persist(ContactPoint point) {
		if (point.shape1.isSensor() || point.shape2.isSensor()) {

			contactEvents.add(this.contactEventPool.get(ContactEventType.PERSIST, point));
		}
	}

	public void remove(ContactPoint point) {
		contactEvents.add(this.contactEventPool.get(ContactEventType.REMOVE, point));
	}

	/**
	 * Dispatches queued events in the order the callbacks arrived, calling listeners in
	 * registration order for each, then empties the queue and resets the pool.
	 */
	public void processContactEvents() {

		for (int i = 0; i < contactEvents.size(); i++) {
			ContactEvent event = (ContactEvent)contactEvents.get(i);

			Shape containerShape = null;
			Shape shape = null;

			switch (event.getType()) {
				case ContactEventType.ADD:
					raiseCollisionBeginsEvent((fi.pridetra.taz.android.platform.engine.shapes.Shape)event.getPoint().shape1.getUserData(), (fi.pridetra.taz.android.platform.engine.shapes.Shape)event.getPoint().shape2.getUserData());
					break;
				case ContactEventType.PERSIST:
					// Whichever shape is a container, shape1 checked first, is paired with the
					// other; if neither is, only the persist notification is raised.
					if (isContainer(event.getPoint().shape1)) {
						containerShape = event.getPoint().shape1;
						shape = event.getPoint().shape2;
					}
					else if (isContainer(event.getPoint().shape2)) {
						containerShape = event.getPoint().shape2;
						shape = event.getPoint().shape1;
					}

					if (containerShape != null && shape != null && contains(containerShape, shape)) {
						fi.pridetra.taz.android.platform.engine.shapes.Shape cShape = (fi.pridetra.taz.android.platform.engine.shapes.Shape)containerShape.getUserData();
						fi.pridetra.taz.android.platform.engine.shapes.Shape oShape = (fi.pridetra.taz.android.platform.engine.shapes.Shape)shape.getUserData();

						// The child check makes objectContained fire once, on the first persisting
						// contact with the object's centre inside, not on every step it stays
						// there.
						if (!cShape.containsChild(oShape)) {
							cShape.addChild(oShape);

							raiseObjectContainedEvent(cShape, oShape);
						}
					}

					raiseCollisionPersistsEvent((fi.pridetra.taz.android.platform.engine.shapes.Shape)event.getPoint().shape1.getUserData(), (fi.pridetra.taz.android.platform.engine.shapes.Shape)event.getPoint().shape2.getUserData());
					break;
				case ContactEventType.REMOVE:
					if (isContainer(event.getPoint().shape1)) {
						containerShape = event.getPoint().shape1;
						shape = event.getPoint().shape2;
					}
					else if (isContainer(event.getPoint().shape2)) {
						containerShape = event.getPoint().shape2;
						shape = event.getPoint().shape1;
					}

					// Uncontained fires only if the centre is outside when the contact ends; if it
					// is still inside at that moment, the child link stays and only collisionEnds
					// is raised.
					if (containerShape != null && shape != null && !contains(containerShape, shape)) {
						fi.pridetra.taz.android.platform.engine.shapes.Shape cShape = (fi.pridetra.taz.android.platform.engine.shapes.Shape)containerShape.getUserData();
						fi.pridetra.taz.android.platform.engine.shapes.Shape oShape = (fi.pridetra.taz.android.platform.engine.shapes.Shape)shape.getUserData();

						cShape.removeChild(oShape);

						raiseObjectUncontainedEvent(cShape, oShape);
					}

					raiseCollisionEndsEvent( (fi.pridetra.taz.android.platform.engine.shapes.Shape)event.getPoint().shape1.getUserData(), (fi.pridetra.taz.android.platform.engine.shapes.Shape)event.getPoint().shape2.getUserData());
					break;
			}
		}

		contactEvents.clear();
		contactEventPool.reset();
	}
	
	// A container is a sensor shape whose game shape has type 1.
	private boolean isContainer(Shape shape) {
		// The sensor test runs first, so user data of non-sensor shapes is never read here.
		return shape.isSensor() && ((fi.pridetra.taz.android.platform.engine.shapes.Shape)shape.getUserData()).getType() == ShapeType.CONTAINER;
	}
	
	/**
	 * Tests the other body's world centre against the container shape placed by its own body's
	 * transform; any missing shape or body gives false.
	 */
	private boolean contains(Shape containerShape, Shape containedShape) {
		return (containerShape != null && containedShape != null && containerShape.getBody() != null && containedShape.getBody() != null) ? containerShape.testPoint(containerShape.getBody().getMemberXForm(), containedShape.getBody().getMemberWorldCenter()) : false;
	}
	
	private void raiseCollisionBeginsEvent(fi.pridetra.taz.android.platform.engine.shapes.Shape shape1, fi.pridetra.taz.android.platform.engine.shapes.Shape shape2) {
		for (int i = 0; i < collisionListeners.size(); i++) {
			
			CollisionListener collisionListener = (CollisionListener)collisionListeners.get(i);
			collisionListener.collisionBegins(shape1, shape2);
		}
	}
	
	private void raiseCollisionEndsEvent(fi.pridetra.taz.android.platform.engine.shapes.Shape shape1, fi.pridetra.taz.android.platform.engine.shapes.Shape shape2) {
		for (int i = 0; i < collisionListeners.size(); i++) {
			
			CollisionListener collisionListener = (CollisionListener)collisionListeners.get(i);
			collisionListener.collisionEnds(shape1, shape2);
		}
	}
	
	private void raiseObjectContainedEvent(fi.pridetra.taz.android.platform.engine.shapes.Shape containerShape, fi.pridetra.taz.android.platform.engine.shapes.Shape containedShape) {
		for (int i = 0; i < collisionListeners.size(); i++) {
			
			CollisionListener collisionListener = (CollisionListener)collisionListeners.get(i);
			collisionListener.objectContained(containerShape, containedShape);
		}
	}
	
	private void raiseObjectUncontainedEvent(fi.pridetra.taz.android.platform.engine.shapes.Shape containerShape, fi.pridetra.taz.android.platform.engine.shapes.Shape containedShape) {
		for (int i = 0; i < collisionListeners.size(); i++) {
			
			CollisionListener collisionListener = (CollisionListener)collisionListeners.get(i);
			collisionListener.objectUncontained(containerShape, containedShape);
		}
	}
	
	private void raiseCollisionPersistsEvent(fi.pridetra.taz.android.platform.engine.shapes.Shape shape1, fi.pridetra.taz.android.platform.engine.shapes.Shape shape2) {
		for (int i = 0; i < collisionListeners.size(); i++) {
			
			CollisionListener collisionListener = (CollisionListener)collisionListeners.get(i);
			collisionListener.collisionPersists(shape1, shape2);
		}
	}
}
