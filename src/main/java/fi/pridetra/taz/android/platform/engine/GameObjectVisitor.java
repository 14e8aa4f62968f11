/*
 * Visitor callback invoked by GameObject.accept with that object.
 */
package fi.pridetra.taz.android.platform.engine;

public interface GameObjectVisitor {
    public void visit(GameObject gameObject);
}
