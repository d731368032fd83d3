import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Enumeration;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's screen and loop: reads the server's replies, runs the script engine, and turns keys
 * into walking, talking, the bag, saving and paying.
 */
public class GameScreen extends Canvas implements Runnable {
    // 1 waiting for the first reply, 0 playing, 4 battle, 2 leaving: the loop ends.
    public int state;
    public HttpFetcher worker;
    // What the open ListMenu is for: 0 a script's dialog, 1 the bag, 2 the pay dialog.
    int menu = 0;
    ItemRecord[] bagItems = null;
    // Pay flow: -1 idle, 0 waiting for the validate answer, 1 dialog open, 2 waiting for a page.
    int payStep = -1;
    int payIndex = 0;
    String payPage = null;

    public GameScreen(int state, int mapId) {
        this.state = state;
        GameConfig.screenWidth = getWidth();
        GameConfig.screenHeight = getHeight();
        GameConfig.font = Font.getDefaultFont();
        GameConfig.lineHeight = GameConfig.font.getHeight() + 1;
        GameConfig.baseMenuWidth = GameConfig.screenWidth >> 1;
        GameConfig.barHeight = GameConfig.lineHeight * 2;
        String pay = System.getProperty("game.pay");
        if (pay != null)
            PayResponse.validateUrlBase = pay;
        MapView.currentMapId = mapId;
        worker = new HttpFetcher();
        worker.addRequest(GameConfig.serverUrl + "?a=login");
    }

    public void run() {
        while (state != 2) {
            tick();
            try {
                Thread.sleep(100L);
            } catch (Exception e) {
            }
        }
    }

    void tick() {
        byte[] reply = worker.pollResponse();
        if (reply != null) {
            if (payStep == 0 || payStep == 2)
                payReply(reply);
            else
                read(reply);
        }
        if (Role.eventRunning) {
            // Bit 0x10 ends the script; -9 only skips a null entry.
            if (EventCommand.step() >= 16)
                Role.eventRunning = false;
        } else if (state == 4) {
            if (EventCommand.runGroups() == 0) {
                for (int i = 0; i < 16; i++)
                    Role.slots[i] = null;
                // The map's roles stand on their tiles again, and the party links that the battle's
                // records cleared are rebuilt from parentId.
                Enumeration roles = Role.allRoles();
                while (roles.hasMoreElements()) {
                    Role role = (Role) roles.nextElement();
                    role.offsetX = role.tileX << 4;
                    role.offsetY = role.tileY << 4;
                }
                Role.linkTree(true);
                state = 0;
            }
        } else {
            EventCommand.process();
        }
        while (!EventCommand.pendingJumps.isEmpty()) {
            EventCommand command = (EventCommand) EventCommand.pendingJumps.elementAt(0);
            EventCommand.pendingJumps.removeElementAt(0);
            if (command.eventType == 4) {
                command.execute();
                if (command.flag == 1 && Role.findRoleById(Role.playerId) == null)
                    worker.addRequest(GameConfig.serverUrl + "?a=map&id=" + command.paramA);
            }
            EventCommand.completedQueue.addElement(command);
        }
        if (state != 4)
            MapView.update();
        repaint();
        serviceRepaints();
    }

    /**
     * A reply is a run of sections, each a tag byte and a body; any other tag ends it.
     */
    void read(byte[] data) {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        try {
            while (in.available() > 0) {
                switch (in.readByte()) {
                    case 1:
                        Role.loadGameState(in);
                        Role.globalFlags = in.readInt();
                        break;
                    case 2:
                        MapView.currentMapId = in.readShort();
                        Role.clearAll();
                        EventCommand.clearAll();
                        Role.loadRoles(in, true, Role.playerId);
                        Role.mergeRole(Role.player);
                        Role.linkTree(true);
                        MapView.cameraTarget = Role.player;
                        if (state == 1)
                            state = 0;
                        break;
                    case 3:
                        Role.loadRoles(in, false, Role.playerId);
                        byte[] kinds = new byte[in.readByte()];
                        in.readFully(kinds);
                        Role.remapKinds(kinds);
                        for (int i = 0; i < 16; i++)
                            if (Role.slots[i] != null)
                                GameConfig.placeRole(Role.slots[i]);
                        GameConfig.viewX = 0;
                        GameConfig.viewY = 0;
                        state = 4;
                        break;
                    case 4:
                        EventCommand.readDialogs(in);
                        break;
                    case 5:
                        EventCommand.eventList = readCommands(in);
                        EventCommand.eventIndex = 0;
                        Role.eventRunning = true;
                        break;
                    case 6:
                        EventCommand[] actions = readCommands(in);
                        for (int i = 0; i < actions.length; i++)
                            EventCommand.enqueue(actions[i]);
                        break;
                    case 7:
                        byte[] record = new byte[EventCommand.RECORD_LENGTH];
                        in.readFully(record);
                        EventCommand arrive = new EventCommand(record);
                        Role[] group = Role.readRoleArray(in);
                        arrive.nodes = new Role[4];
                        for (int i = 0; i < 4 && i + 1 < group.length; i++)
                            arrive.nodes[i] = group[i + 1];
                        arrive.execute();
                        break;
                    case 8:
                        for (int n = in.readShort(); n > 0; n--)
                            EventCommand.eventList[in.readShort()].text = in.readUTF();
                        break;
                    default:
                        return;
                }
            }
        } catch (Exception e) {
            GameConfig.debugMessage = "reply: " + e;
        }
    }

    static EventCommand[] readCommands(DataInputStream in) throws Exception {
        EventCommand[] commands = new EventCommand[in.readShort()];
        for (int i = 0; i < commands.length; i++) {
            byte[] record = new byte[EventCommand.RECORD_LENGTH];
            in.readFully(record);
            commands[i] = new EventCommand(record);
        }
        return commands;
    }

    protected void paint(Graphics g) {
        if (GameConfig.debugMessage != null) {
            System.out.println(GameConfig.debugMessage);
            GameConfig.debugMessage = null;
        }
        int width = GameConfig.screenWidth;
        int height = GameConfig.screenHeight;
        g.setClip(0, 0, width, height);
        g.setFont(GameConfig.font);
        if (state == 4) {
            g.setColor(0);
            g.fillRect(0, 0, width, height);
            for (int i = 0; i < 16; i++) {
                Role role = Role.slots[i];
                if (role == null)
                    continue;
                g.setColor(0xFFFFFF);
                g.drawRect(role.offsetX + 1, role.offsetY + 1, 13, 13);
                g.drawString(role.name, role.offsetX + 8, role.offsetY, Graphics.BOTTOM | Graphics.HCENTER);
                g.drawString("" + role.hp, role.offsetX + 8, role.offsetY + 16, Graphics.TOP | Graphics.HCENTER);
            }
        } else if (state == 0) {
            MapView.paint(g);
        } else {
            g.setColor(0);
            g.fillRect(0, 0, width, height);
        }
        // Labels and effects: bubbles stand in screen coordinates, the others on the map;
        // a message stands in the strip above the view's top, shown at the canvas's top.
        for (int i = 0; i < Role.roleList.size(); i++) {
            Role role = (Role) Role.roleList.elementAt(i);
            int x = (role.offsetX >> 6) + (role.tileX << 4);
            int y = (role.offsetY >> 6) + (role.tileY << 4);
            if (role.kind != -20) {
                x -= GameConfig.viewX;
                y -= GameConfig.viewY;
            }
            if (role.kind == -21)
                y += 16;
            g.setColor(role.attrs);
            if (role.name != null)
                g.drawString(role.name, x, y, Graphics.TOP | Graphics.LEFT);
            else
                g.fillRect(x, y, 8, 8);
        }
        if (ListMenu.instance != null)
            ListMenu.instance.paint(g);
        g.setClip(0, 0, width, height);
        if (worker.hasPending()) {
            g.setColor(0xFFFF00);
            g.fillRect(width - 8, 2, 6, 6);
        }
        g.setColor(0xFFFFFF);
        g.drawString(GameConfig.message, 2, height, Graphics.BOTTOM | Graphics.LEFT);
    }

    protected void keyPressed(int code) {
        int action = getGameAction(code);
        if (ListMenu.instance != null) {
            int key = code;
            if (action == UP)
                key = KEY_NUM2;
            else if (action == DOWN)
                key = KEY_NUM8;
            else if (action == FIRE)
                key = 65536;
            int chosen = ListMenu.instance.handleKey(key, code);
            setTitle(ListMenu.currentTitle);
            if (chosen >= 0 && menu == 1)
                useItem(bagItems[chosen]);
            else if (chosen >= 0 && menu == 2)
                payConfirm();
            return;
        }
        if (Role.eventRunning || state != 0)
            return;
        if (code == KEY_STAR)
            openBag();
        else if (code == KEY_POUND)
            save();
        else if (code == KEY_NUM0)
            pay();
        else if (action == FIRE)
            talk();
        else if (action == UP)
            walk(EventCommand.DIR_UP);
        else if (action == RIGHT)
            walk(EventCommand.DIR_RIGHT);
        else if (action == DOWN)
            walk(EventCommand.DIR_DOWN);
        else if (action == LEFT)
            walk(EventCommand.DIR_LEFT);
    }

    void walk(byte direction) {
        if (!EventCommand.isIdle(Role.player))
            return;
        EventCommand step = new EventCommand((byte) 2, Role.playerId, direction);
        EventCommand.enqueueWait(step);
        EventCommand.completedQueue.addElement(step);
    }

    // Talks to the marked role on the tile the player faces.
    void talk() {
        Role player = Role.player;
        int x = player.tileX;
        int y = player.tileY;
        switch (player.facing) {
            case EventCommand.DIR_UP:
                y--;
                break;
            case EventCommand.DIR_RIGHT:
                x++;
                break;
            case EventCommand.DIR_DOWN:
                y++;
                break;
            case EventCommand.DIR_LEFT:
                x--;
                break;
        }
        Role role = Role.findByTile((byte) x, (byte) y);
        if (role != null)
            worker.addRequest(GameConfig.serverUrl + "?a=talk&id=" + role.roleId);
    }

    void openBag() {
        int count = ItemRecord.registry.size();
        if (count == 0)
            return;
        bagItems = new ItemRecord[count];
        String[] names = new String[count];
        int[] counts = new int[count];
        String[] texts = new String[count];
        Enumeration items = ItemRecord.registry.elements();
        for (int i = 0; i < count; i++) {
            ItemRecord item = (ItemRecord) items.nextElement();
            bagItems[i] = item;
            names[i] = (Role.player.hasSkill(item.typeId, item.kind) ? "*" : "") + item.name;
            counts[i] = item.count;
            texts[i] = item.description;
        }
        ListMenu.instance = new ListMenu(-1, -1, -1, -1, names, counts, -1, -1, -1, -1, texts);
        menu = 1;
    }

    // A skill book, weapon or armour is put on or taken off; any other item is offered for sale.
    void useItem(ItemRecord item) {
        Role player = Role.player;
        if (ItemRecord.categoryForId(item.typeId) < ItemRecord.CATEGORY_SKILL_BOOK) {
            item.stock++;
            if (item.stock > item.count)
                item.stock = 0;
            GameConfig.message = "\u51fa\u552e " + item.name + " " + item.stock;
        } else if (!player.meetsRequirement(item)) {
            GameConfig.message = Role.attrNames[item.requiredAttr] + " < " + item.requiredValue;
        } else {
            // swapSkill gives the item put on or taken off, the one it displaced, or null when full.
            ItemRecord back = player.swapSkill(item);
            if (back == item)
                GameConfig.message = (player.hasSkill(item.typeId, item.kind) ? "\u88c5\u5907 " : "\u5378\u4e0b ") + item.name;
            else if (back != null)
                GameConfig.message = "\u88c5\u5907 " + item.name + ", \u5378\u4e0b " + back.name;
        }
        ListMenu.instance = null;
        ListMenu.lastSelected = -1;
        menu = 0;
    }

    // Reports what the player did to the server.
    void save() {
        worker.addRequest(GameConfig.serverUrl + "?a=save&d=" + EventCommand.serializeAll(true) + "&c="
                + GameConfig.encodeBytes(EventCommand.concat(EventCommand.logEntries)) + "&s="
                + ItemRecord.encodeStockTable(ItemRecord.registry));
        EventCommand.completedQueue.removeAllElements();
        EventCommand.logEntries.removeAllElements();
    }

    void pay() {
        if (!PayResponse.enabled || payStep >= 0)
            return;
        payStep = 0;
        worker.addRequest(PayResponse.buildValidateUrl(PayResponse.gameId, PayResponse.serverId, 1) + "NOx=");
    }

    void payConfirm() {
        ListMenu.instance = null;
        ListMenu.lastSelected = -1;
        menu = 0;
        payIndex = 0;
        payPage = PayResponse.payUrl;
        payStep = 2;
        worker.addRequest(payPage + "NOx=");
    }

    void payReply(byte[] data) {
        if (payStep == 0) {
            int code = PayResponse.parsePayResponse(data);
            payStep = -1;
            if (code < 0) {
                GameConfig.message = "pay: " + code;
            } else if (code == 0) {
                GameConfig.message = PayResponse.info;
            } else {
                ListMenu.instance = new ListMenu(-1, -1, -1, -1, null, null, -1, -1, -1, -1,
                        new String[] {PayResponse.info});
                menu = 2;
                payStep = 1;
            }
            return;
        }
        if (payIndex >= PayResponse.stepCount) {
            GameConfig.message = PayResponse.responseNote;
            payStep = -1;
            return;
        }
        String link = PayResponse.extractHref(new String(data), PayResponse.steps[payIndex++]);
        if (!link.startsWith("http://"))
            link = PayResponse.directoryOf(payPage) + link;
        HttpFetcher.referer = payPage;
        payPage = PayResponse.withPort80(link);
        worker.addRequest(payPage + "NOx=");
    }
}
