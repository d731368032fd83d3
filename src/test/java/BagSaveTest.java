import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class BagSaveTest extends ServedWorld {
    // Opens the bag and confirms the item of that kind.
    static void choose(GameScreen screen, int kind) {
        screen.keyPressed(Canvas.KEY_STAR);
        int index = 0;
        while (screen.bagItems[index].kind != kind)
            index++;
        for (int i = 0; i < index; i++)
            Phone.press(screen, Canvas.DOWN);
        Phone.press(screen, Canvas.FIRE);
    }

    @Test
    public void bagEquipsRefusesAndOffersForSale() {
        GameScreen screen = Phone.play();
        Role player = Role.player;
        ItemRecord sword = ItemRecord.getById(3);
        screen.keyPressed(Canvas.KEY_STAR);
        int swordAt = 0;
        while (screen.bagItems[swordAt] != sword)
            swordAt++;
        assertEquals("*" + sword.name, ListMenu.instance.wrappedLines[swordAt][0]);
        screen.keyPressed(Canvas.KEY_NUM5);
        // A weapon over another gives the old one back.
        choose(screen, 4);
        assertEquals(4, player.weaponKind);
        assertTrue(GameConfig.message, GameConfig.message.endsWith(sword.name));
        assertNull(ListMenu.instance);
        assertEquals(-1, ListMenu.lastSelected);
        // Strength 8 is short of the heavy sword's 50.
        choose(screen, 5);
        assertEquals(4, player.weaponKind);
        assertEquals(Role.attrNames[Role.ATTR_STRENGTH] + " < 50", GameConfig.message);
        // Five other skill books fill every slot.
        choose(screen, 15);
        assertEquals("skillmax", GameConfig.message);
        assertArrayEquals(new byte[] {10, 11, 12, 13, 14}, Role.skillSlots);
        // Anything else is offered for sale, one unit a confirm.
        choose(screen, 1);
        assertEquals(1, ItemRecord.getById(1).stock);
        assertEquals("01" + "01" + "01" + "0000000a", ItemRecord.encodeStockTable(ItemRecord.registry));
    }

    @Test
    public void saveReportsStepsChoicesAndSales() {
        GameScreen screen = Phone.play();
        Phone.press(screen, Canvas.FIRE);
        Phone.until(screen, () -> ListMenu.instance != null);
        screen.keyPressed(Canvas.KEY_NUM5);
        Phone.until(screen, () -> ListMenu.instance != null && ListMenu.instance.itemCount == 2);
        Phone.press(screen, Canvas.DOWN);
        screen.keyPressed(Canvas.KEY_NUM5);
        Phone.until(screen, () -> ListMenu.instance != null && EventCommand.eventIndex == 13);
        screen.keyPressed(Canvas.KEY_NUM5);
        Phone.until(screen, () -> MapView.currentMapId == 2 && !screen.worker.hasPending());
        for (int i = 0; i < 2; i++) {
            Phone.press(screen, Canvas.RIGHT);
            Phone.until(screen, () -> EventCommand.isIdle(Role.player));
        }
        choose(screen, 1);
        screen.keyPressed(Canvas.KEY_POUND);
        assertEquals(0, EventCommand.completedQueue.size());
        assertEquals(0, EventCommand.logEntries.size());
        Phone.settle(screen);
        // d: the player's id, then two steps right; c: choice 2 at script index 1; s: one herb.
        assertTrue(Phone.printed("GET /game?a=save&d=000003e9e1e1&c=010d00000002&s=0101010000000a&x=/"));
        assertEquals(0, ItemRecord.getById(1).stock);
    }

    @Test
    public void itemAndAttributeRules() throws Exception {
        Hashtable table = new Hashtable();
        assertEquals("", ItemRecord.encodeStockTable(table));
        ItemRecord item = new ItemRecord();
        item.price = 7;
        table.put(new Integer(300), item);
        assertEquals("", ItemRecord.encodeStockTable(table));
        item.stock = 1;
        assertEquals("012c0100000007", ItemRecord.encodeStockTable(table));
        int[][] bounds = {{499, 0}, {500, 2}, {4999, 2}, {5000, 1}, {10000, 4}, {15000, 5}, {19999, 5}, {20000, 3}, {25000, 0}};
        for (int[] bound : bounds)
            assertEquals("id " + bound[0], bound[1], ItemRecord.categoryForId(bound[0]));

        // The player state: exp is unsigned, a repeated kind replaces its item but still counts.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(-1);
        out.writeShort(0);
        out.writeInt(1001);
        out.write(new byte[14]);
        out.write(new byte[] {-1, -1, -1, -1, -1, -1, 3});
        writeItem(out, 5001, 1, 100);
        writeItem(out, 5001, 2, 100);
        writeItem(out, 10001, 2, 1);
        Role.loadGameState(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(65535, Role.exp);
        assertEquals(2, ItemRecord.registry.size());
        assertArrayEquals(new byte[] {0, 2, 0, 0, 1, 0}, ItemRecord.categoryCounts);
        assertEquals(100, ItemRecord.sumCountByTypeId(5001));
        ItemRecord second = ItemRecord.getById(2);
        second.typeId = 5001;
        second.count = 100;
        assertEquals(200, ItemRecord.sumCountByTypeId(5001));

        Role role = new Role();
        role.maxHp = 100;
        role.hp = 90;
        role.addAttr(Role.ATTR_HP, 30);
        assertEquals(100, role.getAttr(Role.ATTR_HP));
        role.addAttr(Role.ATTR_HP, -300);
        assertEquals(0, role.hp);
        role.addAttr(Role.ATTR_MAX_HP, -500);
        assertEquals(1, role.maxHp);
        assertFalse(role.addAttr(Role.ATTR_FIELD_X, 1));
        role.attrs = 0x41;
        role.addAttr(Role.ATTR_STATUS, 0x44);
        assertEquals(0x05, role.getAttr(Role.ATTR_STATUS));
        role.addAttr(Role.ATTR_STATUS, 0x44);
        assertEquals(0x41, role.attrs);
        role.tileX = 6;
        role.job = 9;
        assertEquals(6, role.getAttr(Role.ATTR_FIELD_X2));
        assertEquals(9, role.getAttr(Role.ATTR_JOB));
        assertEquals(0, role.getAttr(Role.ATTR_ATTACK));
    }

    static void writeItem(DataOutputStream out, int typeId, int kind, int count) throws Exception {
        out.writeShort(typeId);
        out.writeByte(kind);
        out.writeByte(0);
        out.writeByte(count);
        out.write(new byte[18]);
        out.writeByte(-1);
        out.writeShort(0);
        out.writeUTF("item");
        out.writeUTF("");
    }
}
