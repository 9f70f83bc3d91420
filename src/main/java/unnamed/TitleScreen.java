/*
 * Runs the title screen in three steps. First a black curtain opens from the middle over the title
 * image. Then a prompt blinks until a key is pressed. Last, a carousel shows one menu label at a
 * time; its confirm key dispatches by action id to load game, new game, options, the about text,
 * exit or credits. The state moves from 0 to 1 inside onPaint and from 1 to 2 inside onKey, and
 * every onKey call advances frameTick and paints directly. Options and points dialogs are pushed
 * onto the canvas and report back through onSelect and onBack.
 */
package unnamed;

import app.sprite.ActionListener;
import app.sprite.GameCanvas;
import app.sprite.Panel;
import app.sprite.SpriteSheet;
import app.sprite.Widget;
import app.sprite.ui.Menu;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TitleScreen implements Widget, ActionListener {

    private GameCanvas gameCanvas;
    /**
     * Maps each menu position to an action id; index 0 is padding, so position i reads index i +
     * 1.
     */
    private byte[] menuActions;
    private int screenWidth;
    private int screenHeight;
    private Menu dialog;
    /**
     * Static, so it is shared by every instance and keeps the last highlighted item when a new
     * TitleScreen is created.
     */
    private static int selectedIndex;
    /**
     * Cached in init and refreshed in onShow; onKey passes it to onPaint, which draws with the
     * canvas's own Graphics instead.
     */
    private Graphics graphics;
    private Image titleImage;
    private String[] menuLabels;
    private int menuCount;
    private byte state; // 0=开场动画, 1=按任意键, 2=菜单选择
    private SpriteSheet leftArrow;
    private SpriteSheet rightArrow;
    /**
     * Computed once from label 0 only, so the arrows keep the same spacing whatever label is
     * shown.
     */
    private int labelWidth;
    private Menu infoDialog;
    /**
     * Counts 0..16 and then wraps, giving 17 ticks; the prompt and arrows show while it is below
     * 8.
     */
    private int frameTick;
    private int curtainOffset = 0; // 黑幕开场动画的偏移量
    private int curtainSpeed = 20; // 黑幕开场动画的速度
    private boolean paused; // 是否已暂停

    /**
     * Must run before the other callbacks, since it builds the labels, loads the arrow sprites and
     * title image, and sets state 0; load failures are caught and printed.
     */
    public final void init(GameCanvas canvas) {
        this.gameCanvas = canvas;
        this.graphics = canvas.getGraphics();
        this.screenWidth = GameCanvas.screenWidth;
        this.screenHeight = GameCanvas.screenHeight;
        canvas.prepare();

        try {
            SpriteSheet.load("allgui", null, false);
            leftArrow = SpriteSheet.getSheet("r-2_1", false);
            rightArrow = SpriteSheet.getSheet("r-2_0", false);

            // 第一个元素不对应菜单项，菜单项从下标1开始
            this.menuActions = new byte[]{-1, 0, 1, 2, 3, 5, 4};
            // Seven entries give six labels. For example, label 4 is
            // SystemMenuStrings[menuActions[5]], which is SystemMenuStrings[5].
            this.menuCount = menuActions.length - 1;
            this.menuLabels = new String[menuCount];
            for (int menuIndex = 0; menuIndex < this.menuCount; ++menuIndex) {
                this.menuLabels[menuIndex] = GameStrings.SystemMenuStrings[menuActions[menuIndex + 1]];
            }

            this.titleImage = GameCanvas.loadImage("/title.png");
            this.state = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Sits outside the try, so it runs even when loading throws.
        Game.setup((byte) 0, (byte) 1);
        this.labelWidth = GameCanvas.textWidth(this.menuLabels[0]) + 32;
    }

    /**
     * Uses the same switchTo call that onKey and onBack use when they return control to the title.
     */
    public final void onEnter() {
        this.gameCanvas.switchTo((byte) 0, (byte) -1);
    }

    /**
     * Dropping the image reference lets the collector free it before Game shuts down with code
     * 100.
     */
    public final void onExit() {
        this.titleImage = null;
        Game.shutdown((byte) 100);
        // 强制清理内存
        System.gc();
        try {
            Thread.sleep(20L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * In state 0 keys are ignored but still tick and repaint, which is what drives the curtain. In
     * state 1 any nonzero key opens the menu and returns early, skipping the tick and paint at the
     * end. In state 2, key 4 steps back, 8 steps forward and 16 or 32 confirms.
     */
    public final void onKey(int key) {
        if (this.state != 0) {
            if (this.state == 1) {
                if (key != 0) {
                    this.state = 2;
                    this.gameCanvas.requestRepaint();
                    this.gameCanvas.switchTo((byte) 0, (byte) -1);
                    return;
                }
            } else if (this.state == 2) {
                if (key == 4) {
                    --selectedIndex;
                    // Wraps around: pressing 4 at item 0 moves to item menuCount - 1, which is 5.
                    if (selectedIndex < 0) {
                        selectedIndex = this.menuCount - 1;
                    }
                } else if (key == 8) {
                    ++selectedIndex;
                    if (selectedIndex >= this.menuCount) {
                        selectedIndex = 0;
                    }
                } else if (key == 16 || key == 32) {
                    // The + 1 skips the padding, so item 0 gives action 0.
                    byte actionId = this.menuActions[selectedIndex + 1];

                    switch (actionId) {
                        case 0: // 选择存档并进入游戏
                            // Save flags sit in settings[1..3]; if any is nonzero, the slot picker
                            // is shown.
                            byte[] saveFlags = new byte[]{Game.settings[1], Game.settings[2], Game.settings[3]};
                            boolean hasExistingSaves = false;

                            for (int slotIdx = 0; slotIdx < saveFlags.length; slotIdx++) {
                                if (saveFlags[slotIdx] != 0) {
                                    hasExistingSaves = true;
                                    break;
                                }
                            }

                            if (hasExistingSaves) {
                                String[] saveSlots = new String[]{Game.slotLabels[0], Game.slotLabels[1], Game.slotLabels[2]};
                                Menu saveSelectionMenu = new Menu(this.screenWidth, saveSlots.length + 1, GameStrings.load_game, saveSlots, null, null, this.gameCanvas);
                                saveSelectionMenu.setKind((byte) 0, (byte) 1);

                                int selectedSlot = Menu.showModal(false, saveSelectionMenu, this.gameCanvas);
                                // A result of -1 means cancelled. Only a slot whose flag is
                                // exactly 1 is loaded, and any other pick leaves the title as it
                                // was. pendingChoice holds the slot index, or -1 for a new game,
                                // before widget 4 takes over.
                                if (selectedSlot != -1 && Game.settings[selectedSlot + 1] == 1) {
                                    Game.pendingChoice = (byte) selectedSlot;
                                    this.gameCanvas.setWidget((byte) 4);
                                }
                            } else {
                                Game.pendingChoice = (byte) -1;
                                this.gameCanvas.setWidget((byte) 4);
                            }
                            break;
                        case 1: // 不读取存档直接进入游戏
                            Game.pendingChoice = (byte) -1;
                            this.gameCanvas.setWidget((byte) 4);
                            break;
                        case 2: // 选项
                            // Speed 0, or any value other than 1 and 2, is shown as slow.
                            String speedText = GameStrings.game_speed_slow;
                            if (Game.getSpeed() == 1) {
                                speedText = GameStrings.game_speed_mid;
                            } else if (Game.getSpeed() == 2) {
                                speedText = GameStrings.game_speed_fast;
                            }

                            String[] optionValues = new String[]{Game.isSoundOn() ? GameStrings.sound_true : GameStrings.sound_false, speedText};
                            // Row 0 is sound and row 1 is speed, the same indexes onSelect tests;
                            // this screen listens for the results.
                            this.dialog = new Menu(this.screenWidth, 3, GameStrings.options_title, optionValues, null, new int[]{0, 1}, this.gameCanvas);
                            this.dialog.setListener(this);
                            this.dialog.setKind((byte) 0, (byte) 1);
                            this.gameCanvas.push(this.dialog);
                            break;
                        case 3: // 故事简介与操作说明
                            String aboutText = "故事简介：\n武当老真人----太极张三丰，究竟象征着什么？是浑圆的太极拳、翻飞的真武剑，还是旋转的阴阳轮？这位中国武林传奇人物，他的少年生活究竟是怎样的？在这款RPG游戏中，年少的张三丰与郭靖的小女儿郭襄一起，奔走于大宋的破碎山河中，面对蒙元帝国的入侵，她们共同经历了患难与背叛、痛苦与无奈，生离与死别。他们遍历了峨嵋、武当、少林这些名山古刹，习得了无上的武功。游戏中壮观的风景、恢宏的场面和结合了动作类游戏特点的暴击操作，把玩家带入一个梦幻般的武侠世界。\n操作说明：\n- 左右软键：\n  弹出/关闭游戏菜单\n- 方向键和2,4,6,8数字键：\n  移动人物/光标\n- 确认键和数字5键\n  交互/选定\n\n游戏发行：\n青松互娱\n客服电话：\n000-00000000";
                            SkillData.showDialogTimed(aboutText, 8, (byte) -1, (byte) 1, (byte) 0, this.gameCanvas, true);
                            break;
                        case 4: // 退出
                            // Exits only when the prompt is confirmed; if exitGame throws, the
                            // error is printed and the title stays.
                            if (SkillData.showDialog(GameStrings.exit_prompt, (byte) 0, (byte) 1, this.gameCanvas, true)) {
                                try {
                                    this.gameCanvas.exitGame();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                        case 5: // 制作人员
                            // After showText returns, switchTo hands control back to the title.
                            this.gameCanvas.requestRepaint();
                            this.gameCanvas.prepare();
                            this.gameCanvas.showText("游戏策划：\n张甲 \n程序设计：\n李乙\n场景设计：\n王丙\n人物设计：\n赵丁 \n© 示例工作室 2009\n", 60L);
                            this.gameCanvas.switchTo((byte) 0, (byte) -1);
                            break;
                        case 7: // 打开外部游戏页面后退出
                            try {
                                this.gameCanvas.getMidlet().platformRequest("http://wap.sohu.com/game/home.do?fr=yxzx");
                                this.gameCanvas.exitGame();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        case 8: // 确认后访问游戏专区网站并退出
                            if (SkillData.showDialog("你要退出游戏并访问青松游戏专区网站吗？", (byte) 0, (byte) 1, this.gameCanvas, true)) {
                                try {
                                    this.gameCanvas.getMidlet().platformRequest("http://wap.games.example/CompanyInfo.asp?pageno=1&ID=5");
                                    this.gameCanvas.exitGame();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                        case 9: // QQ游戏中心
                            if (SkillData.showDialog("你要退出游戏并访问QQ游戏中心吗？", (byte) 0, (byte) 1, this.gameCanvas, true)) {
                                try {
                                    this.gameCanvas.getMidlet().platformRequest("http://3g.qq.com/forward.jsp?from=kjavagame&bid=4");
                                    this.gameCanvas.exitGame();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                        case 10: // QQ游戏积分菜单
                            String[] pointsMenu = new String[]{"积分规则", "游戏积分查询", "QQ游戏积分上传", "QQ手游PK台"};
                            this.infoDialog = new Menu(this.screenWidth, 5, "QQ游戏积分", pointsMenu, null, null, this.gameCanvas);
                            this.infoDialog.setListener(this);
                            this.infoDialog.setKind((byte) 0, (byte) 1);
                            this.gameCanvas.push(this.infoDialog);
                            break;
                    }
                }
                // Requested after every key in the menu state, including keys nobody handles.
                this.gameCanvas.requestRepaint();
            }
        }

        if (++this.frameTick > 16) {
            this.frameTick = 0;
        }

        this.onPaint(this.graphics);
    }

    public final void onPaint(Graphics graphics) {
        Graphics canvasGraphics;
        if ((canvasGraphics = this.gameCanvas.getGraphics()) == null) {
            return;
        }

        GameCanvas.screenWidth = this.gameCanvas.getWidth();
        GameCanvas.screenHeight = this.gameCanvas.getHeight();
        this.screenWidth = GameCanvas.screenWidth;
        this.screenHeight = GameCanvas.screenHeight;
        canvasGraphics.setColor(0);
        canvasGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);

        if (this.titleImage != null) {
            canvasGraphics.drawImage(this.titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

        if (GameStrings.copyright != null) {
            GameCanvas.drawText(GameStrings.copyright, this.screenWidth >> 1, this.screenHeight - GameCanvas.fontHeight - 2, 16777215, 0, Graphics.HCENTER | Graphics.TOP, canvasGraphics);
        }

        if (this.state == 0) { // 开场动画- 黑幕
            canvasGraphics.setColor(0);
            // Two black bands cover the halves except a gap of 2 × curtainOffset around the
            // centre. The offset grows after the bands are drawn.
            canvasGraphics.fillRect(0, 0, this.screenWidth, (this.screenHeight >> 1) - curtainOffset);
            canvasGraphics.fillRect(0, (this.screenHeight >> 1) + curtainOffset, this.screenWidth, (this.screenHeight >> 1) - curtainOffset);
            curtainOffset += curtainSpeed;
            // The speed drops by 3 each frame down to 5: 20, 17, 14, 11, 8, 5. With height 320,
            // the offset reaches 75 after six frames and 160 after 17 more, so the curtain clears
            // at frame 23.
            if (curtainSpeed > 5) {
                curtainSpeed -= 3;
                if (curtainSpeed < 5) curtainSpeed = 5;
            }
            if (curtainOffset >= (this.screenHeight >> 1)) {
                // frameTick is reset so the prompt starts in its visible phase.
                this.state = 1;
                this.frameTick = 0;
            }
        } else if (this.state == 1) {
            if (this.frameTick < 8) {
                // The prompt sits at three quarters of the screen height.
                GameCanvas.drawText(GameStrings.press_any_key, this.screenWidth >> 1, (this.screenHeight >> 1) + (this.screenHeight >> 2), 16777215, 0, Graphics.HCENTER | Graphics.TOP, canvasGraphics);
            }
        } else if (this.state == 2) {
            int menuY = this.screenHeight - GameCanvas.fontHeight * 3 - GameCanvas.lineGap;
            GameCanvas.drawText(this.menuLabels[selectedIndex], this.screenWidth >> 1, menuY, 16777215, 0, Graphics.HCENTER | Graphics.TOP, canvasGraphics);

            if (this.frameTick < 8) {
                // The arrows flank the centred label. With width 240 and labelWidth 80, the left
                // arrow is at (160 >> 1) - 16 = 64 and the right at (320 >> 1) + 4 = 164.
                this.leftArrow.draw(((this.screenWidth - labelWidth) >> 1) - 12 - 4, menuY - 2, canvasGraphics);
                this.rightArrow.draw(((this.screenWidth + labelWidth) >> 1) + 4, menuY - 2, canvasGraphics);
            }
        }
    }

    /**
     * Pointer input is not handled here; returning false reports that.
     */
    public final boolean onPointer(int x, int y) {
        return false;
    }

    /**
     * Reacts only to the options dialog. Row 0 toggles sound, and row 1 cycles speed 0 → 1 → 2 →
     * 0, with any other value going to 0. The row label is rewritten with the dialog's current
     * value.
     */
    public final void onSelect(Panel panel) {
        if (panel == this.dialog) {
            if (this.dialog.getSelected() == 0) {
                if (Game.isSoundOn()) {
                    Game.setSound((byte) 0, false);
                    this.dialog.setLabel(GameStrings.sound_false, this.dialog.getValue());
                } else {
                    Game.setSound((byte) 1, false);
                    this.dialog.setLabel(GameStrings.sound_true, this.dialog.getValue());
                }
            } else if (this.dialog.getSelected() == 1) {
                if (Game.getSpeed() == 0) {
                    Game.setSpeed((byte) 1);
                    this.dialog.setLabel(GameStrings.game_speed_mid, this.dialog.getValue());
                } else if (Game.getSpeed() == 1) {
                    Game.setSpeed((byte) 2);
                    this.dialog.setLabel(GameStrings.game_speed_fast, this.dialog.getValue());
                } else {
                    Game.setSpeed((byte) 0);
                    this.dialog.setLabel(GameStrings.game_speed_slow, this.dialog.getValue());
                }
            }
            this.gameCanvas.requestRepaint();
        }
    }

    /**
     * Clearing the field means the next confirm builds a fresh dialog; panels other than these two
     * are ignored.
     */
    public final void onBack(Panel panel) {
        if (panel == this.dialog) {
            this.dialog = null;
            this.gameCanvas.closeDialog();
            this.gameCanvas.requestRepaint();
            this.gameCanvas.switchTo((byte) 0, (byte) -1);
        } else if (panel == this.infoDialog) {
            this.infoDialog = null;
            this.gameCanvas.closeDialog();
            this.gameCanvas.requestRepaint();
            this.gameCanvas.switchTo((byte) 0, (byte) -1);
        }
    }

    /**
     * The menu key behaves the same as confirm.
     */
    public final void onMenu(Panel panel) {
        onSelect(panel);
    }

    /**
     * Undoes onHide(): it runs only after a pause and refreshes the graphics handle. Music resumes
     * only when bit 0 of settings[0] is set.
     */
    public final void onShow() {
        if (!this.paused) {
            return;
        }
        this.graphics = this.gameCanvas.getGraphics();
        if ((Game.settings[0] & 1) != 0) {
            SoundPlayer.resume();
        }
        this.paused = false;
    }

    /**
     * The paused flag makes this run once per hide, and it lets onShow tell whether there is
     * anything to undo.
     */
    public final void onHide() {
        if (this.paused) {
            return;
        }
        SoundPlayer.pause();
        this.paused = true;
    }
}
