/*
 * Runs a timed arrow-matching minigame and returns the points earned. run loads bitmaps through
 * reset, then loops while KeyHandler.active. Each round picks a random target arrow and takes the
 * first direction key read. That key adds 3 points when it equals the target, and a new round
 * starts after five passes, each with GameState.delay(80). The static score, direction and target
 * are shared with drawScene, which repaints the whole screen from them whenever a pass sets
 * redraw. The bitmaps are recycled when the loop ends.
 */
package cn.belrotor.lnx.gmud.simple.core;

import android.graphics.Bitmap;

public class DirectionGame {
    private static int score = 0;
    /**
     * Direction chosen this round; IDX_CENTER means none yet, and drawScene also uses it to index
     * both bitmap arrays.
     */
    private static int direction = -1;
    private static int target = 0;
    private static final int IDX_LEFT = 0;
    private static final int IDX_UP = 1;
    private static final int IDX_DOWN = 2;
    private static final int IDX_RIGHT = 3;
    private static final int IDX_CENTER = 4;
    
    /**
     * Offsets from the player's sprite base, one per direction index; loadBitmaps reads only the
     * first four.
     */
    private static final int[] SPRITE_OFFSETS = new int[] {
        3, 1, 0, 5, 1
    };
    
    /**
     * Five slots each, one per direction index from IDX_LEFT to IDX_CENTER.
     */
    private static Bitmap[] arrowBitmaps = new Bitmap[IDX_CENTER + 1];
    private static Bitmap[] faceBitmaps = new Bitmap[IDX_CENTER + 1];
    
    static int run() {
        reset();
        
        // Passes left in the round; the round ends on the pass where it is already 0, so each
        // round lasts five passes.
        int counter = 4;
        int state = 0;
        int redraw = 1;
        int maskedInput = 0;
        
        target = Random.nextInt(4);
        
        while (KeyHandler.active) {
            if (state == 0) {
                // If several keys are held, left wins over up, then down, then right.
                if ((maskedInput & 1) != 0) {
                    // Bit 1 leaves the game and is tested before the direction bits, so it wins
                    // over them.
                    break;
                }
                if ((maskedInput & 8) != 0) {
                    direction = IDX_LEFT;
                } else if ((maskedInput & 0x10) != 0) {
                    direction = IDX_UP;
                } else if ((maskedInput & 4) != 0) {
                    direction = IDX_DOWN;
                } else if ((maskedInput & 0x20) != 0) {
                    direction = IDX_RIGHT;
                }
                // With no direction read, direction stays IDX_CENTER and the round keeps waiting;
                // once one is set, state 1 stops further reads, so only one answer per round can
                // score.
                if (direction != IDX_CENTER) {
                    if (target == direction) {
                        score += 3;
                    }
                    state = 1;
                    redraw = 1;
                }
            }
            if (redraw != 0) {
                drawScene();
                redraw = 0;
                Effects.flush();
            }
            GameState.delay(80);
            if (state == 0) {
                // Input is sampled after the delay and acted on in the next pass; the mask 0x3d
                // keeps bit 1 and the four direction bits 4, 8, 0x10 and 0x20.
                maskedInput = KeyHandler.keyState & 0x3d;
            }
            if (counter-- != 0) {
                continue;
            }
            // start a new round
            counter = 4;
            target = Random.nextInt(4);
            direction = IDX_CENTER;
            
            state = 0;
            // Zeroing maskedInput keeps input read during the old round from counting in the new
            // one.
            maskedInput = 0;
            redraw = 1;
            
            KeyHandler.clearState();
        }
        // Reached both on the bit-1 break and when KeyHandler.active turns false.
        recycleBitmaps();
        return score;
    }
    
    private static void loadBitmaps(PlayerState player) {
        arrowBitmaps[IDX_LEFT] = ImageLoader.load(252);
        arrowBitmaps[IDX_UP] = ImageLoader.load(253);
        arrowBitmaps[IDX_DOWN] = ImageLoader.load(251);
        arrowBitmaps[IDX_RIGHT] = ImageLoader.load(254);
        arrowBitmaps[IDX_CENTER] = ImageLoader.load(250);
        
        // Each sprite set spans six image ids; for spriteSet 2 the base is 86, so left loads 89,
        // up 87, down 86 and right 91.
        int base = 74 + player.spriteSet * 6;
        for (int i = 0; i < 4; i++) {
            faceBitmaps[i] = ImageLoader.load(base + SPRITE_OFFSETS[i]);
        }
        // The center slot shares the up bitmap instead of loading its own.
        faceBitmaps[IDX_CENTER] = faceBitmaps[IDX_UP];
    }
    
    private static void recycleBitmaps() {
        for (int i = IDX_LEFT; i <= IDX_CENTER; i++) {
            if (arrowBitmaps[i] != null) {
                arrowBitmaps[i].recycle();
                arrowBitmaps[i] = null;
            }
            if (faceBitmaps[i] != null) {
                faceBitmaps[i].recycle();
                faceBitmaps[i] = null;
            }
        }
    }
    
    /**
     * Must run before the first drawScene, which reads the bitmaps loaded here.
     */
    private static void reset() {
        score = 0;
        target = direction = IDX_CENTER;
        loadBitmaps(GameState.player);
    }
    
    private static void drawScene() {
        Effects.clear();
        Effects.drawRect(1, 1, 159, 79);
        
        Effects.drawLine(77, 24, 159, 24);
        Effects.drawLine(77, 1, 77, 79);
        
        Effects.drawLine(89, 69, 150, 69);
        
        // %05d pads to five digits, so 12 points shows as score 00012.
        Effects.drawText(String.format("score %05d", score), 6, 2);
        // The face x is 127 for right, 97 for left, and 112 otherwise. The up face sits 16
        // pixels higher, at y 37 instead of 53.
        int offset = 89 + (direction == IDX_RIGHT ? 38
                : (direction == IDX_LEFT ? 8 : 23));
        Effects.drawBitmap(faceBitmaps[direction], offset, 69 - (direction == IDX_UP ? 32 : 16));
        // The arrow to match sits at x 86, 102, 118 or 134 for target 0 to 3.
        offset = 86 + target * 16;
        Effects.drawBitmap(arrowBitmaps[target], offset, 6);
        if (direction != IDX_CENTER) {
            // The player arrow sits at x 47 for right, 17 for left and 32 otherwise, and at y 55
            // for down, 25 for up and 40 otherwise; down is drawn at (32, 55) and then (32, 56).
            offset = 16 + (direction == IDX_RIGHT ? 31 : (direction == IDX_LEFT ? 1 : 16));
            int perp = 24 + (direction == IDX_DOWN ? 31 : (direction == IDX_UP ? 1 : 16));
            // drawn twice, the second time shifted by one pixel
            Effects.drawBitmap(arrowBitmaps[direction], offset, perp);
            // For right the arrow is drawn at (47, 40) then at (48, 40). The shift is along x for
            // right and left, and along y for down and up.
            offset += (direction == IDX_RIGHT ? 1 : (direction == IDX_LEFT ? -1 : 0));
            perp += (direction == IDX_DOWN ? 1 : (direction == IDX_UP ? -1 : 0));
            Effects.drawBitmap(arrowBitmaps[direction], offset, perp);
        }
        // Drawn last on every call, so it sits on top of anything the player arrow drew there.
        Effects.drawBitmap(arrowBitmaps[IDX_CENTER], 16, 24);
    }
    
}
