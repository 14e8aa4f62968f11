/*
 * Draws each info object's value as bold text at its world position, mapped to the screen with the
 * same zoom, y flip and offsets as the game sprites.
 */
package fi.pridetra.taz.android.trezrhunt.renderers;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import fi.pridetra.taz.android.trezrhunt.objects.InfoObject;

import java.util.List;

public class InfoObjectRenderer {
	private Paint paint;
	private final float scale;
	private static final int INFO_TEXT_SIZE = 20;             
	private static final int TREASURE_INFO_ALPHA = 255; 
	
	public InfoObjectRenderer(float scale) {
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.WHITE);
		paint.setAlpha(TREASURE_INFO_ALPHA);
		paint.setFakeBoldText(true);
		this.scale = scale;

		paint.setTextSize(dpToPx(INFO_TEXT_SIZE));

	}
	
	public void renderInfoObjects(Canvas canvas, List<InfoObject> infoObjects, double zoom, float xOffset, float yOffset) {
		// Values are drawn in black; white is restored afterwards so the paint ends in its
		// constructed color.
		paint.setColor(Color.BLACK);
		// Threads changing this list must lock on the same object.
		synchronized (infoObjects) {
			for (InfoObject io : infoObjects) {
				// Null entries are skipped rather than drawn.
				if (io != null) {
					canvas.drawText("" + io.getValue(), (float) ((io.getX() * zoom) + xOffset), (float)((io.getY() * -1 * zoom) + yOffset), paint);
				}
			}
		}
		paint.setColor(Color.WHITE);
	}
	
	private int dpToPx(int dp) {
		return (int) ((dp * scale) + 0.5f); 
	} 
}
