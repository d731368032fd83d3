import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;

/**
 * The map: a blank placeholder ground with a tile grid, and the roles standing on it.
 */
public class MapView {
    public static int currentMapId = 0;
    public static Role cameraTarget = null;

    // Keeps the view so that cameraTarget stands in the middle of the screen.
    public static void update() {
        if (cameraTarget == null)
            return;
        GameConfig.viewX = cameraTarget.offsetX + 8 - (GameConfig.screenWidth >> 1);
        GameConfig.viewY = cameraTarget.offsetY + 8 - (GameConfig.screenHeight >> 1);
    }

    public static void paint(Graphics g) {
        int width = GameConfig.screenWidth;
        int height = GameConfig.screenHeight;
        g.setColor(0x2E5E2E);
        g.fillRect(0, 0, width, height);
        g.setColor(0x3A6E3A);
        for (int x = -(GameConfig.viewX & 15); x < width; x += 16)
            g.drawLine(x, 0, x, height);
        for (int y = -(GameConfig.viewY & 15); y < height; y += 16)
            g.drawLine(0, y, width, y);
        g.setFont(GameConfig.font);
        Enumeration roles = Role.allRoles();
        while (roles.hasMoreElements()) {
            Role role = (Role) roles.nextElement();
            int x = role.offsetX - GameConfig.viewX;
            int y = role.offsetY - GameConfig.viewY;
            g.setColor((role == Role.player) ? 0xFFFF00 : 0xFFFFFF);
            g.drawRect(x + 1, y + 1, 13, 13);
            if (role.name != null)
                g.drawString(role.name, x + 8, y, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }
}
