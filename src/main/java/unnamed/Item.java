/*
 * Loads item definitions from the binary resource /item.dat into a static table keyed by item id,
 * and computes equipment bonuses from them. loadItems reads a one-byte count and then builds that
 * many records, each with the private stream constructor, which reads the fields in fixed order
 * and appends requirement lines to the description. findItem looks items up by id, and canEquip
 * checks a unit's tier and rank against the item's requirements.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

public final class Item {
    short id;
    String name;
    String description;
    short price;
    private byte gender;
    private byte requiredLevel;
    byte type;
    short extra;
    short mpScale;
    short atkScale;
    private short level;
    short hpScale;
    private short atkBase;
    private short spdBase;
    private short defBase;
    private short luckBase;
    short hpBase;
    short mpBase;
    byte slot;
    // Equipment bonuses that /item.dat does not carry; GameUnit adds them to its bonus stats.
    short extraHp, extraAtk, extraDef, extraSpd;
    private static Hashtable itemTable = new Hashtable();

    /**
     * Fields must be read in exactly this order to match the file; three single bytes are read and
     * discarded.
     */
    private Item(DataInputStream in) throws IOException {
        this.id = in.readShort();
        this.name = in.readUTF();
        this.type = in.readByte();
        in.readByte();
        this.price = in.readShort();
        this.gender = in.readByte();
        this.requiredLevel = in.readByte();
        this.description = in.readUTF();
        this.hpBase = in.readShort();
        this.mpBase = in.readShort();
        this.atkBase = in.readShort();
        this.defBase = in.readShort();
        this.spdBase = in.readShort();
        this.luckBase = in.readShort();
        this.atkScale = in.readShort();
        this.hpScale = in.readShort();
        this.mpScale = in.readShort();
        this.level = in.readShort();
        this.extra = in.readShort();
        in.readByte();
        this.slot = in.readByte();
        in.readByte();
        // A required-level line is always appended. A gender line is added only when gender is not
        // -1, and gender indexes gender_labels.
        this.description = this.description + "\n" + GameStrings.required_level + ":" + this.requiredLevel + GameStrings.level_suffix;
        if(this.gender != -1) {
            this.description = this.description + "\n" + GameStrings.required_gender + ":" + GameStrings.gender_labels[this.gender];
        }
    }
    final boolean canEquip(GameUnit unit) {
        boolean success = false;
        // Passes when tier is at least requiredLevel and the gender byte is -1 or equals
        // unit.rank; requiredLevel 5 with tier 5 and gender -1 passes.
        if(unit.tier >= this.requiredLevel && (this.gender == -1 || this.gender == unit.rank)) {
            success = true;
        }
        return success;
    }
    final short getHpBonus() {
        // Base plus scale times 8; base 10 with scale 2 gives 26. The short cast wraps any sum
        // above 32767.
        return (short)(this.hpBase + (this.hpScale << 3));
    }
    final short getMpBonus() {
        // Base plus mpScale times 6; base 4 with scale 3 gives 22.
        return (short)(this.mpBase + this.mpScale * 6);
    }
    final short getAttackBonus() {
        return (short)(this.atkBase + this.atkScale * 3);
    }
    final short getDefenseBonus() {
        return (short)(this.defBase + this.mpScale * 3);
    }
    final short getSpeedBonus() {
        return (short)(this.spdBase + (this.hpScale << 1));
    }
    final short getLuckBonus() {
        return (short)(this.luckBase + this.mpScale * 6);
    }
    final short getLevel() {
        return this.level;
    }
    final String getDescription() {
        return this.description;
    }

    public static void loadItems() {
        short itemNum;
        DataInputStream is = new DataInputStream("".getClass().getResourceAsStream("/item.dat"));
        try {
            // The count comes from a single byte passed through ByteUtil.toUnsigned before the
            // loop.
            itemNum = (short)ByteUtil.toUnsigned(is.readByte());
            System.out.println("ItemNum:" + itemNum);
            for(int i = 0; i < itemNum; i++) {
                Item item = new Item(is);
                System.out.println(item.name + ":" + item.description + " id:" + item.id + " type:" + item.type);
                // Keyed by the id boxed as a Short, so a later record with the same id replaces
                // the earlier one.
                itemTable.put(new Short(item.id), item);
            }
            is.close();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
    public static Item findItem(int itemID) {
        // The int id is narrowed to short before lookup, and an id with no entry returns null.
        return (Item)itemTable.get(new Short((short)itemID));
    }
    public static int getItemCount() {
        return itemTable.size();
    }
}
