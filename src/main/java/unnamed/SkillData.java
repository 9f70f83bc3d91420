/*
 * Holds one skill record read from the /skill.dat resource, plus a static table of all records
 * keyed by skill id. loadTable fills the table, byId looks records up, and describe builds the
 * text shown for a skill. loadEffectSprite must run before animate or hits, because both use the
 * loaded effect sprite. The static showDialog helpers open a message box and block in their own
 * key loop until the player confirms or cancels.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import app.sprite.GameCanvas;
import app.sprite.SpriteSheet;
import app.sprite.widget.MessageBox;

/** 技能数据。 */
public class SkillData
{
    // --- 格式 ---
    //
    // 技能ID                        short
    // 标题                           utf
    // 描述                           utf
    // 分类                         byte
    // 变种                         byte
    // 等级                         byte
    // 消耗                         short
    // 特效ID                       byte
    // 帧                           byte
    // (未使用)                      byte
    // (未使用)                      byte
    // 交互数                       short
    // 持续回合                      byte
    // 延迟(秒)                      byte
    // 目标                         byte
    // 升级石数量                     short
    // 扩展                         short

    short skillId;
    String title, // 标题
        description; // 描述
    byte   category, // 分类
        variant, // 变种
        level; // 等级
    short amount; // 消耗
    short effectId; // 特效ID
    SpriteSheet sprite;
    private byte        frame;   // 帧
    byte duration; // 持续回合
    // 延时(毫秒)
    long        delayMs;
    byte        target; // 目标
    short       power;  // 交互数
    short upgradeCost; // 升级石数量
    short nextSkillId;

    /**
     * Reads the fields in exactly the order of the format above; reading and dropping the two
     * unused bytes keeps the stream aligned for the next record.
     */
    private SkillData(final DataInputStream in)
            throws IOException
    {
        skillId     = in.readShort();
        title       = in.readUTF();
        description = in.readUTF();
        category    = in.readByte();
        variant     = in.readByte();
        level       = in.readByte();
        amount      = in.readShort();
        effectId    = in.readByte();
        frame       = in.readByte();
        in.readByte();
        in.readByte();
        power       = in.readShort();
        duration    = in.readByte();
        // The stored value is in seconds, so 3 becomes 3000 ms.
        delayMs     = in.readByte() * 1000;
        target      = in.readByte();
        upgradeCost = in.readShort();
        nextSkillId = in.readShort();
    }

    /*------------------------------>*/

    /**
     * 技能特效播放器。
     */
    final void animate()
    {
        final long now = System.currentTimeMillis();
        // The first call only records the time; after that the frame advances at most once every
        // 150 ms.
        if (lastTick == 0)
            lastTick = now;
        if (now - lastTick < 150)
            return;

        lastTick = now;
        sprite.nextFrame();
    }

    /**
     * Loads the sheet named "eff" plus the effect id, such as eff12, through a temporary cache and
     * keeps only the sheet itself; ids of 0 or less load nothing.
     */
    final void loadEffectSprite()
    {
        if (effectCache == null)
            effectCache = new Hashtable();

        final String rname = "eff" + effectId;
        if (effectId > 0)
        {
            SpriteSheet.load(rname, effectCache, false);
            sprite = (SpriteSheet) effectCache.get(rname);
        }

        // A frame of -1 is replaced by the index of the sprite's last frame.
        if (frame == (byte) -1 && sprite != null)
            frame = (byte) (sprite.frameCount - 1);

        System.out.println("get sprite: " + rname
                + (sprite != null ? " ok!" : " false!"));
        // Clearing the cache leaves the sprite referenced only by this record.
        effectCache.clear();
    }

    final String describe()
    {
        String des = title + "\n";
        des += description + "\n";
        // 保持在同一行
        if (category == 0)
            if (variant == 1)
                des += GameStrings.single_heal + power;
            else
                des += GameStrings.single_damage + power;
        else
            if (variant == 1)
                des += GameStrings.group_heal + power;
            else
                des += GameStrings.group_damage + power;
        des += "\n";
        // 法术资源的数量
        des += GameStrings.mp_cost + amount + "\n";
        // 显示升级信息
        if (upgradeCost == 0)
            des += GameStrings.not_upgradable;
        else
            des += GameStrings.upgrade_cost + ":" + upgradeCost;

        return des;
    }

    /**
     * Tests whether the target's centre lies inside the current frame's bounds, shifted by (kx,
     * ky) plus half a tile across and a whole tile down; the left and top edges count as inside,
     * the right and bottom edges do not.
     */
    final boolean hits(final int kx, final int ky,
            final GameUnit target)
    {
        if (sprite.getLeft(sprite.current) + kx + TileMap.halfTileWidth <=
                target.getCenterX()
                && sprite.getRight(sprite.current) + kx + TileMap.halfTileWidth >
                target.getCenterX())
            if (sprite.getTop(sprite.current) + ky + TileMap.tileHeight <=
                    target.getCenterY()
                    && sprite.getBottom(sprite.current) + ky + TileMap.tileHeight>
                    target.getCenterY())
                return true;

        return false;
    }

    static void loadTable()
    {
        if (table == null)
            table = new Hashtable();
        else table.clear();

        try
        {
            // getResourceAsStream with an absolute path resolves the resource the same way from
            // any class.
            final DataInputStream in = new DataInputStream(
                    table.getClass().getResourceAsStream("/skill.dat"));
            // The leading byte gives the number of records that follow.
            final int max = ByteUtil.toUnsigned(in.readByte());
            for (int i = 0; i < max; ++i)
            {
                final SkillData data = new SkillData(in);
                table.put(new Short(data.skillId), data);
            }
            in.close();
        }
        catch (Exception e)
        {
            // A read error ends loading, and records read before it stay in the table.
            e.printStackTrace();
        }
    }

    /** 获取技能的数量。 */
    static int size()
    {
        if (table == null)
            return 0;
        else return table.size();
    }

    static SkillData       byId(short id)
    {
        // Id 0 means no skill and returns null without touching the table.
        if (id == 0) return null;
        else return (SkillData) table.get(new Short(id));
    }

    static Hashtable       table;
    private static Hashtable effectCache;

    private long lastTick;

    /*--------------------/ 静态函数 /-------------------*/

    public SkillData()
    {
    }

    /**
     * 显示窗口。
     */
    public static boolean showDialog(final String text,
            final byte ok, final byte no,
            final GameCanvas display,
            final boolean rollBack)
    {
        // Passes a text top of 3 and an at of 0.
        return showDialogTimed(text, 3, ok, no, (byte) 0, display,
                rollBack);
    }

    public static boolean showDialogTimed(final String text,
            final int top,
            final byte ok, final byte no, final byte at,
            final GameCanvas display,
            final boolean rollBack)
    {
        final MessageBox dialog = new MessageBox(display);
        dialog.setText(text, top);
        // Centres the box vertically on the screen.
        dialog.setPosition(dialog.getX(),
                (GameCanvas.screenHeight - dialog.getHeight2()) >> 1);
        dialog.setKind(ok, no);
        display.push(dialog);
        // With rollBack the current screen is pushed onto the display stack as well.
        if (rollBack)
            display.getStack().push(display.getCurrent());
        // Blocks the calling thread until an enabled answer key arrives: 32 or 16 confirm when ok
        // is not -1, and 64 cancels when no is not -1.
        while (true)
        {
            final int key = display.readKey();
            if (ok != -1
                    && (key == 32
                    || key == 16))
            {
                display.closeDialog();
                return true;
            }
            else if (no != -1 && key == 64)
            {
                display.closeDialog();
                return false;
            }

            // 交给对话框处理按键
            dialog.dispatchKey(key);
            display.flushGraphics();
            try
            {
                Thread.sleep(20);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
}
