import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class Role {
    public static Hashtable roles = new Hashtable();
    public static Hashtable rolesByKey = new Hashtable();
    public static Role[] slots = new Role[16];
    public static byte state = 0;
    public static Vector roleList = new Vector();
    public static final int NO_ID = -1000;
    /**
     * NO_ID is the value meaning no id is selected; clearAll puts currentId back to it.
     */
    public static int currentId = NO_ID;
    public static final int CODE_NONE = -10;
    public static final int CODE_NOT_FOUND = -11;
    public static final int CODE_BLOCKED = -12;
    public static final int CODE_LOCKED = -13;
    public static final int CODE_HIDDEN = -14;
    public static final int CODE_FULL = -15;
    public static final int CODE_BUSY = -16;
    public static final int CODE_EXPIRED = -20;
    public static final int CODE_INVALID = -21;
    public static Role player = null;
    public static boolean loaded = false;
    public static short strength;
    public static short agility;
    public static short intellect;
    public static short statPoints;
    public static int exp;
    public static int extraExp;
    public static int money;
    public static int playerId = 0;
    public static short reputation;
    public static byte armorKind;
    public static byte[] skillSlots = new byte[0];
    public static boolean eventRunning = false;
    public static int globalFlags = 0;
    public int roleId = -1;
    public byte kind = -1;
    public int attrs;
    public short job;
    public byte tileX;
    public byte tileY;
    public int offsetX;
    public int offsetY;
    public byte weaponKind = -1;
    public byte slotIndex = -1;
    public byte rank = 0;
    public int parentId = -1;
    public boolean marked = false;
    public Vector children = null;
    public Role parent = null;
    public byte slot;
    public byte tier;
    public short hp;
    public short maxHp;
    public short mp;
    public short maxMp;
    public byte level;
    public String name;
    public String description;
    public byte army;
    public byte facing;
    public byte frame;
    public boolean moved;
    public byte expression;
    public int timer;
    public static final byte SKILL_SLOT_COUNT = 5;
    /**
     * Indexed by the ATTR_ codes below, so the 25 names must stay in step with codes 0 to 24.
     */
    public static String[] attrNames = {"体力", "内力", "体上限", "内上限", "攻", "防", "级", "经验", "钱", "X",
            "Y", "X", "Y", "军", "声望", "状态", "武耐", "防耐", "力", "敏", "智", "属性点", "出生地", "职", "帮"};
    public static final byte ATTR_HP = 0;
    public static final byte ATTR_MP = 1;
    public static final byte ATTR_MAX_HP = 2;
    public static final byte ATTR_MAX_MP = 3;
    public static final byte ATTR_ATTACK = 4;
    public static final byte ATTR_DEFENSE = 5;
    public static final byte ATTR_LEVEL = 6;
    public static final byte ATTR_EXP = 7;
    public static final byte ATTR_MONEY = 8;
    public static final byte ATTR_FIELD_X = 9;
    public static final byte ATTR_FIELD_Y = 10;
    public static final byte ATTR_FIELD_X2 = 11;
    public static final byte ATTR_FIELD_Y2 = 12;
    public static final byte ATTR_ARMY = 13;
    public static final byte ATTR_REPUTATION = 14;
    public static final byte ATTR_STATUS = 15;
    public static final byte ATTR_ENDURANCE = 16;
    public static final byte ATTR_DEF_ENDURANCE = 17;
    public static final byte ATTR_STRENGTH = 18;
    public static final byte ATTR_AGILITY = 19;
    public static final byte ATTR_INTELLECT = 20;
    public static final byte ATTR_STAT_POINTS = 21;
    public static final byte ATTR_BIRTHPLACE = 22;
    public static final byte ATTR_JOB = 23;
    public static final byte ATTR_GANG = 24;

    /**
     * A role whose parent is itself is a root, so its next sibling is its first child. The last
     * child, or a role not found in the list, gives null.
     */
    public Role nextSibling() {
        if (this.parent == null)
            return null;
        Vector c = this.parent.children;
        if ((c == null) || (c.size() <= 0))
            return null;
        if (this.parent == this)
            return (Role) c.elementAt(0);
        for (int i = 0; i < c.size() - 1; i++)
            if (c.elementAt(i) == this)
                return (Role) c.elementAt(i + 1);
        return null;
    }

    /**
     * A root is its own parent, so a root does not count as having one.
     */
    public boolean hasParent() {
        if ((this.parent == null) || (this.parent == this))
            return false;
        return true;
    }

    public boolean isRoot() {
        return this.parent == this;
    }

    public boolean isOrphan() {
        return this.parent == null;
    }

    /**
     * Empties the lookups and the 16 slots only. The player role and the static player stats
     * keep their values.
     */
    public static void clearAll() {
        if (roles == null)
            roles = new Hashtable();
        roles.clear();
        if (rolesByKey == null) {
            rolesByKey = new Hashtable();
        }
        rolesByKey.clear();
        if (roleList == null)
            roleList = new Vector();
        roleList.removeAllElements();
        currentId = NO_ID;
        for (int i = 0; i < 16; i++)
            slots[i] = null;
    }

    public static Enumeration allRoles() {
        if (roles == null)
            roles = new Hashtable();
        return roles.elements();
    }

    public static void removeRole(Role key) {
        roles.remove(new Integer(key.roleId));
    }

    /**
     * Roles read with toRoleList false go only into slots, so the search falls back to the slots
     * after missing in roles.
     */
    public static Role findRoleById(int findId) {
        if (roles == null) {
            roles = new Hashtable();
        }
        Role result = (Role) roles.get(new Integer(findId));
        if (result != null) {
            return result;
        }
        for (int i = 0; i < 16; i++) {
            if ((slots[i] != null) && (slots[i].roleId == findId))
                return slots[i];
        }
        return null;
    }

    /**
     * Duplicate ids may sit in roleList. The first one that has children wins; if none has
     * children, the last match is returned.
     */
    public static Role findListedById(int findId) {
        if (roleList == null) {
            return null;
        }
        Role result = null;
        Enumeration e = roleList.elements();
        while (e.hasMoreElements()) {
            Role item = (Role) e.nextElement();
            if (item.roleId == findId) {
                result = item;
                if (item.children != null) {
                    return item;
                }
            }
        }
        return result;
    }

    /**
     * needle must not be null. Hashtable order is not defined, so with duplicate names any one of
     * them may come back.
     */
    public static Role findByName(String needle) {
        Enumeration e = roles.elements();
        while (e.hasMoreElements()) {
            Role item = (Role) e.nextElement();
            if (needle.equals(item.name))
                return item;
        }
        return null;
    }

    public static Role findByTile(byte tileX, byte tileY) {
        Enumeration e = roles.elements();
        while (e.hasMoreElements()) {
            Role item = (Role) e.nextElement();
            // Only roles with bit 64 set in attrs can match.
            if ((item.tileX == tileX) && (item.tileY == tileY)
                    && ((item.attrs & 64) != 0))
                return item;
        }
        return null;
    }

    public static void loadRoles(DataInputStream in, boolean toRoleList,
                                 int ownId) throws Exception {
        if (roles == null)
            roles = new Hashtable();
        if (rolesByKey == null)
            rolesByKey = new Hashtable();
        short count;
        // The count is a short for the role list and a byte for slot loading.
        if (toRoleList)
            count = in.readShort();
        else
            count = in.readByte();
        for (int i = 0; i < count; i++) {
            Role item = readRole(in, toRoleList, ownId);
            if (item.roleId < 100) {
                // key packs both tiles into one short
                short key = (short) (item.tileY << 8 | item.tileX);
                rolesByKey.put(new Short(key), item);
            }
            if (toRoleList) {
                roles.put(new Integer(item.roleId), item);
            } else if ((item.slot >= 0) && (item.slot <= 15)) {
                slots[item.slot] = item;
            }
        }
    }

    // Rebuilds parent/children links from parentId; roots without children are unlinked again.
    public static void linkTree(boolean relink) {
        Object previousMain = null;
        Enumeration e = roles.elements();
        while (e.hasMoreElements()) {
            Role item = (Role) e.nextElement();
            // Only ids of 1000 and up take part in the tree.
            if ((item == null) || (item.roleId < 1000))
                continue;
            if (item.parentId == -1) {
                item.parent = null;
                item.children = null;
            } else if (item.parentId == item.roleId) {
                item.parent = item;
                if (item.children == null)
                    item.children = new Vector();
            } else if (item.parent == null || item.parent == item) {
                // A role that a child visited first made a root is linked under its own parent too.
                Role parentRole = findRoleById(item.parentId);
                if (parentRole != null) {
                    item.parent = parentRole;

                    // Turning the parent into a root here matters. If the parent is visited later
                    // in this loop, it takes the root branch and keeps its children, instead of
                    // the -1 branch, which would wipe them.
                    if (parentRole.parentId == -1) {
                        parentRole.parentId = parentRole.roleId;
                    }
                    if (parentRole.parent == null) {
                        parentRole.parent = parentRole;
                    }

                    if (parentRole.children == null)
                        parentRole.children = new Vector();
                    // Keeps a child from being added twice when linkTree runs again.
                    if (!parentRole.children.contains(item))
                        parentRole.children.addElement(item);
                }
            }
        }

        Enumeration e2 = roles.elements();
        while (e2.hasMoreElements()) {
            Role item = (Role) e2.nextElement();
            if (item.parent != item)
                continue;
            // A root that gained no children goes back to being unlinked. Its children Vector,
            // possibly empty, stays in place.
            if ((item.children == null) || (item.children.isEmpty()))
                item.parent = null;
        }
    }

    public static void mergeRole(Role inc) {
        if (inc == null) {
            return;
        }
        // A new id is stored as is. An existing object is updated in place, so references already
        // held to it stay valid; name, stats and slot are not touched.
        Role cur = (Role) roles.get(new Integer(inc.roleId));
        if (cur == null) {
            roles.put(new Integer(inc.roleId), inc);
            return;
        }
        cur.tileX = inc.tileX;
        cur.tileY = inc.tileY;
        cur.offsetX = inc.offsetX;
        cur.offsetY = inc.offsetY;

        cur.parentId = inc.parentId;
        cur.parent = inc.parent;

        // The children Vector is shared by reference with inc, not copied.
        cur.children = inc.children;

        cur.level = inc.level;
        cur.tier = inc.tier;
        cur.army = inc.army;
        cur.description = inc.description;
    }

    public static Role[] readRoleArray(DataInputStream in) throws Exception {
        short count = in.readShort();
        if (count < 0) {
            return null;
        }
        // The array is 1-based and index 0 is always null. A count of 0 gives a one-element array,
        // and a negative count gives null.
        Role[] arr = new Role[count + 1];
        arr[0] = null;
        for (int i = 1; i <= count; i++) {
            arr[i] = readRoleRecord(in);
        }
        return arr;
    }

    public static void remapKinds(byte[] kindMap) {
        if (kindMap == null) {
            return;
        }
        for (int i = 0; i < slots.length; i++) {
            Role item = slots[i];
            if (item == null)
                continue;
            // Only slot roles with ids from 100 to 999 are remapped.
            if (item.roleId >= 1000)
                continue;
            if (item.roleId < 100)
                continue;
            for (byte k = 0; k < kindMap.length; k++) {
                // kind becomes the index of its first occurrence in kindMap, so with the map {7,
                // 3, 9}, kind 3 becomes 1. A kind not found in the map is left unchanged.
                if (kindMap[k] == item.kind) {
                    item.kind = k;
                    break;
                }
            }
        }
    }

    public static Role readRole(DataInputStream in,
                                boolean compactRecord, int ownId) throws Exception {
        int roleId = in.readInt();
        Role target;
        // The player's own record always goes into player and never into roles or slots.
        if (roleId == ownId) {
            if (player == null)
                player = new Role();
            target = player;
        } else {
            target = findRoleById(roleId);
            if (target == null)
                target = new Role();
        }
        // Links are cleared because linkTree rebuilds them from parentId.
        target.children = null;
        target.parent = null;
        target.roleId = roleId;
        target.kind = in.readByte();
        // The field order must match the stream exactly. A compact record adds tileX and
        // tileY; ids under 100 stop after the name; a non-compact record stops after
        // weaponKind.
        if (compactRecord) {
            target.tileX = in.readByte();
            target.tileY = in.readByte();
            // Offsets are the tiles times 16, so tileX 5 gives offsetX 80.
            target.offsetX = (target.tileX << 4);
            target.offsetY = (target.tileY << 4);
        }
        target.name = in.readUTF().trim();
        if (target.roleId < 100)
            return target;
        target.slot = in.readByte();
        target.job = in.readShort();
        target.attrs = in.readShort();
        target.hp = in.readShort();
        target.maxHp = in.readShort();
        target.mp = in.readShort();
        target.maxMp = in.readShort();
        target.weaponKind = in.readByte();
        if (!compactRecord)
            return target;
        target.level = in.readByte();
        target.tier = in.readByte();
        // Any tier outside 0 to 3 is treated as 0.
        if ((target.tier < 0) || (target.tier > 3))
            target.tier = 0;
        target.parentId = in.readInt();
        target.army = in.readByte();
        target.description = in.readUTF().trim();
        // Only the own record carries a trailing playerId.
        if (roleId == ownId)
            playerId = in.readInt();
        return target;
    }

    /**
     * Same layout as a compact readRole, but it always builds a fresh Role and registers nothing.
     */
    public static Role readRoleRecord(DataInputStream in) throws Exception {
        Role target = new Role();
        int roleId = in.readInt();
        boolean compactRecord = true;
        target.roleId = roleId;
        target.kind = in.readByte();
        if (compactRecord) {
            target.tileX = in.readByte();
            target.tileY = in.readByte();
            target.offsetX = (target.tileX << 4);
            target.offsetY = (target.tileY << 4);
        }
        target.name = in.readUTF().trim();
        if (target.roleId < 100)
            return target;
        target.slot = in.readByte();
        target.job = in.readShort();
        target.attrs = in.readShort();
        target.hp = in.readShort();
        target.maxHp = in.readShort();
        target.mp = in.readShort();
        target.maxMp = in.readShort();
        target.weaponKind = in.readByte();
        if (!compactRecord)
            return target;
        target.level = in.readByte();
        target.tier = in.readByte();
        if ((target.tier < 0) || (target.tier > 3))
            target.tier = 0;
        target.parentId = in.readInt();
        target.army = in.readByte();
        target.description = in.readUTF().trim();
        // The own id is compared with playerId rather than a parameter.
        if (roleId == playerId)
            playerId = in.readInt();
        return target;
    }

    public static void loadGameState(DataInputStream in) throws Exception {
        // unsigned 16-bit values
        exp = in.readShort();
        if (exp < 0)
            exp += 65536;
        extraExp = in.readShort();
        if (extraExp < 0)
            extraExp += 65536;
        playerId = in.readInt();
        strength = in.readShort();
        agility = in.readShort();
        intellect = in.readShort();
        statPoints = in.readShort();
        reputation = in.readShort();
        money = in.readInt();
        armorKind = in.readByte();

        // There are always exactly five skill slots, and a value of -1 marks an empty one.
        skillSlots = new byte[SKILL_SLOT_COUNT];
        for (byte i = 0; i < SKILL_SLOT_COUNT; i++) {
            skillSlots[i] = in.readByte();
        }
        byte itemCount = in.readByte();

        // This resets the registry and six per-category counters, so categoryForId must return 0
        // to 5. An item whose kind repeats replaces the earlier entry but still adds to the
        // counter.
        ItemRecord.registry.clear();
        ItemRecord.categoryCounts = new byte[6];
        for (int i = 0; i < itemCount; i++) {
            ItemRecord item = ItemRecord.readItem(in);

            ItemRecord.registry.put(new Integer(item.kind), item);
            ItemRecord.categoryCounts[ItemRecord.categoryForId(item.typeId)]++;
        }

        loaded = true;
    }

    public boolean meetsRequirement(ItemRecord item) {
        if (item == null)
            return false;
        // A requiredAttr of -1 means the item has no requirement. Otherwise, the role's attribute
        // at item.requiredAttr must be at least requiredValue.
        if (item.requiredAttr == -1)
            return true;
        int value = getAttr(item.requiredAttr);
        if (value >= item.requiredValue)
            return true;
        return false;
    }

    public boolean hasSkill(int itemType, int itemKind) {
        // Uses the static skillSlots, so loadGameState must run first or the skill book case indexes an empty
        // array.
        switch (ItemRecord.categoryForId(itemType)) {
            case ItemRecord.CATEGORY_SKILL_BOOK:
                for (int i = 0; i < SKILL_SLOT_COUNT; i++)
                    if (skillSlots[i] == itemKind)
                        return true;
                break;
            case ItemRecord.CATEGORY_WEAPON:
                if (itemKind == weaponKind)
                    return true;
                break;
            case ItemRecord.CATEGORY_ARMOR:
                if (itemKind == armorKind)
                    return true;
                break;
        }
        return false;
    }

    public ItemRecord swapSkill(ItemRecord item) {
        ItemRecord prev = null;

        // player must be set. Only the player's own role can change slots.
        if (roleId != player.roleId)
            return null;
        if (item == null) {
            return null;
        }
        int itemType = item.typeId;
        switch (ItemRecord.categoryForId(itemType)) {
            case ItemRecord.CATEGORY_SKILL_BOOK:
                short emptyIndex = -1;
                for (byte i = 0; i < SKILL_SLOT_COUNT; i++) {
                    // Picking an item that is already placed takes it off and returns it.
                    if (item.kind == skillSlots[i]) {
                        skillSlots[i] = -1;
                        return item;
                    }
                    prev = (ItemRecord) ItemRecord.registry.get(new Integer(skillSlots[i]));

                    // A slot holding an item of the same typeId gets the new item, and the
                    // displaced item is returned.
                    if ((prev != null) && (prev.typeId == itemType)) {
                        skillSlots[i] = item.kind;
                        return prev;
                    }
                    if ((emptyIndex == -1) && (skillSlots[i] == -1))
                        emptyIndex = i;
                }
                if (emptyIndex != -1) {
                    skillSlots[emptyIndex] = item.kind;
                    return item;
                }
                // All five slots are full with other types, so null is returned.
                GameConfig.message = "skillmax";
                break;
            case ItemRecord.CATEGORY_WEAPON:
                // Choosing the item already in this slot clears the slot.
                if (item.kind == weaponKind) {
                    weaponKind = -1;
                    return item;
                }
                prev = (ItemRecord) ItemRecord.registry.get(new Integer(weaponKind));

                weaponKind = item.kind;
                return prev != null ? prev : item;
            case ItemRecord.CATEGORY_ARMOR:
                // Choosing the current armor clears it.
                if (item.kind == armorKind) {
                    armorKind = -1;
                    return item;
                }
                prev = (ItemRecord) ItemRecord.registry.get(new Integer(armorKind));

                armorKind = item.kind;
                return prev != null ? prev : item;
        }
        return null;
    }

    /**
     * Codes 9 and 11 both read tileX, and 10 and 12 both read tileY.
     * Codes 4, 5, 16, 17, 22, 24 and unknown codes give 0.
     */
    public int getAttr(byte code) {
        int result = 0;
        switch (code) {
            case ATTR_HP:
                result = this.hp;
                break;
            case ATTR_MP:
                result = this.mp;
                break;
            case ATTR_MAX_HP:
                result = this.maxHp;
                break;
            case ATTR_MAX_MP:
                result = this.maxMp;
                break;
            case ATTR_LEVEL:
                result = this.level;
                break;
            case ATTR_EXP:
                result = exp;
                break;
            case ATTR_MONEY:
                result = money;
                break;
            case ATTR_FIELD_X:
                result = this.tileX;
                break;
            case ATTR_FIELD_Y:
                result = this.tileY;
                break;
            case ATTR_FIELD_X2:
                result = this.tileX;
                break;
            case ATTR_FIELD_Y2:
                result = this.tileY;
                break;
            case ATTR_ARMY:
                result = this.army;
                break;
            case ATTR_REPUTATION:
                result = reputation;
                break;
            case ATTR_STATUS:
                result = this.attrs;
                break;
            case ATTR_STRENGTH:
                result = strength;
                break;
            case ATTR_AGILITY:
                result = agility;
                break;
            case ATTR_INTELLECT:
                result = intellect;
                break;
            case ATTR_STAT_POINTS:
                result = statPoints;
                break;
            case ATTR_JOB:
                result = this.job;
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Returns false only for codes it does not handle, such as 9 to 12, 16, 17 and 22. Codes 4, 5,
     * 23 and 24 are accepted without changing anything.
     */
    public boolean addAttr(byte code, int value) {
        boolean ok = true;
        switch (code) {
            case ATTR_HP:
                // The sum is narrowed to a short before clamping, then kept between 0 and maxHp.
                // For example, hp 90 plus 30 with maxHp 100 gives 100.
                this.hp = (short) (this.hp + value);
                if (this.hp >= this.maxHp)
                    this.hp = this.maxHp;
                if (this.hp < 0)
                    this.hp = 0;
                break;
            case ATTR_MP:
                this.mp = (short) (this.mp + value);
                if (this.mp >= this.maxMp)
                    this.mp = this.maxMp;
                if (this.mp < 0)
                    this.mp = 0;
                break;
            case ATTR_MAX_HP:
                this.maxHp = (short) (this.maxHp + value);
                // The maximum never drops below 1.
                if (this.maxHp < 1)
                    this.maxHp = 1;
                break;
            case ATTR_MAX_MP:
                this.maxMp = (short) (this.maxMp + value);
                if (this.maxMp < 1)
                    this.maxMp = 1;
                break;
            case ATTR_ATTACK:
            case ATTR_DEFENSE:
            case ATTR_JOB:
            case ATTR_GANG:
                break;
            case ATTR_LEVEL:
                // Byte and short fields wrap on overflow; they are not clamped.
                this.level = (byte) (this.level + value);
                break;
            case ATTR_EXP:
                exp += value;
                break;
            case ATTR_MONEY:
                money += value;
                break;
            case ATTR_ARMY:
                this.army = (byte) (this.army + value);
                break;
            case ATTR_REPUTATION:
                reputation = (short) (reputation + value);
                break;
            case ATTR_STATUS:
                // Code 15 flips bits with XOR, so applying the same value twice restores attrs.
                this.attrs ^= value;
                break;
            case ATTR_STRENGTH:
                strength = (short) (strength + value);
                break;
            case ATTR_AGILITY:
                agility = (short) (agility + value);
                break;
            case ATTR_INTELLECT:
                intellect = (short) (intellect + value);
                break;
            case ATTR_STAT_POINTS:
                statPoints = (short) (statPoints + value);
                break;
            default:
                ok = false;
        }
        return ok;
    }
}
