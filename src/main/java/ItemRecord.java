/*
 * Holds item templates read from a binary stream, and keeps a static registry of them keyed by
 * Integer. Items can be looked up by key or by typeId, and their counts summed over entries that
 * share a typeId. An encoder packs the stocked entries of a table into a string. categoryForId
 * maps an id range to one of the CATEGORY_ constants, which also index categoryNames.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * 物品模板
 */
public class ItemRecord {
	/**
	 * Keys are the Integer ids used by getById; lookups by typeId scan every entry instead.
	 */
	public static  Hashtable registry =  new Hashtable();
	public static final byte SLOT_LIMIT = 20;
	public static final byte STACK_LIMIT = 99;
	public static Hashtable cache = new Hashtable();
	public static final byte CATEGORY_NONE = 0;
	public static final byte CATEGORY_CONSUMABLE = 1;
	public static final byte CATEGORY_QUEST = 2;
	public static final byte CATEGORY_SKILL_BOOK = 3;
	public static final byte CATEGORY_WEAPON = 4;
	public static final byte CATEGORY_ARMOR = 5;
	/**
	 * Indexed by the CATEGORY_ constants 0 through 5.
	 */
	public static final String[] categoryNames = { "BUG", 
			"\u7528\u54c1", "\u4efb\u52a1", "\u6280\u80fd\u4e66", 
			"\u6b66\u5668", "\u9632\u5177" };
	public static byte[] categoryCounts;
	public int typeId;
	public byte tier;
	public byte kind;
	public byte count;
	public short  power;
	public short  defense;
	public short weight;
	public byte  quality;
	public byte rarity;
	public int price;
	public int extra;
	public byte requiredLevel;
	public byte flags;
	public short maxStack;
	public short  duration;
	public String name;
	public String description;
	public byte requiredAttr;
	public short requiredValue;
	public byte stock;
	
	public ItemRecord() {
        this.stock=0;
		
	}

	/**
	 * Fields are read in a fixed order that must match the writer. kind comes before tier, and
	 * typeId is a signed short widened to int. extra and stock are not read, so stock stays 0.
	 */
	public static ItemRecord readItem(DataInputStream is) throws Exception {
		ItemRecord item = new ItemRecord();
		item.typeId = is.readShort();
		item.kind = is.readByte();
		item.tier = is.readByte();
		item.count = is.readByte();
		item.power = is.readShort();
		item.defense = is.readShort();
		item.weight = is.readShort();
		item.quality = is.readByte();
		item.rarity = is.readByte();
		item.price = is.readInt();
		item.requiredLevel = is.readByte();
		item.flags = is.readByte();
		item.maxStack = is.readShort();
		item.duration = is.readShort();
		item.requiredAttr = is.readByte();
		item.requiredValue = is.readShort();
		item.name = is.readUTF();
		item.description = is.readUTF();
		return item;
	}
	
	/**
	 * Output layout is a count byte, then, for each entry with stock above 0, its key byte, stock
	 * byte and price int, 6 bytes each. Example: two stocked entries give 13 bytes, with the first
	 * byte set to 2. Keys go through writeByte, so only their low 8 bits survive.
	 */
	public static String encodeStockTable(Hashtable table) {
		byte n = 0;
		byte[] buf = null;
		ByteArrayOutputStream bytes=new  ByteArrayOutputStream();
		DataOutputStream dos=new DataOutputStream(bytes);
		try {

			dos.writeByte(0);
			Enumeration keysEnum = table.keys();
	
			while (keysEnum.hasMoreElements()) {
				Integer itemKey = (Integer)keysEnum.nextElement();
				final ItemRecord item = (ItemRecord)table.get( itemKey );
				
				if( item.stock <= 0 )
					continue;
				
				dos.writeByte(itemKey.intValue());
				dos.writeByte(item.stock);
				dos.writeInt(item.price);
				++n;
			}
		
			buf = bytes.toByteArray();
			// The count is known only after the loop, so a placeholder byte is written first and
			// patched here.
			buf[0] = (byte) n;
		} catch (Exception e) {}
	
		GameConfig.closeQuietly(dos);
		GameConfig.closeQuietly(bytes);
		
		// A table with no stocked entries gives an empty string instead of an encoded count of
		// zero.
		if(n <= 0) return "";
		return GameConfig.encodeBytes(buf);
	}
	
	public static ItemRecord getById(int key){
		return (ItemRecord)ItemRecord.registry.get(new Integer(key));		
	}

	/** find the first item with the given type id */
    public static ItemRecord findByTypeId(int typeId) {
        ItemRecord item;
        Enumeration items = ItemRecord.registry.elements();
        while (items.hasMoreElements()) {
            item = (ItemRecord) items.nextElement();
            if (item.typeId == typeId) {
                return item;
            }
        }
        return null;
    }
    /**
     * Adds count over all entries with this typeId; returns 0 when none match.
     */
    public static int sumCountByTypeId(int typeId) {
    	ItemRecord item;
        Enumeration items = ItemRecord.registry.elements();
        int n=0;
        while (items.hasMoreElements()) {
            item = (ItemRecord) items.nextElement();
            if (item.typeId == typeId) {
                n+=item.count;
            }
        }
        return n;
    }
	/**
	 * Ranges are half-open. Ids below 500 or from 25000 upward map to CATEGORY_NONE.
	 */
	public static byte categoryForId( int id ){
		// Example: 12345 falls in 10000 to 15000 and gives CATEGORY_WEAPON. The ranges run quest,
		// consumable, weapon, armor, skill book, which is not the order of the constants.
		if( id >= 500 && id < 5000 ) 
			return CATEGORY_QUEST;
		if( id >= 5000 && id < 10000 ) 
			return CATEGORY_CONSUMABLE;
		if( id >= 10000 && id < 15000 ) 
			return CATEGORY_WEAPON;
		if( id >= 15000 && id < 20000 ) 
			return  CATEGORY_ARMOR;
		if( id >= 20000 && id < 25000 ) 
			return CATEGORY_SKILL_BOOK;
		return CATEGORY_NONE;
	}
}
