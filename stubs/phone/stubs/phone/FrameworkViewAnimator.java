/*
 * Stand-in part of the phone: a Robolectric shadow of ViewAnimator with no methods of its own,
 * named in src/test/resources/robolectric.properties, so that the framework's own ViewAnimator code
 * runs and ViewSwitcher.getNextView() and showNext() agree on the shown child.
 */
package stubs.phone;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(ViewAnimator.class)
public class FrameworkViewAnimator extends ShadowViewGroup {
}
