/*
 * Runs a timing minigame in which a marker swings along a bar and the player presses bit 2 to stop
 * it inside a middle band, returning the points earned. run keeps a state of ready, moving or
 * animating. The first press starts the marker, and updateHeight moves it each pass. The second
 * press scores 20 when isInRange holds, after which advancePhase plays a jump of a second marker
 * until it lands. A miss goes straight back to ready. The static fields carry the bar, wave and
 * jump state between these methods.
 */
package cn.belrotor.lnx.gmud.simple.core;

import android.graphics.Bitmap;

public class WaveGame {
    /**
     * Marker position in whole units, kept from 4 to 38 by updateHeight and drawn at x height +
     * 10.
     */
    private static int height = 0;
    private static int spriteX = 0;
    private static int spriteY = 0;
    private static int score = 0;
    /**
     * Truncates to -56; scaling sin by it sends the jump upward on screen, to about 39 pixels up
     * at the arc's end angle of 3π/4.
     */
    private static final int AMPLITUDE = (int) (-40.0 / Math.sin(3 * Math.PI / 4));
    private static boolean rising = true;
    /**
     * Marker speed in 1024ths of a unit per pass, and the amount taken off it each pass; resetWave
     * rolls both again.
     */
    private static int step;
    private static int stepDecrement;
    private static Bitmap[] frameBitmaps = new Bitmap[2];
    private static Bitmap logoBitmap;
    private static int frameIndex = 0;
    /**
     * Position in 1024ths, so height is fixedHeight / 1024; only height is clamped, not this.
     */
    private static int fixedHeight;
    private static int phase;
    
    static int run() {
        // state here: 0 = ready, 1 = marker moving, 2 = animating
        int keys = 0;
        int state = 0;
        int redraw = 1;
        
        loadBitmaps(GameState.player);
        resetGame();
        resetPhase();
        score = 0;
        Effects.flush();
        
        KeyHandler.clearState();
        while (KeyHandler.active) {
            if (state == 1) {
                updateHeight();
            } else if (state == 2) {
                if (!advancePhase()) {
                    resetPhase();
                    frameIndex = 0;
                    state = 0;
                    redraw = 1;
                }
            }
            if (redraw != 0) {
                drawScene();
                redraw = 0;
                Effects.flush();
            }
            // keys was sampled at the end of the previous pass, so a press acts one pass after it
            // is read.
            if ((keys & 1) != 0) {
                break;
            }
            // During the jump animation only bit 1 is honoured; presses of bit 2 are ignored.
            if (state == 0 || state == 1) {
                if ((keys & 2) != 0) {
                    if (state == 0) {
                        state = 1;
                    } else if (state == 1) {
                        if (isInRange()) {
                            score += 20;
                            frameIndex = 1;
                            resetPhase();
                            state = 2;
                        } else {
                            state = 0;
                        }
                        // Runs on both hit and miss, so the marker restarts from height 21 with a
                        // new wave.
                        resetGame();
                    }
                    KeyHandler.clearState();
                }
            }
            GameState.delay(50);
            KeyHandler.clearIdle();
            keys = KeyHandler.keyState;
        }
        
        recycleBitmaps();
        return score;
    }
    
    private static void loadBitmaps(PlayerState player) {
        int base = 74 + player.spriteSet * 6;
        frameBitmaps[0] = ImageLoader.load(base + 4);
        frameBitmaps[1] = ImageLoader.load(base + 5);
        logoBitmap = ImageLoader.load(249);
    }
    
    private static void recycleBitmaps() {
        if (frameBitmaps[0] != null) {
            frameBitmaps[0].recycle();
            frameBitmaps[0] = null;
        }
        if (frameBitmaps[1] != null) {
            frameBitmaps[1].recycle();
            frameBitmaps[1] = null;
        }
        if (logoBitmap != null) {
            logoBitmap.recycle();
            logoBitmap = null;
        }
    }
    
    private static void drawMarker(int x, int y) {
        Effects.drawCircle(x, y, 3);
        Effects.fillCircle(x, y, 1);
    }
    
    private static void drawLevelMarker() {
        Effects.drawRect(9, 14, 42, 8);
        drawMarker(height + 10, 18);
    }
    
    private static void redrawLevelMarker() {
        Effects.clearRect(9, 14, 42, 8);
        drawLevelMarker();
    }
    
    private static void drawScene() {
        Effects.clear();
        
        Effects.drawRect(0, 0, 159, 79);
        
        drawLevelMarker();
        Effects.drawLine(27, 22, 27, 24);
        Effects.drawLine(34, 22, 34, 24);
        
        Effects.drawLine(19, 74, 156, 74);
        Effects.drawText(String.format("SCORE\u3000%05d", score), 6, 0);
        
        // The jump marker starts at (64, 71) and lands at (130, 71), just above the line at y 74.
        drawMarker(64 + spriteX, 71 + spriteY);
        Effects.drawBitmap(frameBitmaps[frameIndex], 47, 58);
        Effects.drawBitmap(logoBitmap, 127, 19);
    }
    
    private static void resetWave() {
        step = 2048 + Random.nextInt(6 * 1024);
        stepDecrement = 2048 - Random.nextInt(4 * 1024);
    }
    
    private static void resetGame() {
        rising = true;
        height = 21;
        fixedHeight = height * 1024;
        resetWave();
    }
    
    // moves the level marker up and down between 4 and 38 (fixed point, 1024 per unit)
    private static void updateHeight() {
        int newHeight;
        // Each frame the step shrinks by stepDecrement, or grows if stepDecrement is negative.
        // Once the step no longer exceeds stepDecrement, it is reset to 1024.
        if (step > stepDecrement) {
            step -= stepDecrement;
        } else {
            step = 1024;
        }
        // Example: with step 3048 and stepDecrement 1000, rising from 21504, fixedHeight goes to
        // 19456 (height 19), 18408 (17) and 18360 (17); then step resets to 1024 and the marker
        // moves one unit per pass.
        if (rising) {
            fixedHeight -= step;
        } else {
            fixedHeight += step;
        }
        newHeight = fixedHeight / 1024;
        // fixedHeight can overshoot the limit, so the drawn height can stay at 4 or 38 for more
        // than one pass while fixedHeight comes back after rising flips.
        if (newHeight < 4) {
            newHeight = 4;
        } else if (newHeight > (44 - 6)) {
            newHeight = (44 - 6);
        }
        if ((rising && (newHeight <= 4))
                || (!rising && (newHeight >= (44 - 6)))) {
            // The direction reverses only at the end the marker is moving toward, and each
            // reversal rolls a new wave.
            rising = !rising;
            resetWave();
        }
        // Only a change in the whole-unit height repaints, and then only the bar area, not the
        // full scene.
        if (newHeight != height) {
            height = newHeight;
            redrawLevelMarker();
            Effects.flush();
        }
    }
    
    private static boolean isInRange() {
        // Heights 19 to 24 put the marker at x 29 to 34, beside the ticks drawn at x 27 and 34.
        return (height > 18) && (height < 25);
    }
    
    private static void resetPhase() {
        spriteX = 0;
        spriteY = 0;
        phase = 0;
    }
    
    // advances the jump animation one step; returns false once the sprite has landed
    private static boolean advancePhase() {
        boolean more = true;
        
        // arc along a sine curve, then fall back down to the base line
        phase += 1024 * 2;
        // phase grows 2048 per call, so the arc takes 32 calls with spriteX 2, 4 and up to 64;
        // dividing by 28683.54 maps 66 * 1024 to 3π/4, so the curve peaks at π/2, near spriteX 44
        // with spriteY -56.
        if (phase < 66 * 1024) {
            spriteX = phase / 1024;
            spriteY = (int) (Math.sin(phase / 28683.540463793746) * AMPLITUDE);
        } else {
            spriteX = 66;
            // The fall starts at -37 and adds 4 per call (-37, -33 and on to -1, then 3), which is
            // clamped to 0 on the 11th fall call, the one that returns false.
            spriteY = ((phase - 66 * 1024) * 2) / 1024 - 37;
            
            if (spriteY >= 0) {
                spriteY = 0;
                more = false;
            }
        }
        // Draws the full scene itself, since run repaints only when redraw is set.
        drawScene();
        Effects.flush();
        
        return more;
    }
    
}
