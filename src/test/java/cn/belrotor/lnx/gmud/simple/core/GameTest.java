package cn.belrotor.lnx.gmud.simple.core;

import static cn.belrotor.lnx.gmud.simple.core.GameDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The game loop, the character, the board and the text boxes (issue 3).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameTest {
    @After
    public void tearDown() throws Exception {
        stop();
    }

    @Test
    public void aNewCharacterStandsInTheFirstMap() throws Exception {
        start("阿青");
        assertEquals("阿青", GameState.player.name);
        assertEquals(0, GameState.Panel.getMapId());
        press(RIGHT, 3);
        assertEquals(15, x());
    }
}
