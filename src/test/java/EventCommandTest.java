import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class EventCommandTest {
    Role player;

    @Before
    public void world() {
        Role.clearAll();
        EventCommand.clearAll();
        EventCommand.pendingJumps.removeAllElements();
        ItemRecord.registry.clear();
        Arrays.fill(EventCommand.variables, 0);
        Role.playerId = 1001;
        player = role(1001);
        Role.player = player;
        Role.mergeRole(player);
    }

    static Role role(int id) {
        Role role = new Role();
        role.roleId = id;
        role.name = "r" + id;
        return role;
    }

    // A 12-byte record: each letter of layout (b byte, h short, i int) writes the next value.
    static EventCommand command(String layout, int... values) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            for (int i = 0; i < values.length; i++) {
                char kind = layout.charAt(i);
                if (kind == 'b')
                    out.writeByte(values[i]);
                else if (kind == 'h')
                    out.writeShort(values[i]);
                else
                    out.writeInt(values[i]);
            }
            out.write(new byte[EventCommand.RECORD_LENGTH - bytes.size()]);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return new EventCommand(bytes.toByteArray());
    }

    static ItemRecord item(int kind, int typeId, int count) {
        ItemRecord item = new ItemRecord();
        item.kind = (byte) kind;
        item.typeId = typeId;
        item.count = (byte) count;
        ItemRecord.registry.put(new Integer(kind), item);
        return item;
    }

    @Test
    public void scriptSetsAVariableJumpsOnItAndReachesThePlayer() {
        EventCommand.eventList = new EventCommand[] {
                command("bbii", 21, 3, 4, 0),
                command("bbhbib", 22, 0, 3, 0, 4, 3),
                command("bib", 19, 1001, 9),
                command("bib", 19, 1001, 5)};
        EventCommand.eventIndex = 0;
        int status = 0;
        for (int i = 0; i < 10 && status < 16; i++)
            status = EventCommand.step();
        assertEquals(0x11, status);
        assertEquals(4, EventCommand.variables[3]);
        assertEquals(5, player.expression);
    }

    @Test
    public void jumpTypesAndOperators() {
        int[][] cases = {{0, 1, 0}, {6, 1, 0}, {1, 0, 1}, {7, 0, 1}, {2, 1, 1}, {3, 1, 0}, {4, 0, 1}, {5, 0, 0}, {8, 0, 0}};
        for (int[] c : cases) {
            assertEquals("operator " + c[0], c[1] == 1, EventCommand.compare(3, c[0], 3));
            assertEquals("operator " + c[0], c[2] == 1, EventCommand.compare(4, c[0], 3));
        }
        // Type 3: with operator 0 every bit of valueA must be set in the global flags.
        Role.globalFlags = 5;
        assertEquals(8, command("bbhbib", 22, 3, 0, 0, 5, 40).jumpIf());
        assertEquals(40, EventCommand.eventIndex);
        assertEquals(1, command("bbhbib", 22, 3, 0, 0, 7, 41).jumpIf());
        // Type 2: the count of an item summed over the bag.
        item(1, 5001, 2);
        item(2, 5001, 3);
        assertEquals(8, command("bbhbib", 22, 2, 5001, 0, 5, 9).jumpIf());
        // Type 1: the player's attribute, code 15 masked by valueA.
        player.attrs = 0x41;
        assertEquals(8, command("bbhbib", 22, 1, 15, 0, 0x40, 3).jumpIf());
        // The index is an unsigned byte; type 4 with -1 jumps past any list and ends the script.
        assertEquals(8, command("bbhbib", 22, 0, 0, 0, 0, -56).jumpIf());
        assertEquals(200, EventCommand.eventIndex);
        EventCommand.eventList = new EventCommand[] {command("bbhbib", 22, 4, 0, 0, 0, -1)};
        EventCommand.eventIndex = 0;
        assertEquals(0x18, EventCommand.step());
        assertEquals(9999, EventCommand.eventIndex);
    }

    @Test
    public void conditionsCountGoldStacksAndSlots() {
        EventCommand.goldCount = 10;
        EventCommand.itemCount = 0;
        // Gold may not go below 0.
        assertEquals(1, command("bbibib", 16, 0, -20, 0, 0, 5).tryCondition());
        assertEquals(10, EventCommand.goldCount);
        // A failing second check undoes the first.
        assertEquals(1, command("bbibib", 16, 0, -5, 21, 10001, 5).tryCondition());
        assertEquals(10, EventCommand.goldCount);
        assertEquals(0, EventCommand.itemCount);
        EventCommand passed = command("bbibib", 16, 0, -5, 20, 10001, 5);
        assertEquals(8, passed.tryCondition());
        assertEquals(5, EventCommand.goldCount);
        assertEquals(20, EventCommand.itemCount);
        assertEquals(5, EventCommand.eventIndex);
        assertSame(passed, EventCommand.pendingJumps.lastElement());
        // The index is an unsigned byte, as in jumpIf.
        assertEquals(8, command("bbibib", 16, 0, 0, 0, 0, -56).tryCondition());
        assertEquals(200, EventCommand.eventIndex);
        // Items that stack take one slot up to 99 a stack.
        item(1, 5001, 98);
        assertEquals(8, command("bbibib", 16, 1, 5001, 0, 0, 5).tryCondition());
        assertEquals(20, EventCommand.itemCount);
        assertEquals(1, command("bbibib", 16, 2, 5001, 0, 0, 5).tryCondition());
        // Taking a whole stack frees its slot; others free one slot a unit.
        assertEquals(8, command("bbibib", 16, -98, 5001, 0, 0, 5).tryCondition());
        assertEquals(19, EventCommand.itemCount);
        item(2, 10001, 2);
        assertEquals(8, command("bbibib", 16, -2, 10001, 0, 0, 5).tryCondition());
        assertEquals(17, EventCommand.itemCount);
        assertEquals(1, command("bbibib", 16, -3, 10001, 0, 0, 5).tryCondition());
    }

    @Test
    public void joinAndLeaveReturnCodes() {
        Role leader = role(2001);
        Role other = role(2002);
        Role member = role(2003);
        assertEquals(-1, EventCommand.joinParty(null, member));
        assertEquals(-6, EventCommand.joinParty(leader, leader));
        assertEquals(0, EventCommand.joinParty(leader, member));
        assertSame(leader, leader.parent);
        assertEquals(-4, EventCommand.joinParty(other, member));
        assertEquals(-5, EventCommand.joinParty(member, other));
        assertEquals(0, EventCommand.joinParty(leader, role(2004)));
        assertEquals(0, EventCommand.joinParty(leader, role(2005)));
        assertEquals(-3, EventCommand.joinParty(leader, other));
        assertEquals(-1, EventCommand.leaveParty(other));
        Role lone = role(2006);
        lone.parent = other;
        assertEquals(-2, EventCommand.leaveParty(lone));
        other.parent = other;
        assertEquals(-3, EventCommand.leaveParty(lone));
        // Leaving regroups the party on the leader's tile; the leader leaving disbands it.
        leader.tileX = 4;
        assertEquals(0, EventCommand.leaveParty(member));
        assertNull(member.parent);
        assertEquals(4, ((Role) leader.children.firstElement()).tileX);
        assertEquals(0, EventCommand.leaveParty(leader));
        assertNull(leader.children);
        assertNull(leader.parent);
    }

    @Test
    public void tintAndLinksReachTheWholeParty() {
        Role leader = role(50);
        Role member = role(51);
        Role.mergeRole(leader);
        EventCommand.joinParty(leader, member);
        command("bbbbii", 46, 50, 0, 1, 0x204060, 0x204060).execute();
        assertEquals(0x204060, leader.attrs);
        assertEquals(0x204060, member.attrs);
        // The child comes first in the table, then the middle role that has a parent of its own.
        Role.roles = new Hashtable();
        Role top = role(2002);
        Role middle = role(2003);
        Role child = role(2001);
        top.parentId = 2002;
        middle.parentId = 2002;
        child.parentId = 2003;
        Role.mergeRole(top);
        Role.mergeRole(middle);
        Role.mergeRole(child);
        Role.linkTree(true);
        assertSame(middle, child.parent);
        assertSame(top, middle.parent);
        assertSame(top, top.parent);
    }

    @Test
    public void inviteRunsOnlyOnceItHeadsBothQueues() {
        Role leader = role(2001);
        Role member = role(2002);
        Role.mergeRole(leader);
        Role.mergeRole(member);
        EventCommand.enqueueWait(new EventCommand((byte) 2, 2002, 1));
        EventCommand.enqueueWait(new EventCommand((byte) 32, 2001, 2002));
        EventCommand.runAll();
        assertNull(member.parent);
        for (int i = 0; i < 3; i++)
            EventCommand.runAll();
        assertEquals(1, member.tileX);
        assertNull(member.parent);
        EventCommand.runAll();
        assertSame(leader, member.parent);
        assertTrue(EventCommand.pendingWaits.isEmpty());
    }

    @Test
    public void runGroupsReleasesGroups() {
        EventCommand.enqueue(command("bibi", 26, 1001, 0, 5));
        EventCommand.enqueue(command("bibi", 26, 1001, 0, 6));
        EventCommand.enqueue(command("bbbih", 25, 2, 0, 1001, 0));
        assertEquals(1, EventCommand.runGroups());
        assertEquals(2, EventCommand.runningQueue.size());
        assertEquals(1, EventCommand.eventQueue.size());
        EventCommand.clearAll();
        EventCommand.enqueue(command("bbbbhhb", 40, 1, 0, 2, 0, 0, 0));
        EventCommand.enqueue(command("bbbbhhb", 40, 1, 7, 2, 0, 0, 0));
        EventCommand.enqueue(command("bbbbhhb", 41, 1, 7, 2, 0, 0, 0));
        EventCommand.enqueue(command("bbbih", 25, 2, 0, 1001, 0));
        assertEquals(1, EventCommand.runGroups());
        assertEquals(1, EventCommand.runningQueue.size());
        assertEquals(2, ((Vector) EventCommand.pendingWaits.get(new Integer(7))).size());
        assertEquals(25, ((EventCommand) EventCommand.eventQueue.firstElement()).eventType);
    }

    @Test
    public void savedRecordsKeepTheirFieldsAndCompactPacksMovesFacesAndFlags() {
        EventCommand action = new EventCommand(EventCommand.toBytes(command("bbbih", 25, 1, 8, 1001, 5001)));
        assertEquals(1001, action.targetId);
        assertEquals(5001, action.paramA);
        Vector commands = new Vector();
        commands.addElement(command("bib", 2, 1001, 3));
        commands.addElement(command("bib", 3, 1001, 1));
        commands.addElement(command("bib", 19, 1001, 20));
        commands.addElement(command("bib", 5, 1001, 1));
        commands.addElement(command("bib", 6, 1001, 1));
        commands.addElement(command("bibib", 28, 1001, 7, 258, 9));
        byte[] packed = EventCommand.serializeAll(commands.elements(), true);
        assertArrayEquals(new byte[] {0, 0, 3, (byte) 0xE9, (byte) 0xE3, (byte) 0xF1, (byte) 0xCA, (byte) 0xD0,
                (byte) 0xD1, 28, 7, 0, 0, 1, 2, 9, 0}, packed);
        assertEquals(0, EventCommand.compact(new byte[0], (byte) 12).length);
    }
}
