/*
 * Plays talk and battle scripts from the shipped world through key presses, then checks the state
 * the game keeps in statics: event variables, the message queue, party links, battle slots and
 * items. It also drives ListMenu directly. label returns the first role of a given kind in
 * roleList, which is how the text shown as labels is looked up, and null when no role has that
 * kind.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class TalkBattleTest extends ServedWorld {
    static Role label(int kind) {
        for (int i = 0; i < Role.roleList.size(); i++)
            if (((Role) Role.roleList.elementAt(i)).kind == kind)
                return (Role) Role.roleList.elementAt(i);
        return null;
    }

    @Test
    public void talkScriptAnsweredWithKeysEndsOnTheNextMap() {
        GameScreen screen = Phone.play();
        Role player = Role.player;
        Role elder = Role.findRoleById(1010);
        // FIRE next to the elder starts the talk, which GameServer answers with the talk-1010
        // file.
        Phone.press(screen, Canvas.FIRE);
        Phone.until(screen, () -> ListMenu.instance != null);
        assertTrue(Phone.printed("GET /game?a=talk&id=1010&x=/"));
        // The first 5 leads to a two-entry choice, which the next 5 confirms.
        screen.keyPressed(Canvas.KEY_NUM5);
        Phone.until(screen, () -> ListMenu.instance != null && ListMenu.instance.itemCount == 2);
        screen.keyPressed(Canvas.KEY_NUM5);
        Phone.until(screen, () -> ListMenu.instance != null && EventCommand.eventIndex == 13);
        assertEquals(1, EventCommand.variables[1]);
        assertEquals(7, EventCommand.variables[0]);
        assertArrayEquals(EventCommand.encode((byte) 1, (byte) 13, 1), (byte[]) EventCommand.logEntries.firstElement());
        // The elder joined the party, which a queued bubble tells, and was let go again: it stands
        // on the player's tile. The elder's own message stands as a label.
        assertEquals(4, EventCommand.messageQueue.size());
        assertEquals("\u957f\u8001\u5f88\u9ad8\u5174\u3002", label(-21).name);
        assertNull(elder.parent);
        assertEquals(player.tileX, elder.tileX);
        assertEquals(1, player.children.size());
        assertEquals(15, Role.reputation);
        assertEquals(Role.attrNames[Role.ATTR_REPUTATION] + "+5", label(-10).name);
        screen.keyPressed(Canvas.KEY_NUM5);
        // Confirming the last text loads map 2, fetched with a=map&id=2, and the elder is then no
        // longer found.
        Phone.until(screen, () -> MapView.currentMapId == 2);
        assertTrue(Phone.printed("GET /game?a=map&id=2&x=/"));
        assertFalse(Role.eventRunning);
        assertEquals(4, player.tileX);
        assertNull(Role.findRoleById(1010));
    }

    @Test
    public void battleRoundPlaysToItsEnd() {
        GameScreen screen = Phone.play();
        Role player = Role.player;
        Role member = Role.findRoleById(1002);
        Phone.press(screen, Canvas.LEFT);
        Phone.until(screen, () -> player.tileX == 5 && EventCommand.isIdle(player));
        Phone.press(screen, Canvas.FIRE);
        // State 4 is the battle. The party and foes are placed in Role.slots, with the member in
        // slot 2 and the two foes in slots 8 and 10.
        Phone.until(screen, () -> screen.state == 4);
        Role bandit = Role.slots[8];
        Role runner = Role.slots[10];
        assertSame(member, Role.slots[2]);
        assertEquals(0, bandit.kind);
        assertEquals(1, runner.kind);
        // A foe's pixel offset is its slot's column from GameConfig.slotX times 16.
        assertEquals(GameConfig.slotX[8] << 4, bandit.offsetX);
        boolean[] freed = {false};
        // freed notes whether slot 10 emptied during the battle itself, before the state returns
        // to 0.
        Phone.until(screen, () -> {
            freed[0] |= screen.state == 4 && Role.slots[10] == null;
            return screen.state == 0;
        });
        assertTrue(freed[0]);
        assertEquals(50, bandit.hp);
        // After the battle the member keeps 3 in its own slot field, while Role.slots[3] is empty.
        assertEquals(3, member.slot);
        assertEquals(4, ItemRecord.getById(1).count);
        assertNull(Role.slots[3]);
        // The map is back: the party stands on its tiles, linked again.
        assertEquals(5 << 4, player.offsetX);
        assertSame(player, member.parent);
        assertSame(member, player.nextSibling());
    }

    @Test
    public void listMenuMovesConfirmsScrollsAndCutsTitles() {
        // In the bag, * makes the selected entry's text the screen's title.
        GameScreen screen = Phone.play();
        screen.keyPressed(Canvas.KEY_STAR);
        screen.keyPressed(Canvas.KEY_STAR);
        assertEquals(screen.bagItems[0].description, screen.getTitle());
        ListMenu list = new ListMenu(-1, -1, -1, -1, new String[] {"a", "b", "c"}, null, -1, -1, -1, -1, null);
        list.moveUp();
        // moveUp from 0 wraps to the last entry, 2, and selectNext from 2 wraps to 0.
        assertEquals(2, list.selected);
        list.selectNext();
        assertEquals(0, list.selected);
        list.selectNext();
        // handleKey(65536, 0) returns the selected index, 1, and stores it in lastSelected.
        assertEquals(1, list.handleKey(65536, 0));
        assertEquals(1, ListMenu.lastSelected);
        // Text mode: confirm steps through the entries, then confirms the last one.
        String longText = "0123456789012345678901234567890123456789012345";
        ListMenu text = new ListMenu(-1, -1, -1, -1, null, null, -1, -1, -1, -1, new String[] {"first", longText});
        assertEquals(-1, text.handleKey(Canvas.KEY_NUM5, Canvas.KEY_NUM5));
        assertEquals(1, text.handleKey(Canvas.KEY_NUM5, Canvas.KEY_NUM5));
        text.handleKey(Canvas.KEY_STAR, Canvas.KEY_STAR);
        // The text is 46 characters long and the title keeps its first 40.
        assertEquals(longText.substring(0, 40), ListMenu.currentTitle);
        // Scrolling past the top wraps to the end, past the end back above the top.
        for (int i = 0; i * 3 <= text.scrollRange; i++)
            text.handleKey(Canvas.KEY_NUM1, Canvas.KEY_NUM1);
        // The loop above pressed NUM1 scrollRange / 3 + 1 times, for example 4 times for a range
        // of 10.
        assertEquals(text.contentHeight, text.textScroll);
        text.handleKey(Canvas.KEY_NUM7, Canvas.KEY_NUM7);
        assertEquals(-text.scrollRange, text.textScroll);
    }
}
