/*
 * Shows one party member's skills as a scrolling list with their upgrade costs, plus a wrapped
 * description of the selected skill, and lets the player upgrade a skill by spending the stone
 * count kept in party.counters[200]. The constructor sizes the layout from the panel height, then
 * loadItems fills items for the current member and wrapLines splits the selected description into
 * lines. onKey moves cursor and scrollOffset, scrolls lineScroll, or switches selectedMember and
 * reloads the list, and each cursor move rewraps the description. useSelected opens a three-option
 * menu and may replace the selected skill in place; onPaint draws the header, faces, visible rows,
 * description page and arrows from this shared state.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.sprite.GameCanvas;
import app.sprite.Panel;
import app.sprite.SpriteSheet;
import app.sprite.ui.Menu;

public final class InventoryPanel extends Panel {

    private GameCanvas canvas;

    /**
     * Supplies units, unitCount and the stone count at counters[200].
     */
    private Game party;

    /**
     * Index into party.units of the member whose skills are listed; starts at 0, matching the
     * constructor's loadItems(units[0]).
     */
    private int selectedMember;

    /**
     * Skills of the selected member, in the order their positive ids appear in the member's items;
     * rebuilt by loadItems.
     */
    private SkillData[] items;

    /**
     * Index of the first item drawn; the visible window is items[scrollOffset] through
     * items[scrollOffset + visibleRows - 1].
     */
    private int scrollOffset;

    /**
     * Number of list rows that fit in scrollTrack, one row being lineHeight + 1 pixels.
     */
    private int visibleRows;

    /**
     * Index in items of the highlighted skill; onKey keeps it inside the window that starts at
     * scrollOffset.
     */
    private int cursor;

    private int textX;

    private int textWidth;

    /**
     * Pixel height left for the list once borders, the description area, two text lines, the face
     * row and fixed gaps are taken out.
     */
    private int scrollTrack;

    private String[] lines;

    /**
     * Description lines shown at once: 4 from height 240, 2 above 160, otherwise 0.
     */
    private int linesPerPage;

    /**
     * Index of the first description line shown; wrapLines resets it to 0.
     */
    private int lineScroll;

    private int detailX;

    private int detailY;

    private int detailWidth;

    private int detailHeight;

    private SpriteSheet upArrow;

    private SpriteSheet downArrow;

    /**
     * Face images cut from one sheet in 40 by 44 cells and picked by a unit's unitId.
     */
    private Image[] faceIcons;

    /**
     * The layout fields are computed only here, from the size set below.
     */
    public InventoryPanel(Game game, GameCanvas canvas, int panelWidth, int panelHeight) {
        // Loaded first because the scrollTrack sum further down reads faceIcons[0]'s height.
        faceIcons = GameCanvas.splitImage(GameCanvas.loadImage("/system_face.png"), 40, 44);
        this.canvas = canvas;
        party = game;
        setSize(panelWidth, panelHeight);
        // linesPerPage stays 0 at heights up to 160. The description area then shows no lines, and
        // detailHeight below shrinks to 1.
        if (height >= 240) {
            linesPerPage = 4;
        } else if (height > 160) {
            linesPerPage = 2;
        }
        textX = x + getBorderWidth() + 1;
        textWidth = width - (getBorderWidth() << 1) - 2;
        detailX = textX;
        detailWidth = textWidth;
        // One lineHeight per visible line plus one pixel above each line and one below the last:
        // lineHeight 12 and 4 lines give 12 * 4 + 5 = 53.
        detailHeight = GameCanvas.lineHeight * linesPerPage + (linesPerPage + 1);
        // Puts the area's lower edge 2 pixels above the bottom border.
        detailY = (y + height - getBorderHeight()) - 2 - detailHeight;
        // Example: height 240, border height 4, lineHeight 12, face height 44 and detailHeight 53
        // give 240 - 8 - 53 - 24 - 44 - 6 = 105.
        scrollTrack = height - (getBorderHeight() << 1) - detailHeight - (GameCanvas.lineHeight << 1) - faceIcons[0].getHeight() - 2 - 1 - 1 - 2;
        // With 105 pixels and lineHeight 12 this is 105 / 13 = 8 rows; integer division drops the
        // remainder.
        visibleRows = scrollTrack / (GameCanvas.lineHeight + 1);
        SpriteSheet.load("allgui", null, false);
        upArrow = SpriteSheet.getSheet("r-2_3", false);
        downArrow = SpriteSheet.getSheet("r-2_2", false);
        // Lists the first unit's skills, matching selectedMember's initial 0.
        loadItems(game.units[0]);
        setKind((byte) 0, (byte) 1);
    }

    /**
     * Builds the list of SkillData entries from the member's item ids and resets the selection.
     * The member must hold at least one positive id, because items[0] is read at the end. Ids
     * of zero or below are skipped.
     */
    private void loadItems(GameUnit unit) {
        short[] currentItems = unit.items;
        // The first pass counts positive ids so items can be sized exactly; ids {5, 0, 9, -1} give
        // cnt 2 and items {byId(5), byId(9)}.
        int cnt = 0;
        int[] used = new int[currentItems.length];
        for (int i = 0; i < used.length; i++) {
            used[i] = currentItems[i];
            if (used[i] <= 0) {
                continue;
            }
            cnt++;
        }
        int j = 0;
        items = new SkillData[cnt];
        for (int i = 0; i < used.length; i++) {
            if (used[i] <= 0) {
                continue;
            }
            // j advances only for kept ids, so items has no gaps and its order follows the
            // member's slot order.
            items[j] = SkillData.byId((short) used[i]);
            j++;
        }
        // Selection and window restart at the top, since the old cursor may lie past the end of
        // the new list.
        cursor = 0;
        scrollOffset = 0;
        wrapLines(items[cursor].description);
    }

    /**
     * Wraps desc to detailWidth - 2, matching the one-pixel inset at which onPaint draws each
     * line, and shows the text from its first line.
     */
    private void wrapLines(String desc) {
        Vector lineVec = new Vector();
        GameCanvas.wrapText(lineVec, desc, detailWidth - 2);
        // copyInto needs an array at least as large as the vector, so the array is sized from
        // lineVec.size().
        lines = new String[lineVec.size()];
        lineVec.copyInto(lines);
        lineScroll = 0;
    }

    /**
     * Opens the submenu for the selected item.
     */
    final void useSelected() {
        if (items == null || items[cursor] == null) {
            return;
        }
        // All three options start enabled; the indices match GameStrings.ItemLabels.
        boolean[] states = {
                false, false, false,

        };
        // A true entry marks an option that cannot act. Upgrade (1) is marked when there is no
        // cost, no next-level id, or fewer stones than the cost. Next-level info (2) is marked
        // when the cost or the next id is missing.
        if (items[cursor].upgradeCost == 0 || items[cursor].nextSkillId == 0
                || party.counters[200] < items[cursor].upgradeCost) {
            states[1] = true;
        }
        if (items[cursor].upgradeCost == 0 || items[cursor].nextSkillId == 0) {
            states[2] = true;
        }
        // Placed at three quarters of the panel width, 3 pixels down: width 240 gives x = 120 + 60
        // = 180.
        Menu contextMenu = new Menu((width / 2) + (width / 4), 3, null,
                GameStrings.ItemLabels, null, null, canvas);
        contextMenu.setDisabled(states);

        contextMenu.setKind((byte) 0, (byte) 1);
        int choice;
        // Choice 0 shows describe() of the current skill wrapped in "#b" and "#".
        if ((choice = Menu.showModal(false, contextMenu, canvas)) == 0) {
            if (items[cursor] != null) {
                SkillData.showDialogTimed("#b" + items[cursor].describe()
                        + "#", 6, (byte) 0, (byte) -1, (byte) 0, canvas,
                        true);
            }
            return;
        }
        if (choice == 1) {
            // Pays the cost, swaps in the next-level skill, writes its id back into the member's
            // items in place of the old one and clears the member's exp.
            party.counters[200] -= items[cursor].upgradeCost;
            // Finds the slot holding the current skill's id; items was built from this same array,
            // so the id is there.
            short[] owned = party.units[selectedMember].items;
            int slot = 0;
            while (owned[slot] != items[cursor].skillId) {
                slot++;
            }
            // Replacing the entry in place keeps cursor and scrollOffset valid, since the list
            // length stays the same.
            items[cursor] = SkillData.byId(items[cursor].nextSkillId);
            owned[slot] =
                    items[cursor].skillId;

            party.units[selectedMember].exp = 0;
            SkillData.showDialog(GameStrings.learned
                    + "#r" + items[cursor].title + "#\uff01", (byte) 0,
                    (byte) -1, canvas, false);
            return;
        }
        if (choice == 2) {
            // Looks up the next level only for display; items and the stone count stay unchanged.
            SkillData sd = SkillData.byId(items[cursor].nextSkillId);

            SkillData.showDialogTimed(sd.describe(), 6, (byte) 0,
                    (byte) -1, (byte) 0, canvas, false);
        }
    }

    /**
     * Returns false for every point.
     */
    public final boolean onPointer(int px, int py) {
        return false;
    }

    public final void onKey(int key) {
        if (isRepeat(key)) return;
        // keys 3 and 9 scroll the description text
        if (key == 51) {
            if (lineScroll >= 1) {
                lineScroll--;
            }
            return;
        }
        if (key == 57) {
            // Stops once the last line is on the page: 7 lines with 2 per page allow lineScroll up
            // to 5.
            if (lineScroll + linesPerPage < lines.length) {
                lineScroll++;
            }
            return;
        }

        // move the selection up
        if (key == 1) {
            // With scrollOffset 0 only the cursor moves, and it stops at 0; when scrollOffset
            // equals cursor the highlight is on the first visible row, so the window moves up with
            // it.
            if (scrollOffset == 0) {
                if (cursor != 0) {
                    cursor--;

                }
            } else if (scrollOffset != cursor) {
                cursor--;
            } else {
                cursor--;
                scrollOffset--;
            }
            // Each move rewraps the new description, which also resets lineScroll to 0.
            wrapLines(items[cursor].description);
            return;
        }
        // move the selection down
        if (key == 2) {
            // While scrollOffset is 0 the window first scrolls once cursor reaches visibleRows:
            // with 8 rows, moving from 7 to 8 sets scrollOffset to 1. The other branch keeps
            // cursor - scrollOffset below visibleRows.
            if (scrollOffset == 0) {
                if (cursor < items.length - 1) {
                    cursor++;
                    if (cursor >= visibleRows) {
                        scrollOffset++;
                    }
                }
            } else if (cursor < items.length - 1) {
                cursor++;
                if (cursor - scrollOffset >= visibleRows) {
                    scrollOffset++;
                }
            }
            wrapLines(items[cursor].description);
            return;
        }
        // switch party member
        if (key == 4) {
            // Switching stays within 0 to unitCount - 1, and loadItems then resets cursor and
            // scroll for the new member.
            if (selectedMember > 0) {
                selectedMember--;
                loadItems(party.units[selectedMember]);

            }
        } else if (key == 8) {
            if (selectedMember < party.unitCount - 1) {
                selectedMember++;
                loadItems(party.units[selectedMember]);

            }
        }
    }

    public final void onPaint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        drawFrame(0, 0, width, height, g);
        // Header line: stones_owned, a colon and the stone count.
        int headerY = y + borderHeight + 1;
        g.setColor(3082754);
        g.drawString(
                GameStrings.stones_owned + ":"
                        + party.counters[200],
                x + borderWidth + 1, headerY, Graphics.TOP | Graphics.LEFT);
        // Two one-pixel lines, dark then light, draw a groove under the header; rowY += 3 then
        // clears both lines plus a one-pixel gap.
        int rowY = headerY + (GameCanvas.lineHeight + 1);
        g.setColor(3682344);
        g.drawLine(textX, rowY, textX + textWidth, rowY);
        g.setColor(13421772);
        g.drawLine(textX, rowY + 1, textX + textWidth, rowY + 1);
        rowY += 3;
        for (int i = 0; i < party.unitCount; i++) {
            // Faces sit side by side with a 2-pixel gap: with 40-pixel cells face i starts i * 42
            // pixels right of x + borderWidth + 2.
            int ax = x + borderWidth + 2 + (i * (faceIcons[party.units[i].unitId].getWidth() + 2));
            if (selectedMember == i) {
                g.setColor(14930355);
                g.fillRect(ax, rowY, faceIcons[party.units[i].unitId].getWidth(),
                        faceIcons[party.units[i].unitId].getHeight());
            }

            g.drawImage(faceIcons[party.units[i].unitId], ax,
                    rowY, Graphics.TOP | Graphics.LEFT);
        }
        // The name row starts one pixel below the face row, measured from faceIcons[0] as in the
        // constructor's layout.
        int nameY = rowY + (faceIcons[0].getHeight() + 1);
        g.setColor(3082754);
        g.drawString(party.units[selectedMember].name, x
                + borderWidth + 1, nameY, Graphics.TOP | Graphics.LEFT);
        g.drawString(GameStrings.upgrade_cost, x + width - borderWidth - 2,
                nameY, Graphics.TOP | Graphics.RIGHT);
        // The list starts two pixels below the name row.
        int listTop = nameY + (GameCanvas.lineHeight + 2);
        int textY = listTop;

        int count = items.length;
        // Draws at most visibleRows items starting at scrollOffset, stopping at the end of the
        // list.
        for (int i = 0; i < visibleRows; i++) {
            int idx = i + scrollOffset;
            if (idx >= count) {
                break;
            }
            if (items[idx] == null) {
                break;
            }
            // The cursor row gets a highlight bar; both branches draw the title on the left and
            // upgradeCost right-aligned.
            if (idx == cursor) {
                g.setColor(14930355);
                g.fillRect(textX, textY, textWidth, GameCanvas.lineHeight);
                g.setColor(3082754);
                g.drawString(items[idx].title, textX, textY, Graphics.TOP | Graphics.LEFT);
                g.drawString(items[idx].upgradeCost + "", textX + textWidth, textY, Graphics.TOP | Graphics.RIGHT);
                g.setColor(3082754);
            } else {
                g.drawString(items[idx].title, textX, textY, Graphics.TOP | Graphics.LEFT);
                g.drawString(items[idx].upgradeCost + "", textX + textWidth, textY, Graphics.TOP | Graphics.RIGHT);
            }
            textY += GameCanvas.lineHeight + 1;
        }

        // The groove lines sit at detailY + 1 and + 2; text starts at detailY + 2 and each later
        // line goes lineHeight + 1 lower, up to linesPerPage lines from lineScroll.
        int detailLineY = detailY + 1;
        g.setColor(3682344);
        g.drawLine(detailX, detailLineY, detailX + detailWidth, detailLineY);
        g.setColor(13421772);
        g.drawLine(detailX, detailLineY + 1, detailX + detailWidth, detailLineY + 1);
        detailLineY++;
        g.setColor(1118481);
        int endLine = lineScroll + linesPerPage;
        for (int i = lineScroll; (i < endLine) && (i < lines.length); i++) {
            g.drawString(lines[i], detailX + 1, detailLineY, Graphics.TOP | Graphics.LEFT);
            detailLineY += GameCanvas.lineHeight + 1;
        }
        // The up arrow is drawn only when rows lie above the window.
        if (scrollOffset > 0) {
            upArrow.draw((width >> 1) - 6, listTop - 12, g);
            upArrow.nextFrame();
        }
        // The down arrow is drawn only when rows remain below: 10 items, offset 1 and 8 rows give
        // 9 > 8, so it is drawn.
        if (!(count - scrollOffset > visibleRows)) {
            return;
        }
        downArrow.draw((width >> 1) - 6, listTop + scrollTrack - 6, g);
        downArrow.nextFrame();
    }
}
