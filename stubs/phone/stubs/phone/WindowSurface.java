/*
 * Stand-in for the surface that the phone's window gives each SurfaceView: a Robolectric shadow,
 * named in src/test/resources/robolectric.properties. While the window shows the view, its holder
 * gives a Canvas on a bitmap of the view's size; unlockCanvasAndPost keeps that frame, and the
 * window shows the last posted frame in the view's place, under the views laid over it.
 */
package stubs.phone;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.concurrent.locks.ReentrantLock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class WindowSurface extends ShadowSurfaceView {

	private final Holder holder = new Holder();

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		return holder;
	}

	@Override
	public FakeSurfaceHolder getFakeSurfaceHolder() {
		return holder;
	}

	/** The window draws the last posted frame where the view is. */
	@Implementation
	protected void dispatchDraw(Canvas canvas) {
		synchronized (holder) {
			if (holder.posted != null) {
				canvas.drawBitmap(holder.posted, 0, 0, null);
			}
		}
	}

	/** The window gives the view its surface (shown) or takes it back, as a phone does. */
	public void setShown(boolean shown) {
		if (shown) {
			synchronized (holder) {
				holder.created = true;
			}
		}
		for (SurfaceHolder.Callback c : holder.getCallbacks()) {
			if (shown) {
				c.surfaceCreated(holder);
				c.surfaceChanged(holder, PixelFormat.RGBA_8888, realView.getWidth(), realView.getHeight());
			} else {
				c.surfaceDestroyed(holder);
			}
		}
		synchronized (holder) {
			holder.created = shown;
		}
	}

	/** Two buffers, as a window surface has: the one being drawn and the one posted. */
	private class Holder extends FakeSurfaceHolder {
		private final ReentrantLock lock = new ReentrantLock();
		private boolean created;
		private Bitmap back;
		private Bitmap posted;

		@Override
		public Canvas lockCanvas() {
			return lockCanvas(null);
		}

		@Override
		public Canvas lockCanvas(Rect dirty) {
			lock.lock();
			synchronized (this) {
				int width = realView.getWidth();
				int height = realView.getHeight();
				if (created && width > 0 && height > 0) {
					if (back == null || back.getWidth() != width || back.getHeight() != height) {
						back = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
					}
					return new Canvas(back);
				}
			}
			lock.unlock();
			return null;
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			synchronized (this) {
				Bitmap frame = back;
				back = posted;
				posted = frame;
			}
			lock.unlock();
		}

		@Override
		public Rect getSurfaceFrame() {
			return new Rect(0, 0, realView.getWidth(), realView.getHeight());
		}
	}
}
