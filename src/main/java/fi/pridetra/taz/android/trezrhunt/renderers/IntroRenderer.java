/*
 * Draws a timed start-of-game intro on an Android Canvas in three phases: a 3-2-1 countdown, a
 * START! message, and then a screen with a north image, the player image and a circle labelled You
 * are here. startIntro records the start time, and the caller then invokes calculateIntro once per
 * frame. calculateIntro picks the phase from the elapsed whole seconds, hands it to renderIntro,
 * and returns true once seven seconds have passed. All drawing shares one Paint whose text size
 * and style renderIntro changes as the phases advance. Sizes are written in dp and converted to
 * pixels with the density scale passed to the constructor.
 */
package fi.pridetra.taz.android.trezrhunt.renderers;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import fi.pridetra.taz.android.trezrhunt.R;

public class IntroRenderer {
    
    
    /**
     * Density factor that dpToPx applies to every dp size; with 1.5 the 200dp text baseline lands
     * at 300px.
     */
    private final float scale;
    /**
     * Wall-clock start in milliseconds, set by startIntro and measured against by calculateIntro;
     * if startIntro is never called it stays 0, so the elapsed time is huge and the intro reports
     * finished at once.
     */
    private long introStarted;
    private static final long INTRO_LENGTH_IN_SECONDS = 7;
    /** paint for texts and intro images */
    private Paint introPaint;
    private Bitmap northBm;
    private Bitmap player;
    private float pX, pY;
    private float playerW;
    float displayCenterX;
    
    private static final int INTRO_TEXT_Y = 200;
    private static final int INTRO_NORTH_BM_Y = 25;
    
    
    public IntroRenderer(Resources res, float displayCenterX, float playerW, float pX, float pY, float scale) {
        
        this.scale = scale;
        
        introPaint = new Paint();
        introPaint.setColor(Color.BLACK);
        introPaint.setFakeBoldText(true);
        introPaint.setAntiAlias(true);
        introPaint.setTextSize(dpToPx(70));
        introPaint.setStrokeWidth(dpToPx(3));
        
        this.displayCenterX = displayCenterX;
        this.playerW = playerW;
        this.pX = pX;
        this.pY = pY;
        
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The north image is decoded at half width and height before being scaled to 100dp square;
        // the player image is decoded at full size and scaled to a playerW square, truncated to
        // int.
        options.inSampleSize = 2;
        Bitmap northBmTmp = BitmapFactory.decodeResource(res, R.drawable.north, options);
        northBm = Bitmap.createScaledBitmap(northBmTmp, dpToPx(100), dpToPx(100), true);
        options.inSampleSize = 1;
        Bitmap playerBmTmp = BitmapFactory.decodeResource(res, R.drawable.player_1_1, options);
        player = Bitmap.createScaledBitmap(playerBmTmp, (int)playerW, (int)playerW, true);
        
    }
    
    /**
     * Starts Intro
     */
    public void startIntro() {
        introStarted = System.currentTimeMillis();
    }
    
    /**
     * 
     * @param canvas canvas to do the drawing on.
     * @return True if intro is completed, false otherwise
     */
    public boolean calculateIntro(Canvas canvas) {
      //check gamestartingtext
        if (System.currentTimeMillis() - introStarted < INTRO_LENGTH_IN_SECONDS * 1000 ) {

            // The cast applies to the elapsed milliseconds before the division by 1000. Elapsed
            // 0-999 ms gives 7-0-4 = 3, 2000-2999 ms gives 1, 3000-3999 ms gives 0 (START!), and
            // 4000-6999 ms gives -1 to -3, which is the position screen.
            int textToShow = (int)INTRO_LENGTH_IN_SECONDS - (int)(System.currentTimeMillis() - introStarted)/1000;
            textToShow -= 4;
            renderIntro(canvas, textToShow);
            return false;
        } else {
            return true;
        }
        
    }
    
    /**
     * Renders the game starting text on canvas.
     * @param canvas canvas to do the drawing on.
     * @param counter countdown value; 0 shows the start text, negative values show the player position
     */
    public void renderIntro(Canvas canvas, int counter) {

        if (counter >= 1) {
            String textToShow = counter+"";
            float introTextWidth = introPaint.measureText(textToShow);
            float x = displayCenterX - introTextWidth/2 ;
            canvas.drawText("" + counter, x, dpToPx(INTRO_TEXT_Y), introPaint);
        } else if (counter == 0) {
            // The 40dp size stays on the shared Paint, so later frames never return to the 70dp
            // countdown size; this relies on the counter only ever falling.
            introPaint.setTextSize(dpToPx(40));
            String textToShow = "START!";
            float introTextWidth = introPaint.measureText(textToShow);
            float x = displayCenterX - introTextWidth/2 ;
            canvas.drawText(textToShow, x, dpToPx(INTRO_TEXT_Y), introPaint);
        } else {
            float centerX = canvas.getWidth() / 2;
            float centerY = canvas.getHeight() / 2;
        
            // The north image is centred horizontally and sits above the canvas centre, with its
            // bottom edge 1.1 player widths up so it clears the circle of radius playerW.
            canvas.drawBitmap(northBm, centerX - northBm.getWidth() / 2, (float)(centerY - northBm.getHeight() - playerW*1.1), introPaint);
            
            float x = pX - player.getWidth() / 2;
            float y = canvas.getHeight() / 2 - player.getHeight() / 2;
            canvas.drawBitmap(player, x, y, introPaint);
            
            // STROKE draws only the ring, using the 3dp stroke width; switching back to FILL keeps
            // the following text solid.
            introPaint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(centerX, centerY, playerW, introPaint);
            introPaint.setStyle(Paint.Style.FILL);
            
            String textToShow = "You are here";
            introPaint.setTextSize(dpToPx(27));
            float introTextWidth = introPaint.measureText(textToShow);
            x = centerX - introTextWidth/2;
            
            canvas.drawText(textToShow, x, (float)(dpToPx(27) + centerY + playerW*1.1), introPaint);
        }

        
    }
    
    private int dpToPx(int dp) {
        // Rounds to the nearest int. With scale 1.5, dpToPx(27) = (int)(40.5 + 0.5) = 41.
        return ((int)(dp * scale + 0.5f));
    }

    /**
     * Frees both scaled bitmaps; the position screen in renderIntro draws them, so this must come
     * after the last intro frame.
     */
    public void recycleImages() {
        northBm.recycle();
        player.recycle();
        
    }
    
   
}
