/*
 * One tree on an 8x8 board. drawBack paints it into the off-screen buffer, drawFront repaints it
 * on screen shifted by GameScreen.scrollX, and draw animates a bird while the tree is flagged.
 * Setting reachable to false swaps in the dead-tree image for all three draws.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 棋盘上的一棵树。x, y 是格子在 352 宽的离屏缓冲中的左上角
public final class Tile {

    public boolean reachable = true;
    public boolean flagged;
    private final byte type;
    private final int x, y;
    private byte stirTimer;

    public Tile(byte type, int x, int y) {
        this.type = type;
        this.x = x;
        this.y = y;
    }

    private Image image() {
        return reachable ? GameScreen.treeImages[type] : GameScreen.treeDeadImage;
    }

    // 画进离屏缓冲，树底与格子底边对齐，树冠伸进后一格
    public void drawBack(Graphics g) {
        g.drawImage(image(), x, y + 20, Graphics.BOTTOM | Graphics.LEFT);
    }

    // 在屏幕上重画这棵树，挡住站在后一格的角色
    public void drawFront(Graphics g) {
        g.drawImage(image(), x + GameScreen.scrollX, y + 20, Graphics.BOTTOM | Graphics.LEFT);
    }

    // 被标记的树惊起飞鸟，飞完后清除标记
    public void draw(Graphics g) {
        if (!flagged) return;
        Image bird = GameData.birdImages[stirTimer % GameData.birdImages.length];
        g.drawImage(bird, x + 10 + GameScreen.scrollX + stirTimer, y - 2 * stirTimer, Graphics.BOTTOM | Graphics.HCENTER);
        // The bird moves right 1 px and up 2 px each frame, switching images. After 12 frames the
        // timer resets and the flag clears.
        if (++stirTimer == 12) {
            stirTimer = 0;
            flagged = false;
        }
    }
}
