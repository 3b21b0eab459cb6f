/*
 * A Canvas whose run loop repaints roughly every 60 ms and waits for each paint to finish, so each
 * frame's work runs inside paint. keyPressed and keyReleased fold phone key codes into two bit
 * masks: keyInput collects presses and keyHeld tracks keys still down, and paint code reads them
 * through isPressed and isHeld. The title, main menu, settings, about and pause draw methods each
 * read input first, may switch screens through changeState, then draw on the shared panel. playBgm
 * starts a looping MIDI player once, and toggling music in drawSettings closes it so the next call
 * builds a new one.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// 画布基类：帧循环、按键、标题、主菜单、设置、关于、暂停与背景音乐
public abstract class BaseScreen extends Canvas implements Runnable {

    /**
     * run sleeps only what is left of this period. A 25 ms frame sleeps 35 ms, and a frame of 60
     * ms or more is followed at once by the next.
     */
    private static final int FRAME_TIME = 60; // 每帧毫秒数

    protected Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    /**
     * Starts at 2, the title screen that drawTitle handles. drawMainMenu sets subState and reads
     * lastState and returnState, and no other code in this class writes them.
     */
    protected byte state = 2, subState, lastState, returnState;
    /**
     * Bit n is set for game key n from gameKey. keyPressed only ORs bits in, and isPressed and
     * isHeld read it.
     */
    protected int keyInput;
    protected byte frame;
    protected boolean loaded, needsInit;

    private final GameMIDlet midlet;
    /**
     * Bits of keys now down: keyPressed sets a key's bit and keyReleased clears it.
     */
    private int keyHeld;
    /**
     * menuItem and settingItem are the highlighted rows. pausedState is the state that drawPause
     * returns to.
     */
    private byte menuItem, settingItem, pausedState;
    /**
     * Exit clears running, which ends run's loop. bgmStarted keeps playBgm from creating a second
     * player.
     */
    private boolean running = true, bgmStarted;
    private Player bgm;

    protected BaseScreen(GameMIDlet midlet) {
        this.midlet = midlet;
    }

    // 帧循环：每帧重画一次，所有游戏逻辑都在 paint 里
    public final void run() {
        while (running) {
            long start = System.currentTimeMillis();
            // repaint queues a paint and serviceRepaints blocks until it has run, so frames never
            // overlap and frameCounter counts finished paints.
            repaint();
            serviceRepaints();
            // The test host steps and times frames by watching this counter.
            GameData.frameCounter++;
            long rest = FRAME_TIME - (System.currentTimeMillis() - start);
            if (rest > 0) {
                try {
                    // An interrupt only cuts the sleep short, and the loop goes on.
                    Thread.sleep(rest);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    // 手机键码转成游戏键码：0-9 数字键，10 左，11 上，12 右，13 下，14 确定，17 右软键，18 左软键；
    // 其他键只算“任意键”
    private static int gameKey(int keyCode) {
        // MIDP's KEY_NUM0 to KEY_NUM9 are consecutive, so the digit is the offset: KEY_NUM7 gives
        // 7.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) return keyCode - KEY_NUM0;
        switch (keyCode) {
        // These negative codes are the ones the test host sends for UP, DOWN, LEFT, RIGHT, FIRE
        // and the two soft keys.
        case -3: return 10;
        case -1: return 11;
        case -4: return 12;
        case -2: return 13;
        case -5: return 14;
        case -7: return 17;
        case -6: return 18;
        // Every other key shares bit 31, so it still makes keyInput non-zero for the any-key
        // screens.
        default: return 31;
        }
    }

    protected void keyPressed(int keyCode) {
        // The press is kept in keyInput even if the release arrives before the next paint.
        keyInput |= 1 << gameKey(keyCode);
        keyHeld |= 1 << gameKey(keyCode);
    }

    protected void keyReleased(int keyCode) {
        // Only the held mask is cleared, so a press and release within one frame still shows in
        // keyInput.
        keyHeld &= ~(1 << gameKey(keyCode));
    }

    // 上一帧以来按下过
    protected final boolean isPressed(byte key) {
        // key is a game key from 0 to 31. isPressed(14) tests fire, bit 1 << 14.
        return (keyInput & (1 << key)) != 0;
    }

    // 正按着；比一帧还短的一按也算按住一帧
    protected final boolean isHeld(byte key) {
        return ((keyHeld | keyInput) & (1 << key)) != 0;
    }

    // 与游戏菜单一样，每次进入菜单都从第一项开始
    protected final void changeState(byte newState) {
        state = newState;
        menuItem = 0;
        settingItem = 0;
    }

    // 手机暂停或画布被遮住时进入暂停画面
    protected void hideNotify() {
        // Without this guard a second hide while paused would save 16 as pausedState, and the
        // pause screen would then resume into itself.
        if (state != 16) {
            pausedState = state;
            state = 16;
        }
    }

    // 各菜单共用的底色：白底，上下两条色块
    protected static void drawPanel(Graphics g) {
        // Fixed 176x204 layout with 30-pixel bands at y 0-29 and y 174-203. The item positions in
        // the draw methods assume this size.
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 176, 204);
        g.setColor(0x006666);
        g.fillRect(0, 0, 176, 30);
        g.fillRect(0, 174, 176, 30);
    }

    private static void drawItem(Graphics g, int text, int y, boolean selected) {
        // text indexes GameData.getText, and x 88 centres the row in the 176-wide panel. A
        // selected row draws white text on the band colour.
        GameData.drawText(g, GameData.getText(text), 88, y, Graphics.HCENTER | Graphics.TOP, selected ? 0xFFFFFF : 0, selected ? 0x006666 : 0xFFFFFF);
    }

    protected final void drawTitle(Graphics g) {
        // Any key, including one that only sets bit 31, leaves the title for the main menu, state
        // 3.
        if (keyInput != 0) changeState((byte) 3);
        drawPanel(g);
        drawItem(g, 8, 100, false);
    }

    // 主菜单：新游戏、继续(有进行中的游戏时)、设置、关于、退出
    protected final void drawMainMenu(Graphics g) {
        // Continue, item 1, is offered only when returnState is 1 and needsInit is true. Neither
        // of them is written in this class.
        boolean inProgress = returnState == 1 && needsInit;
        if (isPressed((byte) 11)) {
            // (menuItem + 4) % 5 steps up with wrap, so 0 goes to 4 (Exit). Stepping up onto a
            // hidden Continue goes on to 0.
            menuItem = (byte) ((menuItem + 4) % 5);
            if (menuItem == 1 && !inProgress) menuItem = 0;
        } else if (isPressed((byte) 13)) {
            menuItem = (byte) ((menuItem + 1) % 5);
            // Stepping down onto a hidden Continue skips to 2, so the cursor never rests on a row
            // that isn't drawn.
            if (menuItem == 1 && !inProgress) menuItem = 2;
        } else if (isPressed((byte) 14) || isPressed((byte) 18)) {
            // Fire and the left soft key both confirm.
            switch (menuItem) {
            case 0:
                // A new game always restarts at level 0 with the won flag cleared.
                GameData.level = 0;
                GameData.gameWon = false;
                changeState((byte) 12);
                break;
            case 1:
                changeState(lastState);
                break;
            case 2:
                changeState((byte) 7);
                subState = 3;
                break;
            case 3:
                changeState((byte) 6);
                break;
            default:
                // Clearing running ends run's loop after this frame, then the MIDlet asks to be
                // destroyed.
                running = false;
                midlet.notifyDestroyed();
            }
        }
        drawPanel(g);
        int y = 60;
        // Rows start at y 60 in 20-pixel steps, and a hidden Continue takes no row. With Continue
        // hidden, Settings is drawn at y 80.
        for (byte i = 0; i < 5; i++) {
            if (i == 1 && !inProgress) continue;
            drawItem(g, i, y, i == menuItem);
            y += 20;
        }
    }

    // 设置：音乐开关，返回到 back 状态
    protected final void drawSettings(Graphics g, byte back) {
        // There are only two rows, so up and down both flip settingItem between 0 and 1.
        if (isPressed((byte) 11) || isPressed((byte) 13)) {
            settingItem ^= 1;
        } else if (isPressed((byte) 14) || isPressed((byte) 18)) {
            if (settingItem == 0) {
                // The player is closed and dropped and bgmStarted is cleared, so the next playBgm
                // call builds a fresh player.
                GameData.musicOn = !GameData.musicOn;
                if (bgm != null) bgm.close();
                bgm = null;
                bgmStarted = false;
            } else {
                // back is the caller's state, for example the in-game menu, state 11, in the
                // tests.
                changeState(back);
            }
        }
        drawPanel(g);
        drawItem(g, GameData.musicOn ? 5 : 6, 80, settingItem == 0);
        drawItem(g, 7, 100, settingItem == 1);
    }

    protected final void drawAbout(Graphics g) {
        if (keyInput != 0) changeState((byte) 3);
        drawPanel(g);
        drawItem(g, 3, 8, true);
        g.setColor(0x000000);
        // Seven lines, texts 11 to 17, are drawn at y 36 + 19 * (i - 11): 36, 55 and so on up to
        // 150.
        for (int i = 11; i < 18; i++) g.drawString(GameData.getText(i), 4, 36 + 19 * (i - 11), Graphics.TOP | Graphics.LEFT);
    }

    protected final void drawPause(Graphics g) {
        // Any key restores the state that hideNotify saved.
        if (keyInput != 0) changeState(pausedState);
        drawPanel(g);
        drawItem(g, 9, 80, false);
        drawItem(g, 10, 110, false);
    }

    // 循环播放背景音乐，只启动一次；没有声音设备时保持安静
    protected final void playBgm() {
        // The flag is set before trying, so a failed start is not retried until drawSettings
        // clears it.
        if (bgmStarted) return;
        bgmStarted = true;
        try {
            // A missing resource or missing audio support is caught and leaves the game silent.
            bgm = Manager.createPlayer(getClass().getResourceAsStream("/bgm.mid"), "audio/midi");
            // A loop count of -1 makes MMAPI repeat the sound indefinitely.
            bgm.setLoopCount(-1);
            bgm.start();
        } catch (Exception e) {
        }
    }
}
