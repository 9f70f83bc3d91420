/*
 * Shows a two-tab shop panel over the game state: tab 0 lists items to buy and tab 1 the items the
 * player can sell, with itemCounts[0] of the state serving as money. onKey moves the cursor and
 * scroll window or toggles the tab, select opens a quantity menu and updates money and item
 * counts, and onPaint draws a header, the visible list rows and the wrapped description of the
 * selected item. Each cursor or scroll change is followed by refreshDescription so the description
 * matches the cursor. Until setItems supplies the lists both are null, and up, down, select and
 * list drawing do nothing.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import app.sprite.GameCanvas;
import app.sprite.Panel;
import app.sprite.SpriteSheet;
import app.sprite.ui.Menu;
import billing.core.api.PurchasePrompt;

/** 商店界面。 */
public final class ShopScreen extends Panel
{
    /**
     * Key 1 moves up, key 2 moves down, and keys 4 and 8 toggle between the tabs; repeated key
     * events are ignored.
     */
    public final void   onKey(final int keys)
    {
        if (isRepeat(keys))
            return;

        // 上
        if (keys == 1)
        {
            if (lists[tab] == null)
                return;

            // Moving up keeps the cursor inside the window: when the cursor sits on the top
            // visible row, cursor and scroll both drop by one, so scroll 3 and cursor 3 become 2
            // and 2.
            if (scroll != 0)
                if (scroll != cursor)
                    cursor = cursor - 1;
                else
                {
                    cursor  = cursor - 1;
                    scroll  = scroll - 1;
                }
            else if (cursor != 0)
                --cursor;
            else
                return;
            refreshDescription();
        }
        // 下
        else if (keys == 2)
        {
            if (lists[tab] == null)
                return;

            // With scroll at 0 the window scrolls once the cursor passes the last visible row:
            // with 8 visible rows, cursor 7 becomes 8 and scroll becomes 1, showing rows 1 to 8.
            if (scroll == 0)
            {
                // 确定光标位置是否完全在最底部行上
                if (cursor >= lists[tab].length - 1)
                    return;

                ++cursor;
                if (cursor >= visibleRows)
                    ++scroll;
                refreshDescription();
                return;
            }
            else if (cursor >= lists[tab].length - 1)
                return;
            else
            {
                ++cursor;
                // Keeps cursor - scroll below visibleRows so the cursor stays on screen.
                if (cursor - scroll >= visibleRows)
                    ++scroll;
                refreshDescription();
                return;
            }
        }
        // 左右切换标签
        else if (keys == 4 || keys == 8)
        {
            // Toggles between 0 and 1 and resets the window to the top, because the other list may
            // be shorter than the old cursor.
            tab = 1 - tab;
            cursor = 0;
            scroll = 0;
            descLines = null;
            refreshDescription();
        }
    }

    /**
     * Acts on the item under the cursor; which dialog opens depends on the tab and, on the buy
     * tab, on whether the first row is chosen.
     */
    public final void   select()
    {
        if (lists[tab] == null)
            return;
        final Item sel = lists[tab][cursor];
        if (sel == null)
            return;

        if (tab == 0)
        {
            // 第一项：确认后获得10000金钱
            if (cursor == 0)
            {
                // The first buy row is not paid for with game money; only a prompt result of 2
                // credits 10000, and any other result leaves the money unchanged.
                if (PurchasePrompt.show(Game.getText((byte) 38), display.getMidlet()) == 2)
                    state.itemCounts[0] += 10000;
                display.requestRepaint();
                return;
            }
            
            // Each option of the 1, 5 and 10 menu is disabled when money is below its total price:
            // with price 30 and 200 money, only the 10-unit option (300) is disabled.
            boolean[] disabled =
            {
                    // 1, 5, 10
                    state.itemCounts[0] < sel.price,
                    state.itemCounts[0] < sel.price * 5,
                    state.itemCounts[0] < sel.price * 10
            };
            // 必须选中相应的价格
            final Menu amountMenu = new Menu(width >> 1, 3, null, GameStrings.buy_options, null, null, display);
            amountMenu.setDisabled(disabled);
            amountMenu.setKind((byte)0, (byte)1);
            int target;
            // Menu indexes 0, 1 and 2 buy 1, 5 and 10 units, and any other result buys nothing; a
            // bought item is also added to the sell list so it can be sold back.
            if ((target = Menu.showModal(false, amountMenu, display)) == 0)
            {
                state.itemCounts[0] -= sel.price;
                state.addItemCount(sel.id, 1);
                addItem(sel);
            }
            else if (target == 1)
            {
                state.itemCounts[0] -= sel.price * 5;
                state.addItemCount(sel.id, 5);
                addItem(sel);
            }
            else if (target == 2)
            {
                state.itemCounts[0] -= sel.price * 10;
                state.addItemCount(sel.id, 10);
                addItem(sel);
            }
            refreshDescription();
            return;
        }
        
        // for player side
        boolean[] disabled =
        {
                // 1, 5, 10, all
                state.itemCounts[sel.id] <= 0,
                state.itemCounts[sel.id] < 5,
                state.itemCounts[sel.id] < 10,
                state.itemCounts[sel.id] <= 0
        };
        // 必须选中相应的价格
        final Menu amountMenu = new Menu(width >> 1, 4, null, GameStrings.sell_options, null, null, display);
        amountMenu.setDisabled(disabled);
        amountMenu.setKind((byte)0, (byte)1);
        int target;
        if ((target = Menu.showModal(false, amountMenu, display)) == 0)
        {
            --state.itemCounts[sel.id];
            // Each unit sells for half its price, rounded down by integer division: price 25 gives
            // 12 per unit and 60 for five.
            state.itemCounts[0] += sel.price / 2;
            // removeSoldOut drops the first sell-list entry whose count is now zero; a sale
            // touches one item, so at most one entry reaches zero.
            removeSoldOut();
        }
        else if (target == 1)
        {
            state.itemCounts[sel.id] -= 5;
            state.itemCounts[0] += sel.price / 2 * 5;
            removeSoldOut();
        }
        else if (target == 2)
        {
            state.itemCounts[sel.id] -= 10;
            state.itemCounts[0] += sel.price / 2 * 10;
            removeSoldOut();
        }
        else if (target == 3)
        {
            // Money is credited before the count is cleared, since the credit is computed from the
            // count being sold.
            state.itemCounts[0] += sel.price / 2 * state.itemCounts[sel.id];
            state.itemCounts[sel.id] = 0;
            removeSoldOut();
        }
        refreshDescription(); 
    }

    public final boolean onPointer(final int kx, final int ky)
    {
        return false;
    }

    public final void   onPaint(final Graphics g)
    {
        final int left, top;
        // left and top are the inner origin of the panel, taken from its position plus the border.
        left = x + borderWidth;
        top  = y + borderHeight;
        // 头部窗口
        int dheight;
        // The header frame is one text line plus a border above and below.
        drawFrame(0, 0, width, dheight = GameCanvas.lineHeight + (borderHeight << 1), g);
        // 0: 资源栏
        g.setColor(0xff0000);
        // 在这里定位货币
        GameCanvas.drawText(((state.itemCounts[0] + GameStrings.money_label)), left, top, 0xffffff, 0xff0000, Graphics.TOP | Graphics.LEFT, g);
        // 通道栏
        g.setColor(0x2f0a02);
        g.drawString(GameStrings.buy_label, width >> 1, top, Graphics.HCENTER | Graphics.TOP);
        g.drawString(GameStrings.sell_label, width - borderWidth, top, Graphics.RIGHT | Graphics.TOP);
        // 0: 标签光标
        if (tab == 0)
        {
            // The marker sits left of the centred buy label; (dheight - 12) >> 1 is evaluated as
            // the subtraction first, then the shift, and each paint advances the marker animation
            // by one frame.
            selectArrow.draw(
                    (width >> 1)
                            - 2
                            - (GameCanvas.textWidth(GameStrings.buy_label) >> 1)
                            - 6 - 6,
                    dheight - 12 >> 1, g);
            selectArrow.nextFrame();
        }
        else if (tab == 1)
        {
            selectArrow.draw(width - borderWidth -
                    GameCanvas.textWidth(GameStrings.sell_label)
                            - 2 - 6 - 6,
                    dheight - 12 >> 1, g);
            selectArrow.nextFrame();
        }
        // 1: 购买/出售列表
        int lheight;
        // The list frame holds visibleRows rows of lineHeight + 1 pixels, plus borders.
        drawFrame(0, dheight, width, lheight = visibleRows * (GameCanvas.lineHeight + 1) + (borderHeight << 1), g);
        // From here y is a local row position, no longer the panel's y.
        int y, y_ = 0;
        y = top + dheight;
        if (lists[tab] != null)
            for (y_ = 0; y_ < visibleRows && y_ + scroll < lists[tab].length; ++y_)
            {
                if (cursor == y_ + scroll)
                {
                    // 高亮显示
                    g.setColor(0xe3d1b3);
                    g.fillRect(left, y, width - (borderWidth << 1), GameCanvas.lineHeight + 1);
                }
                // 标签
                g.setColor(0x2f0a02);
                g.drawString(lists[tab][y_ + scroll].name, left, y, Graphics.TOP | Graphics.LEFT);
                // 数量标签
                g.drawString(state.itemCounts[lists[tab][y_ + scroll].id] + "", (width >> 1) + 20, y, Graphics.TOP | Graphics.LEFT);
                // 购买/销售价格标签
                final int price = (tab == 0) ? lists[tab][y_ + scroll].price
                        : lists[tab][y_ + scroll].price >> 1;
                // 第一个是钱
                if (tab == 0
                        && y_ + scroll == 0)
                {
                    // The first buy row, the one bought through the purchase prompt, is drawn in
                    // red with its own currency suffix; prices on the sell tab are shown halved by
                    // the shift, matching the half price credited in select.
                    g.setColor(0xff0000); // 红色
                    g.drawString(price + "元", width - borderWidth, y,
                            Graphics.RIGHT | Graphics.TOP);
                }
                else
                    g.drawString(price + "钱", width - borderWidth, y,
                            Graphics.RIGHT | Graphics.TOP);

                y += GameCanvas.lineHeight + 1;
            }
        // 2: 信息窗口
        drawFrame(0, dheight + lheight, width, height - lheight - dheight, g);
        // The description frame takes the panel height left below the header and the list.
        y = dheight + lheight + borderHeight;
        if (descLines != null)
            for (int iy = 0; iy < descLines.length; ++iy)
            {
                // 深色
                g.setColor(0x2f0a02);
                g.drawString(descLines[iy], left, y, Graphics.TOP | Graphics.LEFT);
                y += GameCanvas.lineHeight + 1;
            }

        // 绘制上下光标
        if (lists[tab] != null)
        {
            // 绘制上光标
            if (scroll != 0)
            {
                arrowUp.draw((width >> 1) - 6, dheight, g);
                arrowUp.nextFrame();
            }

            // 绘制下光标
            if (scroll + visibleRows < lists[tab].length)
            {
                arrowDown.draw((width >> 1) - 6, dheight + lheight - 12, g);
                arrowDown.nextFrame();
            }
        }
    }

    /*------------------------------>*/

    private void     refreshDescription()
    {
        // With no list for the current tab, the existing description lines are left as they are.
        if (lists[tab] == null)
            return;
        final Item sel;
        if ((sel = lists[tab][cursor]) == null)
        {
            descLines = null;
            return;
        }
        final Vector desc = new Vector();
        // Wraps the description to the inner width less 6 pixels and copies the lines into an
        // array for onPaint.
        GameCanvas.wrapText(desc,
                sel.description, width - (borderWidth << 1) - 6);
        descLines = null;
        descLines = new String[desc.size()];
        desc.copyInto(descLines);
    }

    /**
     * Keeps one sell entry per item id: buying an item already listed only raises its count, and
     * the first purchase creates the sell list when it is null.
     */
    private void     addItem(final Item it)
    {
        if (lists[1] != null)
        {
            // 上次已经购买过了
            for (int i = 0; i < lists[1].length; ++i)
                if (lists[1][i].id == it.id)
                    return;

            // 添加一个新的项目
            final Item[] ni = new Item[lists[1].length + 1];
            System.arraycopy(lists[1], 0, ni, 0, lists[1].length);
            ni[ni.length - 1] = it;
            lists[1] = ni;
        }
        else
        {
            lists[1] = new Item[1];
            lists[1][0] = it;
        }
    }

    /**
     * Drops the first sell entry whose held count is zero by shifting later entries left and
     * copying into an array one shorter; for [A, B, C] with B at zero the array becomes [A, C, C]
     * and then [A, C]. When no count is zero it returns before the cursor is touched; otherwise
     * the cursor and window reset to the top.
     */
    private void     removeSoldOut()
    {
        int i;
        for (i = 0; i < lists[1].length; ++i)
            if (state.itemCounts[lists[1][i].id] == 0)
            {
                lists[1][i] = null;
                break;
            }

        if (i == lists[1].length)
            return;

        // A single-entry list becomes null, which the key, select and paint code treat as an empty
        // tab.
        if (lists[1].length == 1)
        {
            lists[1] = null;
            cursor = 0;
            descLines = null;
            return;
        }
        
        for (; i < lists[1].length - 1; ++i)
            lists[1][i] = lists[1][i + 1];

        final Item[] news = new Item[lists[1].length - 1];
        System.arraycopy(lists[1], 0, news, 0, lists[1].length - 1);
        lists[1] = news;
        cursor = 0;
        scroll = 0;
        descLines = null;
    }

    public ShopScreen(final Game state, final GameCanvas display)
    {
        super();
        this.state     = state;
        this.display   = display;
        // The panel fills the game view.
        setSize(state.viewWidth, state.viewHeight);
        // 加载资源
        SpriteSheet.load("allgui", null, false);
        arrowUp   = SpriteSheet.getSheet("r-2_3", false);
        arrowDown = SpriteSheet.getSheet("r-2_2", false);
        selectArrow = SpriteSheet.getSheet("r-2_0", false);
    }

    /**
     * The cursor is not reset here, so it must already be valid for the current tab's new list.
     */
    public final void setItems(final Item[] buyItems, final Item[] sell)
    {
        lists[0] = buyItems;
        lists[1] = sell;
        refreshDescription();
    }

    private Game state;
    private GameCanvas display;

    /**
     * Index 0 is the buy list and index 1 the sell list; either may be null.
     */
    private Item[][] lists = new Item[2][];

    /** how many rows can be displayed. */
    private int visibleRows = 8;

    private SpriteSheet arrowUp, arrowDown,
            selectArrow;

    /**
     * tab is 0 or 1, and cursor indexes lists[tab], staying between scroll and scroll +
     * visibleRows - 1.
     */
    private int tab, cursor;
    /** the start row, all rows can be scrolled afterward */
    private int scroll;

    private String[] descLines;
}
