/*
 * Runs the side-scrolling map screen. loadMap fills the parallel tile and event layers, loads
 * missing tile bitmaps and sums the map width, so it must run before any scrolling or drawing.
 * scrollTo, moveLeft and moveRight find the first visible tile and call drawRange, which records
 * startIndex, startPixel and scrollOffset; findTile later uses these to find the tile under the
 * player. triggerEvent and processEvent decode the event value of that tile into messages, actions
 * or map changes. A stack of four ints per visited map lets popHistory return to an earlier map
 * and position.
 */
package cn.belrotor.lnx.gmud.simple.core;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.Arrays;

public class Tiles {

    /**
     * Created lazily by getInstance; the constructor is also public.
     */
    private static Tiles instance;

    /**
     * Indexed by event id. A value of 1 hides the tile in drawTile and silences triggerEvent. For
     * ids 0x9e..0xb2 any nonzero value stops blocksWay from blocking. reset zeroes it.
     */
    static byte[] flags = new byte[0xb9];

    /** 检测到的瓦片在屏幕上的横坐标 */
    private static int detectOffset = 0;
    /**
     * Tile id of the last tile findTile matched, kept only when below 255; triggerEvent passes it
     * to Messages.anchor.
     */
    private static int lastTileId = 0;
    /** 地图历史：每项依次为地图id、滚动偏移、人物位置、人物状态 */
    private static int[] history = new int[64];
    /** 瓦片检测区域：每项依次为瓦片id、左偏移、宽度 */
    private static final int[] tileTable = {15, 16, 16, 16, 13, 14, 17, 16, 16, 18, 24, 27, 19, 15, 22, 20, 13, 18, 21, 15,
            24, 56, 22, 20, 57, 10, 27, 58, 25, 17, 60, 16, 16, 61, 16, 16, 62, 14, 16, 63, 16, 16, 64, 16, 16, 65, 16,
            16, 66, 16, 13, 67, 12, 16, 68, 16, 16, 69, 16, 16, 121, 16, 16, 122, 16, 16, 123, 16, 16, 124, 16, 16, 125,
            13, 16, 136, 11, 23, 137, 16, 16, 138, 16, 16, 139, 16, 18, 156, 26, 16, 158, 24, 18};

    /**
     * Id of the map now shown; loadMap pushes it onto history before replacing it.
     */
    private int mapId;
    // 人物动作状态
    private int state;
    /**
     * Number of ints used in history, always a multiple of 4.
     */
    private int historyCount;
    /**
     * 人物在屏幕上的横坐标
     */
    private int playerX;
    /**
     * 行走动画帧
     */
    private int frame;

    /**
     * Player sprites chosen by redraw: 0 for state 0, 1 for state 1, 2–3 for the walking frames of
     * state 2, and 4–5 for state 4. loadFaces fills them.
     */
    private Bitmap[] faceCache = new Bitmap[6];
    /**
     * Tile and event layers are parallel: events.data[i] is the event on tiles.data[i]. A tile
     * value with bit 0x8000000 is blank space whose low 16 bits give its width. Any other value
     * indexes tileCache.
     */
    protected final TileLayer tiles = new TileLayer();
    protected final TileLayer events = new TileLayer();
    /**
     * Sum of the pixel widths of all counted tiles, set by loadMap; the rightmost scroll offset is
     * totalWidth - 160.
     */
    private int totalWidth;
    /**
     * 瓦片图缓存，最多244个瓦片
     */
    private Bitmap[] tileCache = new Bitmap[0xf4];

    /**
     * True when the current map id appears in MapLoader.mapIds; it enables the exit zone in
     * checkExit and the room overlay in redraw.
     */
    private boolean inRoom;
    private boolean dirty;

    /**
     * Index of the first drawn tile, and its x position in map pixels; drawRange sets both, and
     * findTile, moveLeft and moveRight start scanning from them.
     */
    private int startIndex;
    private int startPixel;

    /**
     * Map x position shown at the screen's left edge.
     */
    private int scrollOffset;

    static synchronized Tiles getInstance() {
        if(instance == null) {
            instance = new Tiles();
        }
        return instance;
    }

    /**
     * reset also zeroes the static flags, so building a second instance wipes the flags shared
     * with the first.
     */
    public Tiles() {
        reset();
    }

    public int getMapId() {
        return mapId;
    }

    /**
     * offset must lie in 0..0xb8, the range of flags.
     */
    static void setFlag(int offset, byte value) {
        flags[offset] = value;
    }

    /** 该事件是否挡住前进的路 */
    static boolean blocksWay(int id) {
        // Ten listed ids block unless the player carries their key item (findItem >= 0). Any other
        // id blocks only inside 0x9e..0xb2 and only while its flag is zero. Example: id 0xa0
        // blocks until setFlag(0xa0, 1).
        boolean flag = true;
        switch (id) {
        case 0x29:
            if(GameState.player.findItem(0x4f, 1) >= 0) {
                flag = false;
            }
            break;
        case 0x6a:
            if(GameState.player.findItem(0x54, 1) >= 0) {
                flag = false;
            }
            break;
        case 0x4d:
            if(GameState.player.findItem(0x51, 1) >= 0) {
                flag = false;
            }
            break;
        case 0x80:
            if(GameState.player.findItem(0x52, 1) >= 0) {
                flag = false;
            }
            break;
        case 0x89:
            if(GameState.player.findItem(0x50, 1) >= 0) {
                flag = false;
            }
            break;
        case 0x40:
            if(GameState.player.findItem(0x56, 1) >= 0) {
                flag = false;
            }
            break;
        case 0x5c:
            if(GameState.player.findItem(0x53, 1) >= 0) {
                flag = false;
            }
            break;
        case 0x64:
            if(GameState.player.findItem(0x55, 1) >= 0) {
                flag = false;
            }
            break;
        case 0x7e:
            if(GameState.player.findItem(0x5a, 1) >= 0) {
                flag = false;
            }
            break;
        case 0x8a:
            if(GameState.player.findItem(0x5b, 1) >= 0) {
                flag = false;
            }
            break;
        default:
            if(id < 0x9e || id > 0xb2) {
                flag = false;
            } else if(flags[id] != 0) {
                flag = false;
            }
        }
        return flag;
    }

    /**
     * Sets historyCount to zero so the old history contents are ignored, and empties the bitmap
     * cache so loadMap reloads tiles.
     */
    void reset() {
        mapId = 0;
        historyCount = 0;
        inRoom = true;
        dirty = true;
        Arrays.fill(flags, (byte) 0);
        Arrays.fill(tileCache, null);
    }

    public boolean loadMap(int n) {
        if(dirty) {
            dirty = false;
        }
        // Entering a map listed in AreaData.npcIds drops all history. The current map is still
        // pushed below, so one entry remains.
        for(int i = 0; i < 11; ++i) {
            if(AreaData.npcIds[i] == n) {
                historyCount = 0;
            }
        }
        inRoom = false;
        for(int i = 0; i < 0x40; ++i) {
            if(n == MapLoader.mapIds[i]) {
                inRoom = true;
                break;
            }
        }
        // Saves where the player was. Once 60 ints (15 entries) are used, further pushes are
        // skipped.
        if(historyCount < 60) {
            history[historyCount] = mapId;
            history[historyCount + 1] = scrollOffset;
            history[historyCount + 2] = playerX;
            history[historyCount + 3] = state;
            historyCount += 4;
        }
        mapId = n;
        MapLoader.loadLayer(tiles, n);
        MapLoader.loadEvents(events, n);
        int offset = 11;
        // On map 5, event 11 with this value becomes 255, which triggerEvent and processEvent both
        // ignore.
        if(n == 5 && events.data[offset] == 0xfffffebf) {
            events.data[offset] = 0xff;
        }
        Log.i("lnx", "map id=" + n + " image-size=" + tiles.data.length + " event-size=" + events.data.length);
        boolean b4 = true;
        // On the bandit map the last tile and event are overwritten and kept. On every other map
        // the last entry is dropped from both counts, e.g. count 10 becomes 9.
        if(EventScript.banditMapId == n) {
            offset = tiles.count - 1;
            tiles.data[offset] = 0xba;
            events.data[events.count - 1] = 0xb3;
            b4 = false;
        }
        if(b4) {
            --events.count;
            --tiles.count;
        }
        int tw = 0;
        // Sums widths and caches each tile bitmap. pixelWidth and drawTile rely on this cache
        // being filled.
        for(int i = 0; i < tiles.count; ++i) {
            int ti = tiles.data[i];
            if((0x8000000 & ti) != 0) {
                // 带0x8000000标志的为空白瓦片，低16位是宽度
                tw += ti & 0xffff;
            } else {
                Bitmap bitmap = tileCache[ti];
                if(bitmap == null) {
                    tileCache[ti] = bitmap = ImageLoader.load(ti);
                }
                tw += bitmap.getWidth();
            }
        }
        totalWidth = tw;
        return true;
    }

    public void loadFaces(int n) {
        // Only the upper bound is clamped. Set n loads sprites 0x4a+6n to 0x4f+6n, e.g. n=1 loads
        // 0x50..0x55.
        if(n > 2) {
            n = 2;
        }
        int n2 = 0x4a + n * 6;
        for(int i = 0; i < 6; ++i) {
            faceCache[i] = ImageLoader.load(n2 + i);
        }
    }

    public void setPosition(int n, int n2) {
        // A negative n keeps the current x; otherwise x is capped at 0x90, e.g. setPosition(160,
        // 2) gives playerX 144. The frame always restarts at 0.
        if(n >= 0) {
            n = n < 0 ? 0 : n;
            playerX = n > 0x90 ? 0x90 : n;
        }
        state = n2;
        frame = 0;
    }

    public void scrollTo(final int n) {
        int n2 = n;
        // -1 (or any negative) redraws at the current offset. The offset is then clamped so the
        // screen never passes the map end. Example: totalWidth 400 and n 300 gives 400-300=100 <
        // 0x9f, so the offset becomes 240. Maps narrower than 160 clamp to 0.
        if(n2 < 0) {
            n2 = scrollOffset;
        }
        if(totalWidth - n2 < 0x9f) {
            n2 = totalWidth - 0xa0;
        }
        if(n2 < 0) {
            n2 = 0;
        }
        int x = 0;
        final int[] data = this.tiles.data;
        // Finds the first tile whose right edge passes the offset and draws from it. If
        // KeyHandler.active is false, no tiles are drawn and only the sprite is redrawn.
        for(int count = this.tiles.count, i = 0; KeyHandler.active && i < count; ++i) {
            final int pixelWidth = pixelWidth(data[i]);
            if(x + pixelWidth > n2) {
                Effects.clear();
                drawRange(i, x, n2);
                break;
            }
            x += pixelWidth;
        }
        redraw();
    }

    public int getState() {
        return state;
    }

    public void triggerEvent() {
        // Works only while the player stands still (state 0).
        if(state != 0) {
            return;
        }
        int findTile = this.findTile();
        if(findTile < 0) {
            return;
        }
        int n = this.events.data[findTile];
        if(n == 255) {
            return;
        }
        // Negative values are map exits, handled by processEvent.
        if(n < 0) {
            return;
        }
        // Values of 512 and up carry the blocking marker; removing it leaves the plain event.
        // Example: 522 becomes item 10, and 779 becomes 267, which is action 11.
        if(n >= 512) {
            n -= 512;
        }

        if(n >= 256) {
            this.handleAction(n - 256);
            return;
        }

        if(flags[n] == 1) {
            return;
        }

        // Shows the item or NPC menu at the found tile's screen x; scrollTo(-1) then repaints the
        // map under the closed message.
        Messages.anchor = lastTileId;
        Messages.showItem(n, this.getMenuType(n), detectOffset + 2);
        KeyHandler.clearState();
        this.scrollTo(-1);
        Effects.flush();
    }

    /**
     * Also sets Messages.index and title as a side effect. It returns -1 when column 1 of the
     * action row is 0, except for ids 6 and 0x1e. It returns 4 when that column is 255, 5 when n
     * differs from player.location, and 6 otherwise.
     */
    private int getMenuType(int n) {
        Messages.index = n;
        Messages.title = MonsterData.names[n];
        if(ActionTable.actions[n][1] == 0) {
            if(n != 6 && n != 0x1e) {
                return -1;
            }
            return 6;
        } else if(ActionTable.actions[n][1] == 255) {
            return 4;
        } else if(n != GameState.player.location) {
            return 5;
        }
        return 6;
    }

    private void handleAction(int n) {
        String s = null;
        switch(n) {
        case 0:
            // Shows the text of every matching entry, whereas case 7 stops at the first match.
            for(int i = 0; i < 11; ++i) {
                if(AreaData.npcIds[i] == mapId) {
                    GameState.delay(200);
                    Messages.show(AreaData.npcTexts[i]);
                }
            }
            break;
        case 1:
            GameState.delay(150);
            // The second message contains a literal o that replaceAll swaps for name 0xb3.
            if(EventScript.state[0] == 0) {
                s = "\u672c\u9547\u6cbb\u5b89\u826f\u597d";
            } else {
                s = "\u672c\u9547\u6b63\u5728\u7f09\u62ff\u4eba\u72af\u300eo\u300f".replaceAll("o",
                        MonsterData.names[0xb3]);
            }
            Messages.show(s);
            break;
        case 2:
            EventScript.claimReward(0, 0x7b, 0x1e);
            break;
        case 3:
            EventScript.claimReward(1, 0x7f, 0x28);
            break;
        case 4:
            EventScript.claimReward(2, 0x83, 0x32);
            break;
        case 5:
            GameState.delay(200);
            // Adds 20 but caps at the maximum, e.g. water 90 with maximum 100 ends at 100.
            final int maxWater = GameState.player.maxWater();
            if(GameState.player.water < maxWater) {
                GameState.player.water += 20;
                if(GameState.player.water > maxWater) {
                    GameState.player.water = maxWater;
                }
                s = "\u4f60\u5728\u4e95\u8fb9\u7528\u676f\u5b50\u8200\u8d77\u4e95\u6c34\u559d";
            } else {
                s = "\u4f60\u5df2\u7ecf\u518d\u4e5f\u559d\u4e0d\u4e0b\u4e00\u6ef4\u6c34\u4e86";
            }
            Messages.show(s);
            break;
        case 6:
            // Needs equipment slot 9 to hold 0x49 and at least 40 money. The fee is taken before
            // the luck roll, so a lost roll still costs 40.
            if(GameState.player.equipment[9] != 0x49) {
                Messages.showId(0x89);
                break;
            }
            if(GameState.player.money < 40) {
                Messages.showId(0x8a);
                break;
            }
            Messages.showId(0x8b);
            Messages.showId(0x8c);
            GameState.player.money -= 40;
            if(Random.chance(GameState.player.luck() * 2)) {
                Messages.showId(0x8e);
                if(GameState.player.findItem(76, 1) >= 0) {
                    GameState.player.acquire(0x4a);
                    Messages.showId(0x90);
                } else {
                    Messages.showId(0x8f);
                }
            } else {
                Messages.showId(0x8d);
            }
            break;
        case 7:
            GameState.delay(200);
            for(int i = 0; i < 8; ++i) {
                if(AreaData.itemIds[i] == mapId) {
                    Messages.show(AreaData.itemTexts[i]);
                    break;
                }
            }
            break;
        case 8:
            handleMiniGame();
            break;
        case 9:
            handleDuel();
            break;
        case 10:
            handleCraft();
            break;
        case 11:
            GameState.delay(200);
            KeyHandler.clearState();
            // Without item 19 only a message is shown. With it, bit 0x2 of the polled input
            // confirms and clears the save.
            if(GameState.player.findItem(19, 1) < 0) {
                Messages.show("\u6d3b\u5f97\u592a\u6ca1\u610f\u601d\u4e86\n\u771f\u60f3\u627e\u6839\u7ef3\u5b50\u4e0a\u540a\u81ea\u6740\n\n", 8, 4);
                break;
            }
            Messages.show("\u5982\u679c\u60a8\u9009\u62e9\u4e0a\u540a\u81ea\u6740\n\u60a8\u7684\u8d44\u6599\u5c31\u6c38\u8fdc\u5220\u9664\u4e86\n\u8bf7\u52a1\u5fc5\u8003\u8651\u6e05\u695a\uff01\uff01\n([\u8f93\u5165]\u786e\u8ba4 [\u8df3\u51fa]\u653e\u5f03)\n", 8, 4);
            if((GameState.pollInput(3) & 0x2) != 0x0) {
                SaveManager.clear();
            }
            break;
        }
    }

    private void handleMiniGame() {
        GameState.delay(200);
        // Bit 0x2 of the poll confirms. The second poll picks a game by bit 0x8 or bit 0x20, each
        // allowed only if its skill is already learned. Above skill level 0x3c a game still runs
        // but gives 0 points.
        Messages.show(String.valueOf(Messages.textOf(0x6e)) + "\n([\u8f93\u5165]\u786e\u8ba4 [\u8df3\u51fa]\u653e\u5f03)\n", 6, 0);
        if((GameState.pollInput(3) & 0x2) == 0x0) {
            return;
        }
        Messages.show("\u8fd9\u662f\u65b9\u5706\u767e\u91cc\u6700\u6709\u540d\u7684\u6e38\u620f\u5385,\u4f60\u60f3\u73a9\u751a\u9ebd?\n\u5de6.\u8df3\u821e\u6bef\n\u53f3.\u6295\u94c5\u7403\n", 6, 0);
        final int pollInput = GameState.pollInput(41);
        if((pollInput & 0x8) != 0x0) {
            if(GameState.player.getSkillLevel(7) > 0) {
                final int n = DirectionGame.run();
                levelUp(7, (GameState.player.getSkillLevel(7) > 0x3c) ? 0 : n);
            }
        } else if((pollInput & 0x20) != 0x0 && GameState.player.getSkillLevel(8) > 0) {
            final int n2 = WaveGame.run();
            levelUp(8, (GameState.player.getSkillLevel(8) > 0x3c) ? 0 : n2);
        }
    }

    /**
     * Needs at least one saved entry.
     */
    private void popHistory() {
        if(historyCount < 4) {
            return;
        }
        // inRoom and the top entry are read before loadMap, because loadMap recalculates inRoom
        // and pushes the current map. Setting historyCount back to top then drops both that push
        // and the popped entry. Example: with 8 used, loadMap pushes up to 12, then the count
        // becomes 4.
        final boolean wasRoom = inRoom;
        final int top = historyCount - 4;
        final int prevMap = history[top];
        final int prevScroll = history[top + 1];
        final int prevX = history[top + 2];
        int prevState = history[top + 3];
        this.loadMap(prevMap);
        this.historyCount = top;
        // Leaving a room always returns the player in state 1.
        if(wasRoom) {
            prevState = 1;
        }
        this.scrollTo(prevScroll);
        this.setPosition(prevX, prevState);
        this.redraw();
    }

    private void handleCraft() {
        // Refuses if quest[4] is already 1, if less than 100000 time has passed since quest[3], or
        // if money is below twice quest[3].
        if(GameState.player.quest[4] == 1) {
            Messages.showId(0x6b);
            return;
        }
        if(GameState.player.time - GameState.player.quest[3] < 100000) {
            Messages.showId(0x68);
            return;
        }
        if(GameState.player.money < GameState.player.quest[3] * 2) {
            Messages.showId(0x69);
            return;
        }
        final String message = Messages.textOf(0x66);
        KeyHandler.clearState();
        GameState.delay(200);
        final int choose = Messages.show(message, 8, 8);
        this.scrollTo(-1);
        int kind = 0;
        // Input bits 32, 16, 8 and 4 map to kinds 9, 1, 7 and 6; any other value cancels.
        switch (choose) {
        case 32: {
            kind = 9;
            break;
        }
        case 16: {
            kind = 1;
            break;
        }
        case 8: {
            kind = 7;
            break;
        }
        case 4: {
            kind = 6;
            break;
        }
        }
        if(kind == 0) {
            return;
        }
        KeyHandler.clearState();
        GameState.delay(200);
        // Holding item 77 whose NameTable kind differs from the choice refuses the request.
        if(GameState.player.findItem(77, 1) >= 0 && NameTable.entries[77][1] != kind) {
            Messages.showId(0x61);
            return;
        }
        // The fee is taken before the agility roll, so a failed roll still costs money. Success
        // records the time, sets quest[4] and stores the kind.
        GameState.player.money -= GameState.player.quest[3] * 2;
        if(GameState.player.getAgility() < 25 && Random.chance(50)) {
            Messages.showId(Random.nextInt(3) + 98);
            return;
        }
        Messages.showId(0x6c);
        GameState.player.quest[3] = GameState.player.time;
        GameState.player.quest[4] = 1;
        GameState.player.quest[5] = kind;
    }

    private void handleDuel() {
        GameState.delay(200);
        Messages.show(String.valueOf(Messages.textOf(0x57)) + "\n([\u8f93\u5165]\u786e\u8ba4 [\u8df3\u51fa]\u653e\u5f03)\n", 8, 8);
        if((GameState.pollInput(3) & 0x2) == 0x0) {
            return;
        }
        // Once quest[6] is set, confirming goes straight to map 89 at its left edge, facing right.
        if(GameState.player.quest[6] != 0) {
            Messages.showEvent(0x52);
            GameState.delay(3000);
            Messages.showEvent(0x53);
            GameState.delay(1000);
            this.loadMap(89);
            this.setPosition(0, 4);
            this.scrollTo(0);
            return;
        }
        Messages.showEvent(0x4e);
        GameState.delay(3000);
        if(!Random.chance(GameState.player.luck() * 2)) {
            Messages.showEvent(0x4f);
            GameState.delay(15000);
            return;
        }
        // 反复尝试，直到发生战斗
        while(true) {
            Messages.showEvent(0x50);
            GameState.refresh();
            Messages.showEvent(0xc5);
            GameState.delay(2000);
            if(Random.chance(50)) {
                if(!Random.chance(30)) {
                    continue;
                }
                Messages.showEvent(0x54);
                GameState.delay(1500);
                Messages.showEvent(0x55);
                FighterState.current = new FighterState(147, 187, 0);
                FighterState.current.startBattle();
                FighterState.current = null;
                // A positive value here ends the duel without the reward. Otherwise quest[6] is
                // set and the player is moved to map 89.
                if(MonsterData.attributes[147][11] > 0) {
                    return;
                }
                Messages.showEvent(0x56);
                GameState.refresh();
                GameState.player.quest[6] = 1;
                this.loadMap(89);
                this.setPosition(0, 4);
                this.scrollTo(0);
                return;
            }
            Messages.showEvent(0x51);
        }
    }

    private void levelUp(int n, final int n2) {
        final int findCharacter = GameState.player.findCharacter(n);
        if(findCharacter == -1) {
            return;
        }
        // The skill row keeps the level at [1], the points at [2] and the points needed at [4]. A
        // threshold of 0 or below is refreshed first.
        final int[] array = GameState.player.skills[findCharacter];
        if(array[4] <= 0) {
            GameState.player.refreshCharacter(findCharacter);
        }
        array[2] += n2;
        int i = 0;
        // Each pass turns one threshold of points into a level, e.g. 70 points with threshold 50
        // give one level and 20 left (if the refresh keeps 50). A count above 255 stops the loop,
        // so the shown gain is capped.
        while(array[2] >= array[4]) {
            array[2] -= array[4];
            ++array[1];
            GameState.player.refreshCharacter(findCharacter);
            if(++i > 255) {
                break;
            }
        }
        final String format = String.format("\u4f60\u7684%s\n\u8fdb\u6b65\u4e86:%d\u7ea7\uff01\n%s\n\u7b49\u7ea7:%d\n\u70b9\u6570:%d",
                Names.strings[n], i, Names.strings[n], array[1], array[2]);
        Messages.show(format, 6, 2);
    }

    /** 找出与人物重叠最多的可见瓦片，重叠不足4像素时返回-1 */
    private int findTile() {
        // Scans tiles from startIndex at screen x = startPixel - scrollOffset until x reaches 160.
        // The hit box comes from tileTable, or else the full tile width. Overlap is measured
        // against the player's 16-pixel span and capped at 16. A later tile wins only if its
        // overlap is strictly larger. Example: playerX 50 and a 16-wide tile at 40 overlap by 6.
        // The next tile at 56 overlaps by 10, so the next tile wins.
        detectOffset = 0;
        int found = this.startIndex;
        final int[] data = this.tiles.data;
        final int count = this.tiles.count;
        int x = this.startPixel - this.scrollOffset;
        int best = 0;
        int i = found;
        while(i < count && x < 160) {
            final int tile = data[i];
            final int pixelWidth = this.pixelWidth(tile);
            int left = x;
            int width = pixelWidth;
            // Blank tiles carry bit 0x8000000, so they fall outside this range and keep their full
            // width.
            if(tile >= 0 && tile < 256) {
                for(int j = 0; j < Tiles.tileTable.length; j += 3) {
                    if(Tiles.tileTable[j] == tile) {
                        left = Tiles.tileTable[j + 1] + x;
                        width = Tiles.tileTable[j + 2];
                        break;
                    }
                }
            }
            if(this.playerX < left) {
                if(this.playerX + 16 > left) {
                    final int overlap = 16 - (left - this.playerX);
                    if(overlap <= width) {
                        width = overlap;
                    }
                    if(width > 16) {
                        width = 16;
                    }
                } else {
                    width = 0;
                }
            } else if(this.playerX < left + width) {
                width = width + left - this.playerX;
                if(width > 16) {
                    width = 16;
                }
            } else {
                width = 0;
            }
            if(width > best) {
                // detectOffset keeps the winning tile's screen x, clamped to at least 0;
                // triggerEvent places its message there.
                detectOffset = x;
                if(detectOffset < 0) {
                    detectOffset = 0;
                }
                found = i;
            } else {
                width = best;
            }
            x += pixelWidth;
            i++;
            best = width;
        }
        if(best < 4) {
            return -1;
        }
        final int n4 = data[found];
        if(n4 < 255) {
            lastTileId = n4;
        }
        return found;
    }

    /**
     * Records the new origin, then draws from screen x = tile start - offset, usually at or below
     * 0. It stops once drawTile's clipped widths reach 160.
     */
    private void drawRange(int n, int i, final int n2) {
        this.startIndex = n;
        this.startPixel = i;
        this.scrollOffset = n2;
        final int count = this.tiles.count;
        final int[] data = this.tiles.data;
        int x = i - n2;
        while(n < count && x < 160) {
            x += this.drawTile(x, data[n], n);
            ++n;
        }
    }

    public void moveLeft(final int n) {
        this.frame = 1 - this.frame;
        this.state = 2;
        // With the view at the map start, the player walks 5 px down to 0. At x 32 or less the
        // view scrolls back by n. Otherwise the player walks 4 px, stopping at 32.
        if(this.scrollOffset == 0 && this.playerX < 160) {
            this.playerX -= 5;
            if(this.playerX < 0) {
                this.playerX = 0;
            }
        } else if(this.playerX <= 32) {
            int n2 = this.scrollOffset - n;
            if(n2 < 0) {
                n2 = 0;
            }
            int n3 = this.startIndex;
            int n4 = this.startPixel;
            final int[] data = this.tiles.data;
            // Steps back from startIndex, subtracting the previous tile's width, until a tile
            // starts at or before the target. Example: startPixel 200, target 180 and a previous
            // tile 30 wide give drawRange(index-1, 170, 180).
            for(int n5 = n2; n3 >= 0; --n3) {
                if(n4 <= n5) {
                    Effects.clearRect(0, 0, 160, 51);
                    this.drawRange(n3, n4, n5);
                    break;
                }
                if(n3 > 0) {
                    n4 -= this.pixelWidth(data[n3 - 1]);
                }
            }
        } else {
            this.playerX -= 4;
            if(this.playerX < 32) {
                this.playerX = 32;
            }
        }
        this.redraw();
    }

    /** 人物站在出口处时返回上一张地图 */
    public void checkExit() {
        if(inRoom) {
            // Triggers for playerX 64..99, the span around the exit lines that redraw draws at
            // 0x47 and 0x47+0x15.
            int dx = playerX - 0x47;
            if(dx > -8 && dx < 0x15 + 8) {
                popHistory();
            }
        }
    }

    public void moveRight(final int n) {
        this.state = 4;
        this.frame = 1 - this.frame;

        final int findTile = this.findTile();

        // 前方事件阻挡时不能前进
        int n3 = findTile >= 0 ? this.events.data[findTile] : -1;
        if(n3 >= 512) {
            n3 -= 512;
            if(blocksWay(n3)) {
                redraw();
                return;
            }
        }
        final int n4 = this.totalWidth - 160;
        // The player walks 5 px up to 112. At the map end the player walks 4 px up to 144.
        // Otherwise the view scrolls forward by n, clamped to 0..totalWidth-160, from the first
        // tile whose right edge passes the new offset.
        if(this.playerX < 112) {
            this.playerX += 5;
            if(this.playerX > 112) {
                this.playerX = 112;
            }
            redraw();
        } else if(this.scrollOffset >= n4 && this.playerX < 144) {
            this.playerX += 4;
            if(this.playerX > 144) {
                this.playerX = 144;
            }
            redraw();
        } else {
            int n5 = this.scrollOffset + n;
            if(n5 > n4) {
                n5 = n4;
            }
            if(n5 < 0) {
                n5 = 0;
            }
            int n6 = this.startIndex;
            int startPixel = this.startPixel;
            boolean b = true;
            final int[] data = this.tiles.data;
            for(int count = this.tiles.count; b && n6 < count; ++n6) {
                final int pixelWidth = this.pixelWidth(data[n6]);
                if(startPixel + pixelWidth > n5) {
                    Effects.clearRect(0, 0, 160, 51);
                    this.drawRange(n6, startPixel, n5);
                    b = false;
                }
                startPixel += pixelWidth;
            }
            this.redraw();
        }
    }

    public void processEvent() {
        final int findTile = this.findTile();
        if(findTile < 0) {
            return;
        }
        final int n = this.events.data[findTile];
        if(n == 255) {
            return;
        }
        // Only negative values act here. -255 goes back through history, and -65535 loads map 0. A
        // value below -255 enters map -n-256 at its right end facing left, e.g. -300 gives map 44.
        // Any other negative value enters map -n at its left edge facing right.
        if(n < 0) {
            if(n == -255) {
                this.popHistory();
            } else if(n == -65535) {
                this.loadMap(0);
                this.setPosition(0, 4);
                this.scrollTo(0);
            } else {
                boolean b = false;
                int n2;
                if(n < -255) {
                    n2 = -n - 256;
                    b = true;
                } else {
                    n2 = -n;
                }
                this.loadMap(n2);
                if(b) {
                    this.scrollOffset = this.totalWidth - 160;
                    if(this.scrollOffset < 0) {
                        this.scrollOffset = 0;
                    }
                    this.setPosition(160, 2);
                } else {
                    this.scrollOffset = 0;
                    this.setPosition(0, 4);
                }
                // In rooms, the player is placed standing at 0x47 + 2 = 73, inside the checkExit
                // span.
                if(inRoom) {
                    this.setPosition(0x47 + (0x15 - 16) / 2, 0);
                }
                // Draws from the scrollOffset set just above; scrollTo clamps it again.
                this.scrollTo(-1);
            }
        }
    }

    private void redraw() {
        Effects.clearRect(0, 0x33, 160, 79);
        Bitmap bitmap;
        // Only states 0, 1, 2 and 4 have sprites; any other state returns after clearing the
        // strip, so no player is drawn.
        if(state == 0) {
            bitmap = faceCache[0];
        } else if(state == 1) {
            bitmap = faceCache[1];
        } else if(state == 2) {
            bitmap = faceCache[2 + frame];
        } else {
            if(state != 4)
                return;
            bitmap = faceCache[4 + frame];
        }
        Effects.drawBitmap(bitmap, playerX, 52);

        if(inRoom) {
            Effects.fillRect(0, 0, 160, 80);
            Effects.drawLine(0x47, 0x47, 0x47, 0x47 + 9);
            Effects.drawLine(0x47 + 0x15, 0x47, 0x47 + 0x15, 0x47 + 9);
        }
    }

    /**
     * A non-blank tile must already be in tileCache, which loadMap ensures.
     */
    private int pixelWidth(int n) {
        int width;
        if((0x8000000 & n) != 0x0) {
            width = n & 0xffff;
        } else {
            width = tileCache[n].getWidth();
        }
        return width;
    }

    private int drawTile(int n, final int n2, final int n3) {
        int pixelWidth = this.pixelWidth(n2);
        // Blank tiles draw nothing but still advance x.
        if((0x8000000 & n2) != 0x0) {
            return pixelWidth;
        }
        int n4 = events.data[n3];
        if(n4 >= 512) {
            n4 &= 0xff;
        }
        // A tile whose event flag is 1 is hidden, but its full width is still returned so later
        // tiles keep their places. Visible tiles sit on the baseline at y 51 - height.
        if(n4 < 0 || n4 >= 200 || flags[n4] != 1) {
            int height = 51 - tileCache[n2].getHeight();
            Bitmap bitmap = tileCache[n2];
            // Near the right edge the returned width is cut to 160 - n, so drawRange's x reaches
            // exactly 160 and its loop ends.
            if(bitmap.getWidth() + n >= 160) {
                pixelWidth = 160 - n;
            }
            Effects.drawBitmap(bitmap, n, height);
        }
        return pixelWidth;
    }
}
