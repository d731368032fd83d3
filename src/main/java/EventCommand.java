/*
 * Runs a scripted event system in which each EventCommand's type code selects the fields read from
 * its byte record, the handler that execute calls and the fields written back. step walks the
 * script array eventList through eventIndex. process and runGroups move eventQueue into
 * runningQueue, where every command runs on each call, or into per-key queues in pendingWaits,
 * where runAll runs only each head. Handlers return a status: 0 keeps running, bit 1 means
 * finished, and higher bits ask for re-queueing, a jump or the end. Party links, follow steps,
 * dialog menus and item checks share the static state.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One command of the event system. The instance fields act as a union whose meaning depends on
 * eventType, while tick, duration and the delta fields carry per-command progress between calls to
 * execute.
 */
public class EventCommand {

    /**
     * Maps an Integer key to a Vector of commands run in order. The key is usually a role id, and
     * for grouped moves it is the command's argA. runAll executes only the head of each queue.
     * Invite and kick commands sit in two queues at once, so both roles must reach them before
     * they run.
     */
    public static Hashtable pendingWaits = new Hashtable();

    /**
     * process runs commands from the front one at a time. step appends any command whose status
     * has bit 4, runGroups dispatches from its front, and serializeAll drains it into
     * completedQueue.
     */
    public static Vector eventQueue = new Vector();

    /**
     * Holds commands kept for saving: serializeAll appends the contents of eventQueue here and
     * writes all of them, and only clearAll empties it.
     */
    public static Vector completedQueue = new Vector();

    /**
     * runAll executes the head once per call and removes it when it reports 1. addMessage inserts
     * at the front and addBubble appends, so a new message runs before pending bubble steps.
     */
    public static Vector messageQueue = new Vector();

    /**
     * Every command here is executed on each removeFinished call, so its members advance in
     * parallel; those returning 1 are removed after the pass.
     */
    public static Vector runningQueue = new Vector();

    public static Hashtable stateTable = new Hashtable();

    /**
     * Dialog strings keyed by Integer and filled by readDialogs; showDialog and showChoiceText
     * look up paramB here.
     */
    public static Hashtable dialogTexts = new Hashtable();

    /**
     * The running script; step executes eventList[eventIndex].
     */
    public static EventCommand[] eventList = null;

    /**
     * Index of the next script command. -1, or any value outside eventList, means no command is
     * due, and jumpIf writes 9999 to push it out of range.
     */
    public static int eventIndex = -1;

    public static int lastIndex = -1;

    /**
     * Number of inventory slots in use as tracked by canApply; tryCondition restores it when a
     * check fails.
     */
    public static byte itemCount = -1;

    /**
     * Gold tracked by canApply, which refuses any change that would take it below zero.
     */
    public static int goldCount = 0;

    /**
     * 6-byte records built by encode; showChoiceText appends one for each answered choice.
     */
    public static Vector logEntries = new Vector();

    /**
     * Sixteen script variables. setVariable, jumpIf and showChoiceText index them and skip indexes
     * outside 0 to 15.
     */
    public static int[] variables = new int[16];

    /**
     * Collects commands for handling after they run: type 4 from step, types 15 and 28 from
     * execute, and type 16 after a passing tryCondition.
     */
    public static Vector pendingJumps = new Vector();

    /**
     * Roles carried by a type 4 command. resolveModels uses nodes[0] as the target, and
     * applyTarget with flag 2 reads nodes[0] to nodes[3], so the array needs at least four slots.
     */
    public Role[] nodes = null;

    /**
     * toBytes pads every command to this many bytes, and compact walks its input in steps of this
     * size.
     */
    public static final byte RECORD_LENGTH = 12;

    public static final int ROW_LIMIT = 6;

    /**
     * Failure code of the last party operation: 1 missing role or not a member, 2 leader not
     * leading its own party, 3 leader without a member list, 4 party full, 5 member already in a
     * party, 6 joining oneself. joinParty sets its codes only when the player takes part.
     */
    public static int lastResult = 0;

    public static final int TYPE_NONE = 1;

    public static final int TYPE_IF = 2;

    public static final int TYPE_DO = 3;

    public static final int TYPE_INT = 4;

    public static final int TYPE_CALL = 5;

    public static final int TYPE_SEQ = 6;

    /**
     * The switches in this class compare eventType against numeric literals, not these names, so
     * changing a value here does not change dispatch.
     */
    public static final byte TYPE_MOVE_X = 2;

    public static final byte TYPE_MOVE_Y = 3;

    public static final byte TYPE_WAIT = 4;

    public static final byte TYPE_SPAWN = 5;

    public static final byte TYPE_JUMP = 6;

    public static final byte TYPE_TAG = 7;

    public static final byte TYPE_BLINK = 8;

    public static final byte TYPE_CHOICE = 10;

    public static final byte TYPE_FACE = 11;

    public static final byte TYPE_SLIDE = 12;

    public static final byte TYPE_FLAG = 13;

    public static final byte TYPE_SAY = 15;

    public static final byte TYPE_ITEM = 16;

    public static final byte TYPE_GIVE = 17;

    public static final byte TYPE_PARTY = 19;

    public static final byte TYPE_VAR = 21;

    public static final byte TYPE_COND = 22;

    public static final byte TYPE_ANIM = 25;

    public static final byte TYPE_WAIT_ALL = 26;

    public static final byte TYPE_EMOTE = 28;

    public static final byte TYPE_TINT = 30;

    public static final byte TYPE_INVITE = 32;

    public static final byte TYPE_KICK = 33;

    public static final byte TYPE_RANGE = 34;

    public static final byte TYPE_MOVE_TO = 40;

    public static final byte TYPE_MOVE_FROM = 41;

    public static final byte TYPE_MOVE_BY = 42;

    public static final byte TYPE_MODE = 43;

    public static final byte TYPE_STAND = 44;

    public static final byte TYPE_MENU = 45;

    public static final byte TYPE_SCALE = 46;

    /**
     * Directions used by moveStep and attack: up lowers offsetY, right raises offsetX, down raises
     * offsetY and left lowers offsetX.
     */
    public static final byte DIR_UP = 0;

    public static final byte DIR_RIGHT = 1;

    public static final byte DIR_DOWN = 2;

    public static final byte DIR_LEFT = 3;

    public static final byte FACE_NONE = 0;

    public static final byte FACE_LEFT = 1;

    public static final byte FACE_UP = 1;

    public static final byte FACE_RIGHT = 2;

    public static final byte FACE_DOWN = 4;

    public static final byte FLAG_HIDDEN = 8;

    public static final byte FLAG_BLOCK = 16;

    public static final byte SLIDE_NONE = 0;

    public static final byte SLIDE_IN = 1;

    public static final byte SLIDE_OUT = 2;

    public static final byte MODE_WALK = 1;

    public static final byte MODE_RUN = 2;

    public static final byte MODE_SIT = 3;

    public static final byte MODE_JUMP = 4;

    public static final byte MODE_ATTACK = 5;

    public static final byte MODE_HURT = 6;

    public static final byte MODE_DIE = 7;

    public static final byte ANIM_IDLE = 0;

    public static final byte ANIM_WALK = 1;

    public static final byte ANIM_RUN = 1;

    public static final byte ANIM_ATTACK = 2;

    public static final byte ANIM_HURT = 3;

    public static final byte ANIM_DIE = 4;

    public static final byte ANIM_SPECIAL = 5;

    public static final byte ANIM_LOOP = 6;

    /**
     * Type code that selects the field layout in the byte reader and serialize, and the handler in
     * execute.
     */
    public byte eventType;

    /**
     * Role the command acts on. Positive ids resolve through Role.findRoleById and negative ids by
     * scanning Role.roleList. The records for types 40 to 46 store the id in one signed byte,
     * which limits those ids to -128 to 127.
     */
    public int targetId = 0;

    /**
     * Second role for types 7, 32 and 33, and the second queue key for invite and kick in
     * enqueueWait.
     */
    public int targetId2 = 0;

    /**
     * Resolved role for targetId, cached by resolveModels. attack and addBubble set it directly
     * for the roles they create, so no lookup happens for those.
     */
    private Role target = null;

    private Role target2 = null;

    public String text = "";

    public final byte sizeX = 4;

    public final byte sizeY = 4;

    /**
     * Meaning depends on the type: direction for steps, tile X for placement, variable index for
     * type 21, value source for type 22 and action for type 25. For types 40 and up it is the
     * pendingWaits key that runGroups uses, where 0 means runningQueue.
     */
    public byte argA;

    /**
     * Tile Y for placement, comparison operator for type 22, variable index for type 13 and slot
     * for attack effects. For move types it holds option bits: 1 adds the role to Role.roleList on
     * the first tick and 2 removes it on the last.
     */
    public byte argB;

    /**
     * For types 22 and 16 this is the script index to jump to, read as an unsigned byte. For type
     * 4 it is the applyTarget mode: 0 places, 1 removes and 2 merges nodes.
     */
    public byte flag;

    /**
     * For move types paramA and paramB are the X and Y amounts; for dialog types paramA is the
     * speaker id and paramB the text key.
     */
    public short paramA;

    public short paramB;

    public short paramC;

    public short paramD;

    /**
     * Int operands, such as the compared value in type 22, the gold amount or item id per check in
     * type 16, and the from and to colours in type 46.
     */
    public int valueA;

    public int valueB;

    public static final int FLAG_ONCE = 1;

    /**
     * Counts calls to execute that reached a handler. execute raises it before dispatch, so
     * handlers see 1 on their first run, and once it reaches duration, execute returns 1 without
     * running the handler. Several handlers reset duration on tick 1.
     */
    public int tick = 0;

    public int duration = 1;

    /**
     * Per-tick change chosen on tick 1 by the move handlers and shared by every role one command
     * moves. Type 43 instead carries the initial offset here.
     */
    private int deltaX = 0;

    private int deltaY = 0;

    /**
     * Per-tick change of deltaX and deltaY for type 41, and the starting tile for type 43.
     */
    private int stepX = 0;

    private int stepY = 0;

    public static final int FLAG_STAND = 1;

    /**
     * Maps the id of a role that finished a step to the type 10 step its next party member should
     * take. runAll turns entries into queued steps, and placements, removals and party changes
     * delete entries.
     */
    static Hashtable followSteps = new Hashtable();

    static final int GROUP_LIMIT = 6;


    /**
     * Builds a command in code. value goes to targetId2 for types 7, 8, 32 and 33, and to argA as
     * a byte for types 2, 3, 5, 6, 10, 19 and 44. runAll uses this form to create type 10 follow
     * steps carrying the direction.
     */
    public EventCommand(byte type, int targetId, int value) {
        this.eventType = type;
        this.targetId = targetId;
        switch (this.eventType) {
            case 7:
            case 8:
            case 32:
            case 33:
                this.targetId2 = value;
                break;
            case 2:
            case 3:
            case 10:
            case 19:
            case 44:
                this.argA = (byte)value;
                break;
            case 5:
            case 6:
                this.argA = (byte)value;
                break;
        }
    }


    /**
     * Builds timed and text types. For type 15 only the low byte of p2 is kept and sign-extended
     * into paramA, so 200 becomes -56.
     */
    public EventCommand(byte type, int targetId, short p1, short p2, int value) {
        this.eventType = type;
        this.targetId = targetId;
        switch (this.eventType) {
            case 4:
            case 8:
            case 25:
                this.argA = (byte)p1;
                this.argB = (byte)p2;
                this.paramA = (short)value;
                break;
            case 11:
                this.argA = (byte)p1;
                this.argB = (byte)p2;
                this.valueA = value;
                break;
            case 15:
                this.argA = (byte)p1;
                this.paramA = (short)(byte)p2;
                this.valueA = value;
                break;
            case 30:
                this.paramA = p1;
                this.paramB = p2;
                this.paramC = (short)value;
                break;
            case 26:
                this.argA = (byte)p1;
                this.valueA = value;
                break;
        }
    }


    /**
     * Builds a move for types 40, 41, 42 and 45: the byte flag becomes duration, p1 and p2 the X
     * and Y amounts, and options the add and remove bits. argA stays 0, so runGroups sends such a
     * command to runningQueue. Other types keep only the type and id.
     */
    public EventCommand(byte type, int targetId, byte flag, short p1, short p2, byte options) {
        this.eventType = type;
        this.targetId = targetId;
        switch (type) {
            case 40:
            case 41:
            case 42:
            case 45:
                this.duration = flag;
                this.paramA = p1;
                this.paramB = p2;
                this.argB = options;
                break;
        }
    }


    /**
     * Decodes one record: a type byte, then a layout chosen by the type. A null or empty array
     * leaves every field at its default. A read past the end is swallowed by the empty catch, so
     * fields read before it keep their values and the rest stay at defaults; the streams are
     * closed either way.
     */
    public EventCommand(byte[] data) {
        if (data == null || data.length < 1)
            return;
        ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
        DataInputStream in = new DataInputStream(byteStream);
        try {
            this.eventType = in.readByte();
            switch (this.eventType) {
                case 3:
                case 19:
                    this.targetId = in.readInt();
                    this.argA = in.readByte();
                    this.argB = in.readByte();
                    this.flag = in.readByte();
                    break;
                case 5:
                case 6:
                    this.targetId = in.readInt();
                    this.argA = in.readByte();
                    this.argB = in.readByte();
                    this.flag = in.readByte();
                    break;
                case 22:
                    // Condition records carry no target; the player id is used so resolveModels
                    // finds a role and execute does not skip the command.
                    this.targetId = Role.playerId;
                    this.argA = in.readByte();
                    this.paramA = in.readShort();
                    this.argB = in.readByte();
                    this.valueA = in.readInt();
                    this.flag = in.readByte();
                    break;
                case 21:
                    this.targetId = Role.playerId;
                    this.argA = in.readByte();
                    this.valueA = in.readInt();
                    this.valueB = in.readInt();
                    break;
                case 2:
                    this.targetId = in.readInt();
                    this.argA = in.readByte();
                    this.argB = in.readByte();
                    this.flag = in.readByte();
                    break;
                case 16:
                    this.targetId = Role.playerId;
                    this.argA = in.readByte();
                    this.valueA = in.readInt();
                    this.argB = in.readByte();
                    this.valueB = in.readInt();
                    this.flag = in.readByte();
                    break;
                case 4:
                    this.targetId = in.readInt();
                    this.paramA = in.readShort();
                    // Lifts a value read as -256 to -1 by 256, for example -1 to 255, so it can
                    // equal MapView.currentMapId in step; serialize applies the same shift.
                    if (this.paramA < 0) {
                        this.paramA = (short)(this.paramA + 256);
                    }
                    this.argA = in.readByte();
                    this.argB = in.readByte();
                    this.flag = in.readByte();
                    break;
                case 12:
                    this.targetId = Role.playerId;
                    this.argA = in.readByte();
                    this.paramA = in.readShort();
                    this.paramB = in.readShort();
                    this.paramC = in.readShort();
                    this.paramD = in.readShort();
                    break;
                case 13:
                    this.targetId = in.readInt();
                    this.argA = in.readByte();
                    this.paramA = in.readShort();
                    this.paramB = in.readShort();
                    // One byte between paramB and argB is read and discarded.
                    in.readByte();
                    this.argB = in.readByte();
                    break;
                case 8:
                    this.targetId = in.readInt();
                    this.paramA = in.readShort();
                    if (this.paramA < 0) {
                        this.paramA = (short)(this.paramA + 256);
                    }
                    this.argA = in.readByte();
                    this.argB = in.readByte();
                    break;
                case 7:
                case 32:
                case 33:
                    this.targetId = in.readInt();
                    this.targetId2 = in.readInt();
                    this.argA = in.readByte();
                    break;
                case 40:
                case 41:
                case 42:
                case 45:
                    // Move records keep the id in one signed byte. argA here is the queue key
                    // runGroups uses, and the byte after it becomes duration.
                    this.targetId = in.readByte();
                    this.argA = in.readByte();
                    this.duration = in.readByte();
                    this.paramA = in.readShort();
                    this.paramB = in.readShort();
                    this.flag = in.readByte();
                    break;
                case 43:
                    this.targetId = in.readByte();
                    this.argA = in.readByte();
                    this.argB = in.readByte();
                    // Type 43 reuses deltaX, deltaY, stepX and stepY as the initial offset and
                    // tile for createControl, and duration 1 makes it run once.
                    this.deltaX = in.readByte();
                    this.deltaY = in.readByte();
                    this.stepX = in.readByte();
                    this.stepY = in.readByte();
                    this.valueA = in.readInt();
                    this.duration = 1;
                    break;
                case 44:
                    this.targetId = in.readByte();
                    this.argA = in.readByte();
                    break;
                case 46:
                    this.targetId = in.readByte();
                    this.argA = in.readByte();
                    this.duration = in.readByte();
                    this.valueA = in.readInt();
                    this.valueB = in.readInt();
                    break;
                case 28:
                    this.targetId = in.readInt();
                    this.argA = in.readByte();
                    this.valueA = in.readInt();
                    this.argB = in.readByte();
                    break;
                case 15:
                    this.targetId = in.readInt();
                    this.argA = in.readByte();
                    this.paramA = in.readShort();
                    this.valueA = in.readInt();
                    break;
                case 25:
                    this.argA = in.readByte();
                    this.argB = in.readByte();
                    this.targetId = in.readInt();
                    this.paramA = in.readShort();
                    break;
                case 11:
                    this.targetId = in.readInt();
                    this.argB = in.readByte();
                    this.valueA = in.readInt();
                    this.argA = in.readByte();
                    break;
                case 26:
                    this.targetId = in.readInt();
                    this.argA = in.readByte();
                    this.valueA = in.readInt();
                    break;
            }
        } catch (Exception ex) {
        }
        GameConfig.closeQuietly(in);
        GameConfig.closeQuietly(byteStream);
    }


    /**
     * Resolves targetId and targetId2 to roles, looking up only while the cached field is null, so
     * a preset target is kept. Type 43 is skipped because createControl makes its own role. A
     * failed lookup leaves the field null and sets GameConfig.debugMessage; a null target then
     * makes execute return 1 without running the handler.
     */
    public void resolveModels() {
        if (this.eventType == 43)
            return;
        if (this.targetId > 0 && this.target == null) {
            // A type 4 command carrying nodes takes nodes[0] without a lookup and returns before
            // resolving targetId2.
            if (this.eventType == 4 && this.nodes != null) {
                this.target = this.nodes[0];
                return;
            } else {
                this.target = Role.findRoleById(this.targetId);
                if (this.target == null)
                    GameConfig.debugMessage = "BUG resolveModel: " + this.targetId;
            }
        } else if (this.targetId < 0 && this.target == null) {
            // A negative id can match several roles: a match with children wins at once; otherwise
            // the last match in the list is kept.
            Enumeration roles = Role.roleList.elements();
            while (roles.hasMoreElements()) {
                Role role = (Role)roles.nextElement();
                if (role.children != null && role.roleId == this.targetId) {
                    this.target = role;
                    return;
                }
                if (role.roleId == this.targetId)
                    this.target = role;
            }
            if (this.target == null)
                GameConfig.debugMessage = "BUG resolveModel p: " + this.targetId;
        }
        if (this.targetId2 > 0 && this.target2 == null) {
            this.target2 = Role.findRoleById(this.targetId2);
            if (this.target2 == null)
                GameConfig.debugMessage = "BUG resolveModel: " + this.targetId2;
        }
    }


    /**
     * Carries out a type 4 command according to flag. It returns 1, or 2 when flag 1 removed the
     * role that is Role.player's parent.
     */
    private byte applyTarget() {
        switch (this.flag) {
            case 0:
                // A role whose parent is itself leads a party. Its members are put on the same
                // tile first, each offset set to tile times 16 (tile 3 gives 48), and their
                // pending follow steps are dropped so they do not walk off afterwards.
                if (this.target.parent == this.target && this.target.children != null) {
                    Enumeration members = this.target.children.elements();
                    while (members.hasMoreElements()) {
                        Role member = (Role)members.nextElement();
                        member.tileX = this.argA;
                        member.tileY = this.argB;
                        member.offsetX = member.tileX << 4;
                        member.offsetY = member.tileY << 4;
                        followSteps.remove(new Integer(member.roleId));
                    }
                }
                this.target.tileX = this.argA;
                this.target.tileY = this.argB;
                this.target.offsetX = this.target.tileX << 4;
                this.target.offsetY = this.target.tileY << 4;
                followSteps.remove(new Integer(this.target.roleId));
                break;
            case 1:
                if (this.target.parent == this.target && this.target.children != null) {
                    Enumeration members = this.target.children.elements();
                    while (members.hasMoreElements()) {
                        Role member = (Role)members.nextElement();
                        Role.removeRole(member);
                        followSteps.remove(new Integer(member.roleId));
                    }
                }
                // A party member leaves its party before removal, so its leader no longer lists
                // it.
                if (this.target.hasParent())
                    leaveParty(this.target);
                Role.removeRole(this.target);
                followSteps.remove(new Integer(this.target.roleId));
                if (this.target == Role.player.parent)
                    return 2;
                break;
            case 2:
                // Merges up to four prepared roles, places the role that findRoleById returns for
                // each node's id on the target tile, and relinks the role tree once after all of
                // them.
                for (int index = 0; index < 4; index++) {
                    if (this.nodes[index] != null) {
                        Role.mergeRole(this.nodes[index]);
                        Role placed = Role.findRoleById(this.nodes[index].roleId);
                        placed.tileX = this.argA;
                        placed.tileY = this.argB;
                        placed.offsetX = placed.tileX << 4;
                        placed.offsetY = placed.tileY << 4;
                    }
                }
                Role.linkTree(true);
                break;
        }
        return 1;
    }


    /**
     * Type 2 or 10 step moving one tile over four ticks. Each tick shifts the offset by 4, 16 in
     * all, which matches tile times 16. Only on tick 4 does the tile coordinate change, moved get
     * set and 1 get returned.
     */
    private byte moveStep() {
        if (this.tick == 1)
            this.duration = 4;
        this.target.facing = this.argA;
        switch (this.argA) {
            case DIR_UP:
                this.target.offsetY -= 4;
                break;
            case DIR_RIGHT:
                this.target.offsetX += 4;
                break;
            case DIR_DOWN:
                this.target.offsetY += 4;
                break;
            case DIR_LEFT:
                this.target.offsetX -= 4;
                break;
        }
        // 1 - frame masked with 1 turns 0 into 1, 1 into 0 and 2 into 1, so the walk alternates
        // two frames.
        this.target.frame = (byte)(1 & 1 - this.target.frame);
        if (this.tick < this.duration)
            return 0;
        switch (this.argA) {
            case DIR_UP:
                this.target.tileY--;
                break;
            case DIR_RIGHT:
                this.target.tileX++;
                break;
            case DIR_DOWN:
                this.target.tileY++;
                break;
            case DIR_LEFT:
                this.target.tileX--;
                break;
        }
        this.target.moved = true;
        return 1;
    }


    /**
     * Type 3 turns the role to argA and flips its frame once; duration is forced to 1, so it
     * finishes on the first tick.
     */
    private byte toggleStep() {
        if (this.tick == 1)
            this.duration = 1;
        this.target.facing = this.argA;
        this.target.frame = (byte)(1 & 1 - this.target.frame);
        if (this.tick < this.duration)
            return 0;
        return 1;
    }


    /**
     * Type 19 copies argA into the role's expression and finishes at once.
     */
    public byte setExpression() {
        this.target.expression = this.argA;
        return 1;
    }


    /**
     * Type 11. For the player or the player's parent it stores valueA in GameConfig.sizeY and
     * returns 5, bits 1 and 4, so step advances and also appends the command to eventQueue. For
     * another role not in a party it sets attrs bit 1, which execute leaves in place for this type
     * only.
     */
    public byte endTurn() {
        if (this.target == Role.player.parent || this.target == Role.player) {
            GameConfig.sizeY = this.valueA;
            return 5;
        }
        if (this.target.hasParent())
            return 1;
        this.target.attrs |= 1;
        return 1;
    }


    /**
     * Type 7 joins target to the party led by target2; invite does the reverse. A missing
     * target2 only sets lastResult to 1, and join failures are ignored here.
     */
    public byte join() {
        if (this.target2 == null) {
            lastResult = 1;
            return 1;
        }
        joinParty(this.target2, this.target);
        return 1;
    }


    /**
     * Type 33 removes target2 from target's party only when target's member list holds it;
     * otherwise lastResult becomes 1.
     */
    public byte kick() {
        if (this.target2 == null) {
            lastResult = 1;
            return 1;
        }
        if (this.target.children != null && this.target.children.contains(this.target2)) {
            leaveParty(this.target2);
            return 1;
        }
        lastResult = 1;
        return 1;
    }


    /**
     * Type 32 makes target the leader and target2 the joining member.
     */
    public byte invite() {
        if (this.target2 == null) {
            lastResult = 1;
            return 1;
        }
        joinParty(this.target, this.target2);
        return 1;
    }


    /**
     * Type 5 with argA 1 sets attrs bit 64 and turns the role down; other argA values change
     * nothing.
     */
    private byte setFlag() {
        if (this.target == null)
            return 1;
        switch (this.argA) {
            case 1:
                this.target.attrs |= 64;
                this.target.facing = DIR_DOWN;
                break;
        }
        return 1;
    }


    /**
     * Type 6 with argA 1 clears attrs bit 64 and, for any role but the player, empties the
     * description.
     */
    private byte clearFlag() {
        if (this.target == null) {
            lastResult = 1;
            return 1;
        }
        if (this.argA == 1) {
            this.target.attrs &= 0xFFFFFFBF;
            if (this.target != Role.player)
                this.target.description = "";
        }
        return 1;
    }


    /**
     * Type 44 removes from Role.roleList every role whose id equals targetId. Matches are gathered
     * first, because removing from a Vector while enumerating it shifts later elements and skips
     * some.
     */
    public byte removeListed() {
        Vector matches = new Vector();
        Enumeration roles = Role.roleList.elements();
        while (roles.hasMoreElements()) {
            Role role = (Role)roles.nextElement();
            if (role.roleId == this.targetId)
                matches.addElement(role);
        }
        Enumeration found = matches.elements();
        while (found.hasMoreElements()) {
            Role role = (Role)found.nextElement();
            Role.roleList.removeElement(role);
        }
        return 1;
    }


    /**
     * Type 43 builds a new role from the decoded fields, with offsets of deltaX and deltaY times
     * 64 and tile stepX, stepY. The owner lookup by the same id runs before the new role is added
     * to Role.roleList, and any role it returns gains the new role as a child.
     */
    public byte createControl() {
        this.target = new Role();
        this.target.roleId = this.targetId;
        this.target.kind = this.argB;
        this.target.offsetX = this.deltaX << 6;
        this.target.offsetY = this.deltaY << 6;
        this.target.tileX = (byte)this.stepX;
        this.target.tileY = (byte)this.stepY;
        this.target.attrs = this.valueA;
        this.target.timer = 0;
        this.target.maxHp = 360;
        Role owner = Role.findListedById(this.targetId);
        if (owner != null) {
            if (owner.children == null)
                owner.children = new Vector();
            owner.children.addElement(this.target);
        }
        Role.roleList.addElement(this.target);
        return 1;
    }


    /**
     * Type 45 moves tiles by paramA and paramB spread over duration ticks with integer division:
     * paramA 10 over 4 ticks gives 2 a tick and 8 in all. execute reaches this only when duration
     * is at least 1. Option bit 1 lists the role on tick 1, and bit 2 unlists it on the last tick.
     */
    public byte moveTiles(Role role) {
        if (this.tick == 1) {
            this.deltaX = this.paramA / this.duration;
            this.deltaY = this.paramB / this.duration;
            if ((this.argB & 0x1) != 0)
                Role.roleList.addElement(role);
        }
        role.tileX += this.deltaX;
        role.tileY += this.deltaY;
        if (this.tick == this.duration) {
            if ((this.argB & 0x2) != 0)
                Role.roleList.removeElement(role);
            return 1;
        }
        return 0;
    }


    /**
     * Type 40 moves the offset by paramA and paramB times 64 over duration ticks: paramA 3 over 4
     * ticks gives 192 / 4 = 48 a tick and 192 in all. It returns 1 on the last tick and applies
     * option bit 2 then.
     */
    public byte moveBy(Role role) {
        if (this.tick == 1) {
            this.deltaX = (this.paramA << 6) / this.duration;
            this.deltaY = (this.paramB << 6) / this.duration;
            if ((this.argB & 0x1) != 0)
                Role.roleList.addElement(role);
        }
        role.offsetX += this.deltaX;
        role.offsetY += this.deltaY;
        if (this.tick == this.duration) {
            if ((this.argB & 0x2) != 0)
                Role.roleList.removeElement(role);
            return 1;
        }
        return 0;
    }


    // High byte of each param is the start speed, low byte the total distance
    public byte moveScaled(Role role) {
        // On tick 1 the start speed v goes to deltaX, and stepX gets an acceleration a chosen so
        // that n ticks cover distance d: n·v + a·n(n-1)/2 = d, so a = 2(d - n·v)·64 / n / (n-1).
        // execute adds stepX to deltaX after each tick. With v -14, d -120 and n 5, the speeds are
        // -896, -1216, -1536, -1856 and -2176, which sum to -120 times 64. duration must be at
        // least 2 because of the division by n - 1.
        if (this.tick == 1) {
            this.deltaX = (byte)(this.paramA >> 8);
            this.deltaY = (byte)(this.paramB >> 8);
            byte distanceX = (byte)(this.paramA & 0xFF);
            byte distanceY = (byte)(this.paramB & 0xFF);
            this.stepX = 2 * (distanceX - this.deltaX * this.duration) << 6;
            this.stepX = this.stepX / this.duration / (this.duration - 1);
            this.stepY = 2 * (distanceY - this.deltaY * this.duration) << 6;
            this.stepY = this.stepY / this.duration / (this.duration - 1);
            this.deltaX <<= 6;
            this.deltaY <<= 6;
            if ((this.argB & 0x1) != 0)
                Role.roleList.addElement(role);
        }
        role.offsetX += this.deltaX;
        role.offsetY += this.deltaY;
        if (this.tick == this.duration) {
            if ((this.argB & 0x2) != 0)
                Role.roleList.removeElement(role);
            return 1;
        }
        return 0;
    }


    /**
     * Type 42. Each tick takes back the previous random displacement before adding a new one from
     * GameConfig.randomOffset of paramA and paramB, times 64. The last tick takes it back again,
     * so the role ends where it began.
     */
    public byte shake(Role role) {
        if (this.tick == 1) {
            this.deltaX = 0;
            this.deltaY = 0;
            if ((this.argB & 0x1) != 0)
                Role.roleList.addElement(role);
        }
        role.offsetX -= this.deltaX;
        role.offsetY -= this.deltaY;
        this.deltaX = GameConfig.randomOffset(this.paramA) << 6;
        this.deltaY = GameConfig.randomOffset(this.paramB) << 6;
        role.offsetX += this.deltaX;
        role.offsetY += this.deltaY;
        if (this.tick == this.duration) {
            if ((this.argB & 0x2) != 0)
                Role.roleList.removeElement(role);
            role.offsetX -= this.deltaX;
            role.offsetY -= this.deltaY;
            return 1;
        }
        return 0;
    }


    /**
     * Type 46 splits valueA and valueB into 8-bit red, green and blue channels. Each tick it
     * stores in attrs a colour whose channels are the from value plus GameConfig.random of the
     * difference: a blue of 0x10 in valueA and 0x30 in valueB gives 0x10 plus
     * GameConfig.random(0x20). It finishes when tick reaches duration.
     */
    public byte tintColor(Role role) {
        int fromRed = this.valueA >> 16 & 0xFF;
        int fromGreen = this.valueA >> 8 & 0xFF;
        int fromBlue = this.valueA & 0xFF;
        int toRed = this.valueB >> 16 & 0xFF;
        int toGreen = this.valueB >> 8 & 0xFF;
        int toBlue = this.valueB & 0xFF;
        int red = fromRed + GameConfig.random(toRed - fromRed);
        int green = fromGreen + GameConfig.random(toGreen - fromGreen);
        int blue = fromBlue + GameConfig.random(toBlue - fromBlue);
        role.attrs = red << 16 | green << 8 | blue;
        if (this.tick == this.duration)
            return 1;
        return 0;
    }


    /**
     * Type 26 applies valueA to attribute argA, then spawns a floating label. The label shows the
     * attribute name with the signed amount, green for a gain and red for a loss, or a fixed text
     * in blue when valueA is 0. Two commands queued under the label's fresh id then run one after
     * another through runAll: a 14-tick type 41 glide, then a 4-tick type 40 hold whose option 2
     * unlists the label.
     */
    public byte changeAttr() {
        this.target.addAttr(this.argA, this.valueA);
        this.duration = 1;
        Role label = new Role();
        label.roleId = --Role.currentId;
        label.kind = -10;
        label.offsetX = this.target.offsetX << 6;
        label.offsetY = this.target.offsetY << 6;
        label.name = "\u5931\u8bef";
        label.attrs = 0x0000FF;
        if (this.valueA != 0) {
            label.name = Role.attrNames[this.argA];
            if (this.valueA > 0) {
                label.name = label.name + "+";
                label.attrs = 0x00FF00;
            } else {
                label.attrs = 0xFF0000;
            }
            label.name = label.name + this.valueA;
        }
        Role.roleList.addElement(label);
        EventCommand command = new EventCommand((byte)41, label.roleId, (byte)14, (short)0, (short)-1042, (byte)0);
        addPending(command, new Integer(label.roleId));
        command = new EventCommand((byte)40, label.roleId, (byte)4, (short)0, (short)0, (byte)2);
        addPending(command, new Integer(label.roleId));
        return 1;
    }


    /**
     * Type 25: argA picks the action, and every action except 3 first clears attrs bit 16, the bit
     * action 3 sets. The sub-steps set duration on tick 1, and the command returns 0 until tick
     * reaches it; action 5 finishes at once.
     */
    public byte applyAction() {
        if (this.argA != 3)
            this.target.attrs &= 0xFFFFFFEF;
        switch (this.argA) {
            case 1:
                attack();
                break;
            case 2:
                setStanding();
                break;
            case 3:
                this.target.attrs |= 16;
                break;
            case 6:
                runAway();
                break;
            case 5:
                // Action 5 moves between paired slots by flipping the lowest bit, so slot 4
                // becomes 5 and 5 becomes 4, and updates Role.slots on both sides.
                Role.slots[this.target.slot] = null;
                this.target.slot ^= 1;
                Role.slots[this.target.slot] = this.target;
                GameConfig.placeRole(this.target);
                return 1;
            case 7:
                // Action 7, on its first tick and for the player only, uses up one item of type
                // paramA and drops the record from ItemRecord.registry when its count reaches 0.
                if (this.targetId == Role.playerId && this.tick == 1) {
                    ItemRecord item = ItemRecord.findByTypeId(this.paramA);
                    if (item != null && item.count > 0)
                        item.count--;
                    if (item != null && item.count <= 0)
                        ItemRecord.registry.remove(new Integer(item.kind));
                }
                setStanding();
                break;
        }
        if (this.tick < this.duration)
            return 0;
        return 1;
    }


    /**
     * Action 6 animation lasting 16 ticks, with a message added on tick 1: paramA 1 takes the
     * first branch, and any other value the second.
     */
    private void runAway() {
        // The role hops up on tick 4 and back down on tick 5. From tick 6 it moves 8 a tick, left
        // when its slot is below 8 and right otherwise, and its slot is freed on tick 16.
        if (this.paramA == 1) {
            switch (this.tick) {
                case 1:
                    this.duration = 16;
                    addMessage(this.target.name + "\u9003\u8dd1\u4e86!");
                    break;
                case 4:
                    this.target.offsetY -= 8;
                    break;
                case 5:
                    this.target.offsetY += 8;
                    break;
                default:
                    int step = 8;
                    if (this.tick > 5)
                        this.target.offsetX += (this.target.slot < 8) ? -step : step;
                    this.target.frame = (byte)(this.tick & 0x1);
                    if (this.tick == this.duration)
                        Role.slots[this.target.slot] = null;
                    break;
            }
        } else {
            // The role only flickers, and GameConfig.placeRole puts it back on the last tick.
            switch (this.tick) {
                case 1:
                    this.duration = 16;
                    addMessage(this.target.name + "\u9003\u8dd1\u4e0d\u6210...");
                    break;
                default:
                    this.target.frame = (byte)(this.tick & 0x1);
                    if (this.tick == this.duration)
                        GameConfig.placeRole(this.target);
                    break;
            }
        }
    }


    /**
     * Six-tick pose: frame 2 on tick 1, then back to frame 0 on tick 6.
     */
    public void setStanding() {
        switch (this.tick) {
            case 1:
                this.duration = 6;
                this.target.frame = 2;
                break;
            case 6:
                this.target.frame = 0;
                break;
        }
    }


    /**
     * Eight-tick attack. The role lunges 8 a tick on ticks 1 and 2, toward negative X when facing
     * left, and steps back by the same amounts on ticks 6 and 7, so it ends where it began. frame
     * flips between 0 and 1 while its bit 2 is clear.
     */
    public void attack() {
        if ((this.target.frame & 0x2) == 0)
            this.target.frame = (byte)(1 - this.target.frame);
        switch (this.tick) {
            case 1:
                this.duration = 8;
                this.deltaX = (this.target.facing == DIR_LEFT) ? -8 : 8;
                this.deltaY = 0;
                this.target.offsetX += this.deltaX;
                break;
            case 2:
                this.target.offsetX += this.deltaX;
                break;
            case 3:
                // Tick 3 spawns a kind -11 role at slot argB's position, used only for slots 0 to
                // 15, scaled by 16 and then by 64. A type 45 command moves it 16 tiles on each
                // axis over 8 ticks, and options 3 list it on the first tick and unlist it on the
                // last. The target is preset, and the command goes straight into runningQueue.
                this.target.frame = 2;
                Role effect = new Role();
                effect.kind = -11;
                effect.roleId = --Role.currentId;
                effect.attrs = 0xFFFFFF;
                effect.slot = this.argB;
                if (this.argB >= 0 && this.argB < 16) {
                    effect.offsetX = GameConfig.slotX[this.argB] << 4;
                    effect.offsetY = GameConfig.slotY[this.argB] << 4;
                }
                effect.offsetX <<= 6;
                effect.offsetY <<= 6;
                effect.tileX = 0;
                effect.tileY = 0;
                EventCommand command = new EventCommand((byte)45, effect.roleId, (byte)8, (short)16, (short)16, (byte)3);
                command.target = effect;
                runningQueue.addElement(command);
                break;
            case 5:
                this.target.frame = 0;
                break;
            case 6:
            case 7:
                this.target.offsetX -= this.deltaX;
                break;
            case 8:
                this.target.frame = 0;
                break;
        }
    }


    /**
     * Type 21 stores valueA in variable argA, first adding GameConfig.random of |valueB| + 1 when
     * valueB is non-zero. The sum is written back into valueA itself, so a second run adds again.
     */
    public byte setVariable() {
        if (this.argA >= 0 && this.argA < variables.length) {
            if (this.valueB != 0)
                this.valueA += GameConfig.random(Math.abs(this.valueB) + 1);
            variables[this.argA] = this.valueA;
        }
        return 1;
    }


    /**
     * Speaker label for dialogs: type 1 gives the name of role speakerId, 2 a fixed text and 3 the
     * player's name. A missing role or player, or any other type, yields a placeholder string.
     */
    public static String describe(byte speakerType, int speakerId) {
        switch (speakerType) {
            case 2:
                return "\u7cfb\u7edf";
            case 3:
                if (Role.player == null)
                    return "null_myPlayer";
                return Role.player.name;
            case 1:
                Role speaker = Role.findRoleById(speakerId);
                if (speaker == null)
                    return "NPC_" + speakerId;
                return speaker.name;
        }
        return "???";
    }


    /**
     * Type 12. The first call opens a one-line ListMenu with the speaker and text and returns 0.
     * Later calls return 0 while nothing is selected, and once ListMenu.lastSelected is 0 or more,
     * the menu is closed and 1 returned. execute sets duration to 99999 whenever this returns 0,
     * so the tick limit does not end the wait.
     */
    public byte showDialog() {
        String dialog = (String)dialogTexts.get(new Integer(this.paramB));
        if (dialog == null) {
            // A missing text is replaced by the debug message, so the dialog still opens and can
            // be closed.
            GameConfig.debugMessage = "Dialog text=null " + this.paramB;
            dialog = GameConfig.debugMessage;
        }
        if (ListMenu.lastSelected >= 0) {
            ListMenu.instance = null;
            ListMenu.lastSelected = -1;
            return 1;
        }
        if (ListMenu.instance == null) {
            ListMenu.lastSelected = -1;
            String[] title = new String[1];
            title[0] = describe(this.argA, this.paramA) + ": " + dialog;
            ListMenu.instance = new ListMenu(-1, -1, -1, -1, null, null, -1, -1, -1, -1, title);
            return 0;
        }
        return 0;
    }


    /**
     * Type 13: the text's first line is the prompt, and each later line is an option. After a
     * choice, the 1-based answer goes to variables[argB], so the second option stores 2, and a
     * record of eventIndex, 13 and the answer is logged. An empty or missing text ends the command
     * at once.
     */
    public byte showChoiceText() {
        String dialog = (String)dialogTexts.get(new Integer(this.paramB));
        if (dialog == null || dialog.length() < 1) {
            GameConfig.debugMessage = "MultipleChoice text=null " + this.paramB;
            return 1;
        }
        if (ListMenu.lastSelected >= 0) {
            if (this.argB < 0 || this.argB >= variables.length) {
                GameConfig.debugMessage = "BUG MC byteValue1 out of bound: " + this.argB;
            } else {
                variables[this.argB] = ListMenu.lastSelected + 1;
                logEntries.addElement(encode((byte)eventIndex, (byte)13, ListMenu.lastSelected + 1));
            }
            ListMenu.instance = null;
            ListMenu.lastSelected = -1;
            return 1;
        }
        if (ListMenu.instance == null) {
            String[] lines = GameConfig.splitLines(dialog, '\n', -1);
            String[] title = new String[1];
            title[0] = describe(this.argA, this.paramA) + ": " + lines[0];
            String[] options = new String[lines.length - 1];
            for (int index = 1; index < lines.length; index++)
                options[index - 1] = lines[index];
            ListMenu.instance = new ListMenu(-1, -1, -1, -1, options, null, -1, -1, -1, -1, title);
            ListMenu.lastSelected = -1;
            return 0;
        }
        return 0;
    }


    /**
     * Operators: 0 and 6 equal, 1 and 7 not equal, 2 greater or equal, 3 less or equal, 4 greater,
     * 5 less; any other code gives false.
     */
    public static boolean compare(int left, int operator, int right) {
        switch (operator) {
            case 0:
            case 6:
                return (left == right);
            case 1:
            case 7:
                return (left != right);
            case 2:
                return (left >= right);
            case 3:
                return (left <= right);
            case 4:
                return (left > right);
            case 5:
                return (left < right);
        }
        return false;
    }


    /**
     * Type 22 reads a value from the source in argA and compares it with valueA using operator
     * argB. If the test holds, it sets eventIndex to flag and returns 8. Status 8 lacks bit 1, so
     * step does not advance past the new index. A false test returns 1, and the script moves on.
     */
    public byte jumpIf() {
        int value = 0;
        switch (this.argA) {
            case 3:
                // Source 3 masks Role.globalFlags with valueA, source 2 sums the item counts of
                // type paramA, source 1 reads player attribute paramA, masked with valueA for the
                // status attribute, and source 0 reads a variable, where an out-of-range index
                // gives 0.
                value = Role.globalFlags & this.valueA;
                break;
            case 2:
                value = ItemRecord.sumCountByTypeId(this.paramA);
                break;
            case 1:
                value = Role.player.getAttr((byte)this.paramA);
                if (this.paramA == Role.ATTR_STATUS)
                    value &= this.valueA;
                break;
            case 0:
                if (this.paramA >= 0 && this.paramA < variables.length) {
                    value = variables[this.paramA];
                }
                break;
            case 4:
                // Source 4 jumps without a test; flag -1 sets 9999, beyond any script, so the next
                // step reports the end.
                if (this.flag == -1) {
                    eventIndex = 9999;
                    GameConfig.debugMessage = "EventJump to special -1 index: " + this.flag;
                } else {
                    // flag is read unsigned: -56 becomes 256 - 56 = 200, so indexes up to 255 fit
                    // in one byte.
                    eventIndex = (this.flag < 0) ? (256 + this.flag) : this.flag;
                }
                return 8;
            default:
                // An unknown source leaves value 0, and the comparison still runs.
                GameConfig.debugMessage = "EventJump unknown type: " + this.argA;
                break;
        }
        if (!compare(value, this.argB, this.valueA))
            return 1;
        eventIndex = (this.flag < 0) ? (256 + this.flag) : this.flag;
        return 8;
    }


    /**
     * Type 16: both checks must pass. canApply updates itemCount and goldCount as it goes, so the
     * saved values are restored when either check fails, including after the first one passed. On
     * success it jumps to flag as jumpIf does and records itself in pendingJumps.
     */
    public byte tryCondition() {
        byte savedItemCount = itemCount;
        int savedGold = goldCount;
        if (canApply(this.valueA, this.argA) && canApply(this.valueB, this.argB)) {
            eventIndex = (this.flag < 0) ? (256 + this.flag) : this.flag;
            pendingJumps.addElement(this);
            return 8;
        }
        itemCount = savedItemCount;
        goldCount = savedGold;
        return 1;
    }


    // With count 0 the value is a gold amount, otherwise an item id
    private boolean canApply(int value, int count) {
        // A gold change fails when the balance would drop below zero, for example 50 with -60;
        // otherwise it is applied.
        if (count == 0) {
            if (goldCount + value < 0)
                return false;
            goldCount += value;
            return true;
        }
        int owned = ItemRecord.sumCountByTypeId(value);
        byte category = ItemRecord.categoryForId(value);
        // Consumables and quest items stack. A stack takes one of 20 slots whatever its size, up to
        // 99 per item; other items take one slot per unit. Example: with 98 of a stacking item,
        // adding 2 fails.
        int stackable = (category == ItemRecord.CATEGORY_QUEST
                || category == ItemRecord.CATEGORY_CONSUMABLE) ? 1 : 0;
        // A negative count removes items and fails when fewer are owned. Non-stacking items free
        // one slot per unit, while a stack frees its slot only when emptied, for example owning 3
        // and removing 3.
        if (count < 0) {
            if (owned + count < 0)
                return false;
            if (owned > 0 && owned + count >= 0)
                if (stackable == 0) {
                    itemCount += count;
                } else if (owned + count == 0) {
                    itemCount--;
                }
            return true;
        }
        // Adding non-stacking items needs a free slot for each unit.
        if (stackable == 0) {
            if (itemCount + count > ItemRecord.SLOT_LIMIT)
                return false;
            itemCount += count;
            return true;
        }
        if (owned == 0 && itemCount + 1 > ItemRecord.SLOT_LIMIT)
            return false;
        if (owned + count > ItemRecord.STACK_LIMIT)
            return false;
        if (owned == 0)
            itemCount++;
        return true;
    }


    /**
     * Runs one tick of the command and returns its status. Pending text is shown first, even when
     * the command has already finished. A finished command returns 1, and so does an unresolved
     * target for any type except 43.
     */
    public byte execute() {
        byte result = 0;
        if (this.text.length() > 0) {
            addMessage(this.text);
            this.text = "";
        }
        if (this.tick >= this.duration)
            return 1;
        resolveModels();
        if (this.target == null && this.eventType != 43)
            return 1;
        // Raised before dispatch, so handlers see tick 1 on their first run.
        this.tick++;
        switch (this.eventType) {
            case 2:
            case 10:
                result = moveStep();
                break;
            case 3:
                result = toggleStep();
                break;
            case 7:
                result = join();
                break;
            case 11:
                result = endTurn();
                break;
            case 5:
                result = setFlag();
                break;
            case 6:
                result = clearFlag();
                break;
            case 19:
                result = setExpression();
                break;
            case 21:
                result = setVariable();
                break;
            case 22:
                result = jumpIf();
                break;
            case 16:
                result = tryCondition();
                break;
            case 25:
                result = applyAction();
                break;
            case 26:
                result = changeAttr();
                break;
            case 40:
                result = moveBy(this.target);
                // Party members move under the same command and deltas as the leader. result ends
                // as the last member's status, which equals the leader's because all share tick
                // and duration.
                if (this.target.children != null) {
                    Enumeration members = this.target.children.elements();
                    while (members.hasMoreElements()) {
                        Role member = (Role)members.nextElement();
                        result = moveBy(member);
                    }
                }
                break;
            case 41:
                result = moveScaled(this.target);
                if (this.target.children != null) {
                    Enumeration members = this.target.children.elements();
                    while (members.hasMoreElements()) {
                        Role member = (Role)members.nextElement();
                        result = moveScaled(member);
                    }
                }
                // The acceleration is added once per tick after every member has moved, so they
                // all follow the same speed curve.
                this.deltaX += this.stepX;
                this.deltaY += this.stepY;
                break;
            case 42:
                result = shake(this.target);
                break;
            case 32:
                result = invite();
                break;
            case 33:
                result = kick();
                break;
            case 12:
                result = showDialog();
                // With duration at 99999, the tick check at the top of execute does not end the
                // wait before a selection.
                if (result == 0)
                    this.duration = 99999;
                break;
            case 13:
                result = showChoiceText();
                if (result == 0)
                    this.duration = 99999;
                break;
            case 43:
                result = createControl();
                break;
            case 45:
                result = moveTiles(this.target);
                if (this.target.children != null) {
                    Enumeration members = this.target.children.elements();
                    while (members.hasMoreElements()) {
                        Role member = (Role)members.nextElement();
                        result = moveTiles(member);
                    }
                }
                break;
            case 46:
                result = tintColor(this.target);
                if (this.target.children != null) {
                    Enumeration members = this.target.children.elements();
                    while (members.hasMoreElements()) {
                        Role member = (Role)members.nextElement();
                        result = tintColor(member);
                    }
                }
                break;
            case 28:
                // Types 28 and 15 do nothing here beyond being collected in pendingJumps and
                // finishing.
                pendingJumps.addElement(this);
                result = 1;
                break;
            case 15:
                pendingJumps.addElement(this);
                result = 1;
                break;
            case 4:
                result = applyTarget();
                break;
            case 44:
                result = removeListed();
                break;
        }
        // Clears attrs bit 1 after each tick; type 11 is left out, so the bit endTurn sets
        // survives.
        if (this.target != null && this.eventType != 11)
            this.target.attrs &= 0xFFFFFFFE;
        return result;
    }


    /**
     * Advances the head of messageQueue, turns recorded follow steps into queued steps, then runs
     * the head of each pendingWaits queue, ORing the statuses it gets. Empty queues are pruned at
     * the end when anything changed.
     */
    public static int runAll() {
        int changed = 0;
        int counter = 0;
        int result = 0;
        // Only the head message runs, so messages and bubble steps play one after another.
        if (messageQueue.size() >= 1) {
            EventCommand message = (EventCommand)messageQueue.firstElement();
            if (message.execute() == 1)
                messageQueue.removeElementAt(0);
        }
        // followSteps maps each role that finished a step to the matching step for its follower.
        // That step goes to the front of the follower's queue only while the head of the mover's
        // group queue is still a step (type 2 or 10), so the party walks as a chain.
        Enumeration followKeys = followSteps.keys();
        while (followKeys.hasMoreElements()) {
            Integer key = (Integer)followKeys.nextElement();
            EventCommand follow = (EventCommand)followSteps.get(key);
            // The mover's parentId is its leader's id, so the check looks at the leader's queue.
            int groupId = Role.findRoleById(key).parentId;
            Vector leaderQueue = (Vector)pendingWaits.get(new Integer(groupId));
            if (leaderQueue != null && !leaderQueue.isEmpty()) {
                EventCommand head = (EventCommand)leaderQueue.firstElement();
                if (head.eventType == 2 || head.eventType == 10) {
                    pushFront(follow);
                    followSteps.remove(key);
                }
            }
        }
        Enumeration keys = pendingWaits.keys();
        while (keys.hasMoreElements()) {
            Integer key = (Integer)keys.nextElement();
            Vector queue = (Vector)pendingWaits.get(key);
            if (queue == null || queue.isEmpty())
                continue;
            EventCommand command = (EventCommand)queue.elementAt(0);
            // A null entry is dropped and counts as a change.
            if (command == null) {
                queue.removeElementAt(0);
                changed = 1;
                continue;
            }
            // An ordinary command is removed once execute returns non-zero; a 0 keeps it at the
            // head for the next call.
            if (command.eventType != 32 && command.eventType != 33) {
                int status = command.execute();
                if (status == 0)
                    continue;
                result |= status;
                queue.removeElement(command);
                changed = 1;
            } else {
                // Invite and kick run only from the leader's queue, and only when they head both
                // queues, so each role first finishes its earlier commands. A command missing from
                // either queue is dropped with a debug message.
                if (key.intValue() != command.targetId)
                    continue;
                Vector leaderList = (Vector)pendingWaits.get(new Integer(command.targetId));
                Vector memberList = (Vector)pendingWaits.get(new Integer(command.targetId2));
                if (leaderList == null) {
                    GameConfig.debugMessage = "BUG1: INVITE/KICK leaderList=null : c=" + command;
                    queue.removeElement(command);
                    changed = 1;
                    continue;
                }
                if (memberList == null) {
                    GameConfig.debugMessage = "BUG2: INVITE/KICK memberList=null " + command;
                    queue.removeElement(command);
                    changed = 1;
                    continue;
                }
                if (!leaderList.contains(command)) {
                    GameConfig.debugMessage = "BUG3: INVITE/KICK leaderList not contains control " + command;
                    queue.removeElement(command);
                    changed = 1;
                    continue;
                }
                if (!memberList.contains(command)) {
                    GameConfig.debugMessage = "BUG4: INVITE/KICK memberList not contains control " + command;
                    queue.removeElement(command);
                    changed = 1;
                    continue;
                }
                if (memberList.firstElement() != command || leaderList.firstElement() != command)
                    continue;
                result |= command.execute();
                leaderList.removeElement(command);
                memberList.removeElement(command);
                changed = 1;
                // After a kick, the removed member's follow step is dropped.
                if (command.eventType == 33)
                    followSteps.remove(new Integer(command.targetId2));
            }
            // Any status above 1 returns at once. Later queues wait for the next call, and
            // removeEmptyQueues is skipped.
            if (result > 1)
                return result;
            // Reached only when the head finished. A finished step by a role with a next sibling
            // records a type 10 step in the same direction for that sibling, keyed by the mover's
            // id.
            switch (command.eventType) {
                case 2:
                case 10:
                    if (command.target == null)
                        continue;
                    Role follower = command.target.nextSibling();
                    if (follower != null) {
                        EventCommand follow = new EventCommand((byte)10, follower.roleId, command.argA);
                        followSteps.put(new Integer(command.targetId), follow);
                    }
                    break;
            }
        }
        if (changed != 0)
            removeEmptyQueues();
        return result;
    }


    /**
     * Runs the command at eventIndex and returns a status. It returns 16 when there is no script
     * or the index is out of range, -9 after skipping a null entry, and 2 when a type 4 ends the
     * script. Otherwise it returns the command's status, with bit 16 added when the index leaves
     * the array.
     */
    public static int step() {
        if (eventList == null) {
            GameConfig.debugMessage = "BUG: eventExe: eventList=null";
            return 16;
        }
        if (eventIndex < 0 || eventIndex >= eventList.length)
            return 16;
        EventCommand command = eventList[eventIndex];
        if (command == null) {
            GameConfig.debugMessage = "BUG: eventExe: null control: eventIndex=" + eventIndex;
            eventIndex++;
            return -9;
        }
        // Type 4 is not executed here. flag becomes 0 when paramA equals the current map id and 1
        // otherwise, the values applyTarget reads as place and remove. The command goes to
        // pendingJumps, and the script state is reset.
        if (command.eventType == 4) {
            command.flag = (command.paramA == MapView.currentMapId) ? (byte)0 : (byte)1;
            pendingJumps.addElement(command);
            eventIndex = -1;
            eventList = null;
            Role.eventRunning = false;
            return 2;
        }
        int status = command.execute();
        // Bit 4 also queues the command in eventQueue, and bit 1 advances; status 8 from a jump
        // keeps the index the handler set.
        if ((status & 0x4) == 4)
            eventQueue.addElement(command);
        if ((status & 0x1) == 1)
            eventIndex++;
        if (eventIndex < 0 || eventIndex >= eventList.length)
            status |= 0x10;
        return status;
    }


    /**
     * Empties the pending, follow, event, running and completed queues; messageQueue,
     * pendingJumps, variables and the script position are left as they are.
     */
    public static void clearAll() {
        pendingWaits.clear();
        followSteps.clear();
        eventQueue.removeAllElements();
        runningQueue.removeAllElements();
        completedQueue.removeAllElements();
    }


    public static void enqueue(EventCommand command) {
        eventQueue.addElement(command);
    }


    /**
     * One frame of queued work: the eventQueue head runs once, every running command runs, then
     * runAll. The sum returned counts eventQueue and runningQueue commands plus pendingWaits keys,
     * so 0 means everything is idle.
     */
    public static int process() {
        if (eventQueue.size() >= 1) {
            EventCommand command = (EventCommand)eventQueue.firstElement();
            if (command.execute() == 1)
                eventQueue.removeElement(command);
        }
        removeFinished();
        runAll();
        return eventQueue.size() + runningQueue.size() + pendingWaits.size();
    }


    /**
     * Finished commands are gathered and removed after the pass, because removing them inside the
     * enumeration would skip elements.
     */
    public static void removeFinished() {
        Vector finished = null;
        Enumeration running = runningQueue.elements();
        while (running.hasMoreElements()) {
            EventCommand command = (EventCommand)running.nextElement();
            if (command.execute() == 1) {
                if (finished == null)
                    finished = new Vector();
                finished.addElement(command);
            }
        }
        if (finished != null) {
            Enumeration done = finished.elements();
            while (done.hasMoreElements()) {
                EventCommand command = (EventCommand)done.nextElement();
                runningQueue.removeElement(command);
            }
        }
    }


    /**
     * Runs current work and returns 1 while any running command or pending queue remains. Only
     * when both are empty does it start the next batch from eventQueue, and it returns 0 when that
     * is empty too.
     */
    public static int runGroups() {
        removeFinished();
        runAll();
        if (runningQueue.size() + pendingWaits.size() > 0)
            return 1;
        if (eventQueue.size() <= 0)
            return 0;
        EventCommand command = (EventCommand)eventQueue.firstElement();
        do {
            if (command.eventType != 26) {
                // A command below 40 other than type 26 runs alone in runningQueue.
                if (command.eventType < 40) {
                    runningQueue.addElement(command);
                    eventQueue.removeElementAt(0);
                    return 1;
                }
                // A run of commands of type 40 or more is dispatched together. argA 0 sends a
                // command to runningQueue, and any other argA sends it to the pendingWaits queue
                // of that key, where same-key commands run in order. The run stops at the first
                // lower type or an empty queue.
                while (command.eventType >= 40) {
                    if (command.argA == 0) {
                        runningQueue.addElement(command);
                    } else {
                        addPending(command, new Integer(command.argA));
                    }
                    eventQueue.removeElement(command);
                    if (eventQueue.isEmpty())
                        return 1;
                    command = (EventCommand)eventQueue.firstElement();
                }
                return 1;
            }
            // A run of type 26 commands moves into runningQueue together, so they play at once;
            // the loop stops at the first other type and leaves it for a later call.
            runningQueue.addElement(command);
            eventQueue.removeElementAt(0);
            if (eventQueue.isEmpty())
                return 1;
            command = (EventCommand)eventQueue.firstElement();
        } while (command.eventType == 26);
        return 1;
    }


    /**
     * Drops keys whose queue is missing or empty, so process counts and isIdle see only live
     * queues.
     */
    public static void removeEmptyQueues() {
        Enumeration keys = pendingWaits.keys();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            Vector queue = (Vector)pendingWaits.get(key);
            if (queue == null || queue.isEmpty()) {
                pendingWaits.remove(key);
                continue;
            }
        }
    }


    /**
     * A role counts as idle when it has no pending queue or an empty one; a null role is never
     * idle.
     */
    public static boolean isIdle(Role role) {
        if (role == null)
            return false;
        if (pendingWaits == null)
            return true;
        Vector queue = (Vector)pendingWaits.get(new Integer(role.roleId));
        if (queue == null)
            return true;
        return queue.isEmpty();
    }


    /**
     * Queues a command under its target and ignores null or targetId 0. Invite and kick also go
     * under targetId2, so runAll can wait until both roles reach them.
     */
    public static void enqueueWait(EventCommand command) {
        if (command == null)
            return;
        if (command.targetId == 0)
            return;
        addPending(command, new Integer(command.targetId));
        if (command.eventType == 32 || command.eventType == 33)
            addPending(command, new Integer(command.targetId2));
    }


    /**
     * Appends to the queue for key, creating the queue on first use.
     */
    public static void addPending(EventCommand command, Integer key) {
        if (command == null || key == null)
            return;
        Vector queue = (Vector)pendingWaits.get(key);
        if (queue == null) {
            queue = new Vector();
            pendingWaits.put(key, queue);
        }
        queue.addElement(command);
    }


    /**
     * Returns the head and discards the rest of the queue. The empty queue stays in pendingWaits
     * until removeEmptyQueues.
     */
    public static EventCommand takePending(Integer key) {
        Vector queue = (Vector)pendingWaits.get(key);
        if (queue != null && queue.size() > 0) {
            EventCommand first = (EventCommand)queue.firstElement();
            queue.removeAllElements();
            return first;
        }
        return null;
    }


    /**
     * Puts a type 10 follow step at the front of its target's queue, so it runs before anything
     * already queued for that role; other types and targetId 0 are ignored.
     */
    public static void pushFront(EventCommand command) {
        if (command == null)
            return;
        if (command.targetId == 0)
            return;
        if (command.eventType != 10)
            return;
        Integer key = new Integer(command.targetId);
        Vector queue = (Vector)pendingWaits.get(key);
        if (queue == null) {
            queue = new Vector();
            pendingWaits.put(key, queue);
        }
        queue.insertElementAt(command, 0);
    }


    /**
     * Shows a floating text. X is viewX + 16, and Y is 16 above viewY, or 1 when viewY is 16 or
     * less, both times 64. A 16-tick hold with option 2 unlists the text at the end. It is
     * inserted at the front of messageQueue, so the newest message plays first.
     */
    public static void addMessage(String message) {
        Role label = new Role();
        label.name = message;
        label.kind = -21;
        label.roleId = --Role.currentId;
        label.offsetX = GameConfig.viewX + 16 << 6;
        int viewTop = GameConfig.viewY;
        label.offsetY = ((viewTop > 16) ? (viewTop - 16) : 1) << 6;
        label.attrs = 0xFFFFFF;
        Role.roleList.addElement(label);
        EventCommand command = new EventCommand((byte)40, label.roleId, (byte)16, (short)0, (short)0, (byte)2);
        messageQueue.insertElementAt(command, 0);
    }


    // Slides a bubble in, holds it, then slides it out
    public static void addBubble(String message) {
        if (message == null)
            return;
        Role bubble = new Role();
        bubble.name = message;
        bubble.kind = -20;
        bubble.roleId = --Role.currentId;
        // Starts at X 127 times 64. Y is the screen height less GameConfig.barHeight, times 64;
        // precedence makes the shift apply to the whole difference.
        bubble.offsetX = 127 << 6;
        bubble.offsetY = GameConfig.screenHeight - GameConfig.barHeight << 6;
        int distance = -120;
        // The distance goes into the low byte of paramA, so -120 is stored as 136; ORing the
        // negative value directly would overwrite the high byte that holds the start speed -14.
        // moveScaled reads 136 back as the signed byte -120.
        int distanceByte = (distance >= 0) ? distance : (distance + 256);
        // Five-tick glide with speed -14 and distance -120, whose option 1 lists the bubble. A
        // 20-tick hold follows, then another five-tick glide where paramA 136 means speed 0 and
        // distance -120, whose option 2 unlists it.
        EventCommand command = new EventCommand((byte)41, bubble.roleId, (byte)5, (short)(-14 << 8 | distanceByte), (short)0, (byte)1);
        command.target = bubble;
        messageQueue.addElement(command);
        command = new EventCommand((byte)40, bubble.roleId, (byte)20, (short)0, (short)0, (byte)0);
        command.target = bubble;
        messageQueue.addElement(command);
        command = new EventCommand((byte)41, bubble.roleId, (byte)5, (short)136, (short)0, (byte)2);
        command.target = bubble;
        messageQueue.addElement(command);
    }


    public static void dismissBubble() {
        // Takes the head of the pendingWaits queue under key -20, which also empties the rest of
        // that queue, and removes the head's role from Role.roleList.
        EventCommand command = takePending(new Integer(-20));
        if (command == null)
            return;
        command.resolveModels();
        if (command.target != null)
            Role.roleList.removeElement(command.target);
    }


    /**
     * Adds member to leader's party and returns 0, or a negative code: -1 null role, -6 same role,
     * -5 leader follows someone else, -4 member already in a party, -2 already a member, -3 party
     * already holds three members.
     */
    public static int joinParty(Role leader, Role member) {
        if (leader == null || member == null) {
            lastResult = 1;
            return -1;
        }
        if (leader == member) {
            if (leader == Role.player)
                lastResult = 6;
            return -6;
        }
        if (leader.parent != null && leader.parent != leader) {
            if (leader == Role.player || member == Role.player)
                lastResult = 2;
            return -5;
        }
        if (member.parent != null) {
            if (member == Role.player || leader == Role.player)
                lastResult = 5;
            return -4;
        }
        // A first member makes the leader its own parent, which leaveParty and applyTarget read as
        // the mark of a party leader.
        if (leader.children == null) {
            leader.children = new Vector();
            leader.parent = leader;
        } else if (leader.children.contains(member)) {
            if (leader == Role.player || member == Role.player)
                lastResult = 5;
            return -2;
        }
        if (leader.children.size() >= 3) {
            if (leader == Role.player || member == Role.player)
                lastResult = 4;
            return -3;
        }
        // The new member starts on the last member's tile, offset and facing, or the leader's when
        // it has no members yet, so it trails the chain.
        Role last = leader;
        if (leader.children.size() > 0)
            last = (Role)leader.children.lastElement();
        member.tileX = last.tileX;
        member.tileY = last.tileY;
        member.offsetX = last.offsetX;
        member.offsetY = last.offsetY;
        member.facing = last.facing;
        leader.children.addElement(member);
        member.parent = leader;
        member.parentId = leader.roleId;
        leader.parentId = leader.roleId;
        // A bubble naming both roles is shown when the player is the leader or the leader is the
        // player's parent.
        if (leader == Role.player || leader == Role.player.parent)
            addBubble("[" + member.name + "]\u52a0\u5165\u4e86[" + leader.name + "]\u7684\u961f\u4f0d");
        return 0;
    }


    /**
     * Removes member from its party and returns 0. It returns -1 with no role or no party, -2 when
     * its parent is not self-led, and -3 when the leader has no member list.
     */
    public static int leaveParty(Role member) {
        if (member == null) {
            lastResult = 1;
            return -1;
        }
        Role leader = member.parent;
        if (leader == null) {
            lastResult = 1;
            return -1;
        }
        if (leader.parent != leader) {
            lastResult = 2;
            return -2;
        }
        if (leader.children == null) {
            lastResult = 3;
            return -3;
        }
        // Everyone in the party drops pending follow steps and snaps to the leader's tile, offset
        // and facing.
        followSteps.remove(new Integer(leader.roleId));
        Enumeration members = leader.children.elements();
        while (members.hasMoreElements()) {
            Role child = (Role)members.nextElement();
            followSteps.remove(new Integer(child.roleId));
            child.tileX = leader.tileX;
            child.tileY = leader.tileY;
            child.offsetX = leader.offsetX;
            child.offsetY = leader.offsetY;
            child.facing = leader.facing;
        }
        // A leader leaving disbands the party; a member leaving disbands it only when it was the
        // last member.
        if (leader == member) {
            Enumeration children = leader.children.elements();
            while (children.hasMoreElements()) {
                Role child = (Role)children.nextElement();
                child.parent = null;
                child.parentId = -1;
            }
            leader.children.removeAllElements();
            leader.children = null;
            leader.parent = null;
            leader.parentId = -1;
        } else {
            member.parent = null;
            member.parentId = -1;
            leader.children.removeElement(member);
            if (leader.children.isEmpty()) {
                leader.children = null;
                leader.parent = null;
            }
        }
        // The camera goes back to the player after any change.
        MapView.cameraTarget = Role.player;
        return 0;
    }


    /**
     * Writes the type byte and then the fields of its layout; types this switch does not list
     * write only the type byte. Type 4 normalizes paramA in place, as the reader does.
     */
    public void serialize(DataOutputStream out) throws Exception {
        out.writeByte(this.eventType);
        switch (this.eventType) {
            case 3:
            case 19:
                out.writeInt(this.targetId);
                out.writeByte(this.argA);
                break;
            case 2:
                out.writeInt(this.targetId);
                out.writeByte(this.argA);
                break;
            case 16:
                out.writeByte(this.argA);
                out.writeInt(this.valueA);
                out.writeByte(this.argB);
                out.writeInt(this.valueB);
                out.writeByte(this.flag);
                break;
            case 4:
                out.writeInt(this.targetId);
                if (this.paramA < 0) {
                    this.paramA = (short)(this.paramA + 256);
                }
                out.writeShort(this.paramA);
                out.writeByte(this.argA);
                out.writeByte(this.argB);
                out.writeByte(this.flag);
                break;
            case 30:
                out.writeInt(this.targetId);
                out.writeShort(this.paramA);
                out.writeShort(this.paramB);
                out.writeShort(this.paramC);
                break;
            case 7:
            case 8:
            case 32:
            case 33:
                out.writeInt(this.targetId);
                out.writeInt(this.targetId2);
                out.writeByte(this.argA);
                break;
            case 11:
                out.writeInt(this.targetId);
                out.writeByte(this.argB);
                out.writeInt(this.valueA);
                out.writeByte(this.argA);
                break;
            case 5:
            case 6:
                out.writeInt(this.targetId);
                out.writeByte(this.argA);
                break;
            case 28:
                out.writeInt(this.targetId);
                out.writeByte(this.argA);
                out.writeInt(this.valueA);
                out.writeByte(this.argB);
                break;
            case 15:
                out.writeInt(this.targetId);
                out.writeByte(this.argA);
                out.writeShort(this.paramA);
                out.writeInt(this.valueA);
                break;
            case 25:
                out.writeByte(this.argA);
                out.writeByte(this.argB);
                out.writeInt(this.targetId);
                out.writeShort(this.paramA);
                break;
        }
    }


    // Each command is padded to a fixed 12-byte record
    public static byte[] toBytes(EventCommand command) {
        // The serialized bytes are copied into a zero-filled 12-byte record, so shorter layouts
        // end in zeros and compact can step through records at a fixed stride.
        byte[] written = null;
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(byteStream);
        try {
            command.serialize(out);
            written = byteStream.toByteArray();
            out.close();
            byteStream.close();
        } catch (Exception ex) {
        }
        byte[] record = new byte[RECORD_LENGTH];
        System.arraycopy(written, 0, record, 0, written.length);
        return record;
    }


    /**
     * Saves unfinished commands too: eventQueue is moved into completedQueue, then every completed
     * record is written and passed to GameConfig.encodeBytes.
     */
    public static String serializeAll(boolean compress) {
        Enumeration pending = eventQueue.elements();
        while (pending.hasMoreElements())
            completedQueue.addElement(pending.nextElement());
        eventQueue.removeAllElements();
        return GameConfig.encodeBytes(serializeAll(completedQueue.elements(), compress));
    }


    /**
     * Packs two tag bytes and a big-endian int into 6 bytes; value 300 gives 0, 0, 1 and 44 in the
     * last four.
     */
    public static byte[] encode(byte first, byte second, int value) {
        byte[] record = new byte[6];
        record[0] = first;
        record[1] = second;
        record[2] = (byte)(value >> 24 & 0xFF);
        record[3] = (byte)(value >> 16 & 0xFF);
        record[4] = (byte)(value >> 8 & 0xFF);
        record[5] = (byte)(value & 0xFF);
        return record;
    }


    /**
     * Joins 6-byte records, such as those from encode, into one array in their order.
     */
    public static byte[] concat(Vector records) {
        int count = records.size();
        byte[] joined = new byte[6 * records.size()];
        for (int index = 0; index < count; index++)
            System.arraycopy(records.elementAt(index), 0, joined, index * 6, 6);
        return joined;
    }


    /**
     * Concatenates one 12-byte record per command; with compress set, the result goes through
     * compact.
     */
    public static byte[] serializeAll(Enumeration commands, boolean compress) {
        byte[] result = null;
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        try {
            while (commands.hasMoreElements()) {
                EventCommand command = (EventCommand)commands.nextElement();
                byteStream.write(toBytes(command));
            }
            result = byteStream.toByteArray();
            byteStream.close();
        } catch (Exception ex) {
        }
        if (compress)
            return compact(result, RECORD_LENGTH);
        return result;
    }


    // Packs simple move, face and flag records into a single byte each
    public static byte[] compact(byte[] data, byte recordLength) {
        // Output starts with bytes 1 to 4 of the first record, the int after its type byte. Types
        // 2, 3, 19, 5 and 6 then take one byte each: E0, F0 or C0 ORed with byte 5, or D0 and D1
        // alone, so type 2 with argA 3 gives E3. Other records keep their type byte and bytes 5 to
        // 11, dropping their own int. At most 4 + 8 bytes per record fit the input-sized buffer.
        byte[] result = null;
        int length = data.length;
        if (length == 0)
            return new byte[0];
        int outIndex = 0;
        byte[] buffer = new byte[data.length];
        System.arraycopy(data, 1, buffer, 0, 4);
        outIndex += 4;
        for (int index = 0; index < length; index += recordLength) {
            if (data[index] == 2) {
                buffer[outIndex] = (byte)(0xE0 | data[index + 5]);
                outIndex++;
                continue;
            }
            if (data[index] == 3) {
                buffer[outIndex] = (byte)(0xF0 | data[index + 5]);
                outIndex++;
                continue;
            }
            if (data[index] == 19) {
                // An expression outside 0 to 15 would not fit the low four bits and is written as
                // 10.
                byte value = data[index + 5];
                if (value < 0 || value > 15)
                    value = 10;
                buffer[outIndex] = (byte)(0xC0 | value);
                outIndex++;
                continue;
            }
            if (data[index] == 5) {
                buffer[outIndex] = (byte)0xD0;
                outIndex++;
                continue;
            }
            if (data[index] == 6) {
                buffer[outIndex] = (byte)0xD1;
                outIndex++;
                continue;
            }
            buffer[outIndex] = data[index];
            outIndex++;
            System.arraycopy(data, index + 5, buffer, outIndex, 7);
            outIndex += 7;
        }
        result = new byte[outIndex];
        System.arraycopy(buffer, 0, result, 0, outIndex);
        return result;
    }


    /**
     * Replaces dialogTexts with a table read from in: a short count, then for each entry a short
     * key and a string read by readUTF.
     */
    public static void readDialogs(DataInputStream in) throws Exception {
        dialogTexts.clear();
        short count = in.readShort();
        for (int index = 0; index < count; index++) {
            short key = in.readShort();
            String dialog = in.readUTF();
            dialogTexts.put(new Integer(key), dialog);
        }
    }


}
