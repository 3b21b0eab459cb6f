/*
 * A character on a board, whose column and row fix its pixel position. draw shows it with any
 * pending damage, energy or healing number for 20 frames; once no number is pending and hp is 0 or
 * less, die clears alive and lowers the side's count in GameData. The second draw renders the
 * unit's cell in the unit bar.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 棋盘上的角色：我方 0-4 站在右边棋盘，敌方 5-9 站在左边
public final class Unit {

    public boolean alive = true, active, marked, selected;
    public byte col, row;
    public byte hp = 20, damage, energyGain, hpRestored;
    public int energy;
    public int screenX, screenY;
    private final Image image;
    private final byte id;
    private byte numberTimer;

    public Unit(Image image, byte id, byte col, byte row) {
        this.image = image;
        this.id = id;
        this.col = col;
        this.row = row;
        // Players start at x 184 and enemies at x 8, 20 px per cell. A player at column 2, row 1
        // sits at (224, 36).
        screenX = (id < 5 ? 184 : 8) + col * 20;
        screenY = 16 + row * 20;
    }

    // 在棋盘上绘制角色，并显示一会儿伤害或回复的数字
    public void draw(Graphics g) {
        int x = screenX + GameScreen.scrollX;
        g.drawImage(image, x, screenY, Graphics.TOP | Graphics.LEFT);
        int number = damage + energyGain + hpRestored;
        if (number != 0) {
            drawNumber(g, number, x + 10, screenY);
            if (++numberTimer == 20) {
                numberTimer = 0;
                damage = energyGain = hpRestored = 0;
            }
        } else if (hp <= 0) {
            die();
        }
    }

    private void die() {
        alive = false;
        if (id < 5) {
            GameData.playerCount--;
            // Only player deaths touch the turn-order fields.
            GameData.unitOrderCount = 0;
            GameData.turnOrderDirty = true;
        } else {
            GameData.enemyCount--;
        }
    }

    private static void drawNumber(Graphics g, int number, int x, int y) {
        String digits = String.valueOf(number);
        // Digits are 6 px apart, starting 3 px per digit left of x, which centres the number. 15
        // at x 100 draws 1 at 94 and 5 at 100.
        int left = x - digits.length() * 3;
        for (int i = 0; i < digits.length(); i++)
            g.drawImage(GameData.numberImages[digits.charAt(i) - '0'], left + i * 6, y, Graphics.BOTTOM | Graphics.LEFT);
    }

    // 角色栏中的一格：头像、生命条、能量条，选中时加框
    public void draw(Graphics g, int x, int y) {
        g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xCC0000);
        // Both bars grow upward from y + 20. The hp bar is as tall as hp, so 20 fills it, and
        // energy is capped at 20 px.
        g.fillRect(x + 22, y + 20 - hp, 3, hp);
        g.setColor(0x3366FF);
        int bar = energy > 20 ? 20 : energy;
        g.fillRect(x + 26, y + 20 - bar, 3, bar);
        if (selected) {
            g.setColor(0xFFFF00);
            g.drawRect(x - 1, y - 1, 30, 21);
        }
    }
}
