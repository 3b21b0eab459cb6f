/*
 * Static store shared by every screen, never instantiated. It holds battle and magic-effect state,
 * loaded images, constant tables for spells, enemy line-ups, spawn areas and story scripts, and
 * indexed interface text and dialogue. Its helpers draw boxed text, split lines, make random
 * numbers and draw the magic menu. Callers read and write the fields directly from the painting
 * thread, and the tests change them between frames through the host's callSerially.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 游戏的全局状态、数据表、文本、图片与工具方法
public final class GameData {

    // --- 关卡与战斗状态 ---
    public static byte level;
    /**
     * getDialog reads this flag to choose endings over dialogs.
     */
    public static boolean gameWon;
    /**
     * The tests read phase 2 as the player's turn, 7 as the enemy's turn and 10 as the result.
     * menuSel is the row the coin marks in drawMagicMenu.
     */
    public static byte phase, menuSel, magicId;
    public static boolean magicMenuOpen;
    /**
     * Unit.die decrements playerCount or enemyCount. Only a player unit's death also zeroes
     * unitOrderCount and sets turnOrderDirty.
     */
    public static byte playerCount, enemyCount, unitOrderCount;
    public static boolean turnOrderDirty;
    public static boolean musicOn = true;
    /**
     * BaseScreen.run adds one for each finished frame, and the tests wait on it.
     */
    public static int frameCounter;

    // --- 魔法效果 ---
    public static byte magicTimer, magicDrop, magicStep, magicW, magicH;
    public static boolean magicFalling, castTile, targetTile, effectActive;
    public static int effectX, effectY;
    /**
     * The board cell a spell effect targets. BattleTest compares it with a marked unit's position.
     */
    public static byte effectCol, effectRow;
    public static Image magicImage;

    // --- 图片 ---
    public static Image backBuffer, dialogImage;
    public static Graphics backGraphics;
    /**
     * Tile.draw alternates between these two frames, choosing by stirTimer % 2.
     */
    public static Image[] birdImages = new Image[2];
    /**
     * Indexed by digit character minus '0' in Unit.drawNumber.
     */
    public static Image[] numberImages = new Image[10];
    public static Image windowImage, listImage, coinImage, unitOnImage;

    // 每种魔法一行：{0 地块魔法 / 其他 己方魔法, 伤害或数值, 每帧宽, 每帧高, 未用, 起始高度, 下落步长, 落地前帧数}
    public static final byte[][] magicData = {
        {0, 10, 20, 30, 0, 40, 8, 4},
        {0, 8, 20, 30, 0, 0, 0, 6},
        {0, 6, 20, 30, 0, 40, 8, 4},
        {0, 10, 20, 30, 0, 0, 0, 6},
        {0, 8, 20, 30, 0, 40, 8, 4},
        {1, 0, 20, 30, 0, 0, 0, 6},   // 恢复光标周围 3x3 的树
        {1, 10, 20, 30, 0, 40, 8, 4}, // 我方全体加能量
        {1, 20, 20, 30, 0, 0, 0, 6},  // 单个角色回复到 20
        {0, 12, 20, 30, 0, 40, 8, 4}, // 敌方：攻击被标记的角色
        {0, 6, 20, 30, 0, 0, 0, 6}    // 敌方：3x3 范围
    };

    // 每个角色的基本魔法与第二魔法：我方 0-4，敌方 5-9
    public static final byte[][] magicTable = {
        {0, 5}, {1, 6}, {2, 7}, {3, 5}, {4, 6},
        {0, 8}, {1, 9}, {2, 8}, {3, 9}, {4, 8}
    };

    // 每关的敌人编号，第三关的 9 号被打倒即过关
    public static final byte[][] enemyTable = {
        {5, 5, 6, 6, 7},
        {6, 7, 7, 8, 8},
        {5, 6, 7, 8, 9}
    };

    // 第 i 个角色的出生范围：{起始列, 结束列, 起始行, 结束行}
    public static final byte[][] spawnArea = {
        {0, 3, 0, 2}, {4, 7, 0, 2}, {0, 3, 3, 4}, {4, 7, 3, 4}, {0, 7, 5, 7}
    };

    // 剧本：每页说话人的编号(0-5)，9 为结束
    public static final byte[][] normalScript = {
        {0, 1, 2, 9},
        {3, 2, 9},
        {5, 1, 9}
    };
    /**
     * One row per level, used after a win. The pages before 9 match the strings of that level's
     * row in endings: level 1 has two pages and two lines.
     */
    public static final byte[][] endingScript = {
        {1, 0, 9},
        {4, 4, 9},
        {5, 0, 9}
    };

    /**
     * Six names, indexed by the speaker numbers 0 to 5 in the scripts.
     */
    public static final String[] speakerNames = {
        "\u957f\u8001", "\u827e\u7433", "\u5361\u5c14", "\u8389\u5a1c", "\u5b88\u6797\u4eba", "\u9ed1\u5deb\u5e08"
    };

    // 界面文字，18 为载入提示
    private static final String[] texts = {
        "\u65b0\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u8bbe\u7f6e", "\u5173\u4e8e", "\u9000\u51fa",
        "\u97f3\u4e50\uff1a\u5f00", "\u97f3\u4e50\uff1a\u5173", "\u8fd4\u56de",
        "\u6309\u4efb\u610f\u952e\u5f00\u59cb", "\u6e38\u620f\u6682\u505c", "\u6309\u4efb\u610f\u952e\u7ee7\u7eed",
        "\u654c\u4eba\u85cf\u5728\u5de6\u8fb9\u7684\u6811\u6797\u91cc\uff0c", "\u53cc\u65b9\u8f6e\u6d41\u5411\u5bf9\u65b9\u65bd\u6cd5\u3002",
        "\u65b9\u5411\u952e\uff1a\u9009\u62e9\u89d2\u8272\u548c\u76ee\u6807", "\u786e\u5b9a\u952e\uff1a\u6253\u5f00\u9b54\u6cd5\u5e76\u65bd\u653e",
        "\u6570\u5b577\uff1a\u53d6\u6d88\u65bd\u6cd5", "\u5de6\u8f6f\u952e\uff1a\u56de\u5230\u4e3b\u83dc\u5355", "\u53f3\u8f6f\u952e\uff1a\u6e38\u620f\u83dc\u5355",
        "\u8f7d\u5165\u4e2d..."
    };

    // 剧情对话，第 4 组为终章
    private static final String[][] dialogs = {
        {"\u68ee\u6797\u91cc\u7684\u6811\u6728\u4e2d\u85cf\u7740\u654c\u4eba\u3002", "\u6211\u4eec\u7528\u9b54\u6cd5\u628a\u4ed6\u4eec\u627e\u51fa\u6765\uff01", "\u5c0f\u5fc3\uff0c\u4ed6\u4eec\u4e5f\u4f1a\u5411\u6211\u4eec\u65bd\u6cd5\u3002"},
        {"\u524d\u65b9\u7684\u6811\u6797\u88ab\u767d\u96ea\u8986\u76d6\u4e86\u3002", "\u654c\u4eba\u66f4\u591a\u4e86\uff0c\u5927\u5bb6\u4e0d\u8981\u5206\u6563\u3002"},
        {"\u4f60\u4eec\u8d70\u4e0d\u51fa\u8fd9\u7247\u68ee\u6797\u3002", "\u53ea\u8981\u6253\u5012\u4f60\uff0c\u4e00\u5207\u5c31\u7ed3\u675f\u4e86\uff01"},
        {"\u68ee\u6797\u6062\u590d\u4e86\u5f80\u65e5\u7684\u5b81\u9759\uff0c\u5927\u5bb6\u56de\u5230\u4e86\u5404\u81ea\u7684\u5bb6\u56ed\u3002"}
    };
    /**
     * Three rows, one per level, read by getDialog in place of dialogs while gameWon is true.
     */
    private static final String[][] endings = {
        {"\u7b2c\u4e00\u7247\u68ee\u6797\u5b89\u9759\u4e0b\u6765\u4e86\u3002", "\u7ee7\u7eed\u524d\u8fdb\u5427\uff0c\u654c\u4eba\u8fd8\u5728\u6df1\u5904\u3002"},
        {"\u8c22\u8c22\u4f60\u4eec\u8d76\u8d70\u4e86\u4ed6\u4eec\u3002", "\u9ed1\u5deb\u5e08\u5c31\u5728\u6700\u540e\u7684\u68ee\u6797\u91cc\u3002"},
        {"\u4e0d\u2026\u2026\u6211\u7684\u9b54\u6cd5\u2026\u2026", "\u68ee\u6797\u7ec8\u4e8e\u6062\u590d\u4e86\u5e73\u9759\u3002"}
    };

    /**
     * A single shared generator. nextInt can be negative, so nextRandom shifts its result.
     */
    private static final Random random = new Random();

    private GameData() {
    }

    public static String getText(int index) {
        // The index must be 0 to 18, or the array access throws ArrayIndexOutOfBoundsException.
        return texts[index];
    }

    public static String getDialog(int level, int index) {
        // The table is chosen at call time. getDialog(0, 0) is the first line of dialogs[0] before
        // a win and of endings[0] after one.
        return (gameWon ? endings : dialogs)[level][index];
    }

    public static Image loadImage(String path) {
        try {
            // Any failure, such as a missing resource, returns null instead of throwing.
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    // 在背景色的底框上绘制文字
    public static void drawText(Graphics g, String text, int x, int y, int anchor, int colour, int background) {
        Font font = g.getFont();
        // The box is 2 px wider than the text on each side. x is the centre when HCENTER is set
        // and the left edge otherwise, and y is always the top. Text 40 px wide at x 88 with
        // HCENTER gives a 44-px box from 66.
        int width = font.stringWidth(text) + 4;
        int left = (anchor & Graphics.HCENTER) != 0 ? x - width / 2 : x;
        g.setColor(background);
        g.fillRect(left, y, width, font.getHeight());
        g.setColor(colour);
        g.drawString(text, left + 2, y, Graphics.TOP | Graphics.LEFT);
    }

    // 把文字切成每行最多 n 个字
    public static String[] splitLines(String text, int n) {
        // Ceiling division gives the line count: 10 characters with n = 4 make lines of 4, 4 and
        // 2. Empty text gives an empty array, and n must be positive.
        String[] result = new String[(text.length() + n - 1) / n];
        for (int i = 0; i < result.length; i++)
            result[i] = text.substring(i * n, Math.min(text.length(), (i + 1) * n));
        return result;
    }

    public static int nextRandom() {
        // The unsigned shift clears the sign bit, giving 0 to 2^31 - 1, so the modulo in
        // randomRange is never negative.
        return random.nextInt() >>> 1;
    }

    public static int randomRange(int a, int b) {
        // Both ends are inclusive and b must not be below a. randomRange(0, 7) returns r % 8, one
        // of 0 to 7.
        return a + nextRandom() % (b - a + 1);
    }

    // 魔法菜单：基本魔法与第二魔法，金币标出 menuSel
    public static void drawMagicMenu(Graphics g) {
        // Drawn only while magicMenuOpen. Window and list share the centre (88, 90), and the coin
        // sits at y 80 + 20 * menuSel: y 100 for the second spell.
        if (magicMenuOpen) {
            g.drawImage(windowImage, 88, 90, Graphics.HCENTER | Graphics.VCENTER);
            g.drawImage(listImage, 88, 90, Graphics.HCENTER | Graphics.VCENTER);
            g.drawImage(coinImage, 52, 80 + menuSel * 20, Graphics.VCENTER | Graphics.LEFT);
        }
    }
}
