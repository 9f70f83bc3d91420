/*
 * Holds the game's display text as package-visible static strings and string arrays, all assigned
 * in one static initializer that runs when the class is first used. Single strings serve as
 * labels, prompts, units and suffixes; arrays are read by position, so the order of their entries
 * matters to every caller. InventoryPanel reads stones_owned, upgrade_cost, learned and
 * ItemLabels, and the order of ItemLabels lines up with the disabled-state array built there.
 * Several entries repeat text held elsewhere, and some array slots are empty strings that keep the
 * entries after them at their indices.
 */
package unnamed;

/**
 * Centralized string constants for the game UI.
 */
public final class GameStrings {

    /**
     * Like every field here this is assigned only in the static block and is not final, so a
     * reassignment from any class in the package would change the text for every later reader.
     */
    static String Empty1;

    /**
     * Read by position: 45 entries, indices 0 to 44. Slots 8 to 13, 20, 21 and 32 to 35 are empty
     * strings, so inserting or removing any entry shifts every later index.
     */
    static String[] MainMenuStrings;

    /**
     * Twelve entries read by position; entries 8 and 11 hold identical text.
     */
    static String[] SystemMenuStrings;

    static String status_text;

    static String copyright;

    static String press_any_key;

    /**
     * Holds the same text as MainMenuStrings[15] minus its hyphen, just as sound_true matches
     * MainMenuStrings[14] minus its hyphen.
     */
    static String sound_false;

    static String sound_true;

    static String game_speed_slow;

    static String game_speed_mid;

    static String game_speed_fast;

    static String load_game;

    static String options_title;

    static String no_reward;

    /**
     * The text already ends in a colon, so a value appended directly follows it.
     */
    static String Gold;

    /**
     * Ten entries; entry 0 has the same text as MainMenuStrings[1] and entry 2 the same as
     * equip_item, so a wording change has to be made in each copy.
     */
    static String[] game_menu;

    /**
     * Three entries for the skill menu in InventoryPanel.useSelected: index 0 shows details, 1
     * upgrades, 2 shows the next level. The disabled-state array there and the choice returned by
     * Menu.showModal use these same positions.
     */
    static String[] ItemLabels;

    /**
     * On a successful upgrade InventoryPanel shows this text, then "#r", the new skill title, "#"
     * and a full-width exclamation mark.
     */
    static String learned;

    /**
     * Has no trailing colon; InventoryPanel.onPaint appends ":" and party.counters[200] to form
     * its header line.
     */
    static String stones_owned;

    static String upgrade_cost;

    /**
     * Ends with " HP+", as group_heal does, so an amount appended directly reads as HP+ that
     * amount, e.g. 120 gives "...HP+120".
     */
    static String single_heal;

    /**
     * Ends with an ASCII colon, as group_damage and mp_cost do, so the value follows with no
     * separator.
     */
    static String single_damage;

    static String group_heal;

    static String group_damage;

    static String mp_cost;

    static String not_upgradable;

    /**
     * Three entries with the quantities 1, 5 and 10 written into the text; sell_options has the
     * same three plus a fourth entry with no number.
     */
    static String[] buy_options;

    static String[] sell_options;

    static String buy_label;

    static String sell_label;

    static String money_label;

    static String use_item;

    static String equip_item;

    static String unequip_item;

    /**
     * Three entries; the first two are one character long and the third is three.
     */
    static String[] gender_labels;

    static String required_level;

    static String required_gender;

    static String level_suffix;

    /**
     * Fifteen labels, each built as one character, two spaces, one character and a colon, so every
     * label has the same character count.
     */
    static String[] status_labels;

    /**
     * Six entries; the first four have their figures written into the text as literal digits, so
     * changing those rules elsewhere leaves these texts unchanged.
     */
    static String[] attributes;

    static String not_equippable;

    static String equip_condition;

    static String overwrite_prompt;

    static String saved_prompt;

    /**
     * Its text is the first two characters of member_names[0].
     */
    static String default_name;

    static String exit_prompt;

    static String already_equipped;

    static String empty_slot;

    static String no_items;

    static String escaped_prompt;

    static String noescaped_prompt;

    static String value_added;

    static String tip_title;

    static String obtained;

    static String liang_unit;

    static String count_unit;

    /**
     * Four entries; activate_second_prompt contains the text of entry 2 and activate_third_prompt
     * that of entry 3, so renaming a member means editing those prompts too.
     */
    static String[] member_names;

    static String joined_party;

    static String member_dead;

    static String all_revived;

    static String battle_won;

    static String exp_gained;

    static String points_unit;

    static String level_up_to;

    static String activate_second_prompt;

    static String activate_third_prompt;

    static String left_party;

    static String battle_over;

    static {
        Empty1 = "\u65e0";
        // Only indices 0 to 32 carry position comments; the nine entries at 36 to 44 follow the
        // empty strings at 32 to 35. Entries 26 and 27 hold the same text, as do 1 and 28.
        MainMenuStrings = new String[]{
                "\u4eba\u7269", // 0: 人物
                "\u7269\u54c1", // 1: 物品
                "\u6b66\u529f", // 2: 武功
                "\u7cfb\u7edf", // 3: 系统
                "\u4fdd\u5b58", // 4: 保存
                "\u52a0\u8f7d", // 5: 加载
                "\u9009\u9879", // 6: 选项
                "\u9000\u51fa", // 7: 退出
                "", // 8:

                "", // 9:
                "", // 10:
                "", // 11:
                "", // 12:
                "", // 13:

                "\u58f0\u97f3-\u5df2\u5f00", // 14: 声音-已开
                "\u58f0\u97f3-\u5df2\u5173", // 15: 声音-已关
                "\u79fb\u52a8\u901f\u5ea6-\u6162", // 16: 移动速度-慢
                "\u79fb\u52a8\u901f\u5ea6-\u5feb", // 17: 移动速度-快
                "\u79fb\u52a8\u901f\u5ea6-\u4e2d", // 18: 移动速度-中

                "\u4efb\u52a1", // 19: 任务
                "", // 20:
                "", // 21:
                "\u4f7f\u7528", // 22: 使用
                "\u4e22\u5f03", // 23: 丢弃

                "\u88c5\u5907", // 24: 装备
                "\u8d2d\u4e70", // 25: 购买
                "\u653b\u51fb", // 26: 攻击
                "\u653b\u51fb", // 27: 攻击
                "\u7269\u54c1", // 28: 物品

                "\u5546\u5e97", // 29: 商店
                "\u4f11\u606f", // 30: 休息
                "\u9003\u8dd1", // 31: 逃跑
                "", // 32:
                "",

                "",
                "",
                "\u5f00\u901a\u6c38\u4e45\u53cc\u500d\u7ecf\u9a8c",
                "\u53cc\u500d\u7269\u54c1\u6389\u843d\u6982\u7387",
                "\u83b7\u5f9710000\u4e24\u6e38\u620f\u5e01",
                "\u83b7\u5f97100\u4e2a\u4e39\u7530\u77f3",
                "\u6240\u6709\u89d2\u8272\u8fde\u53473\u7ea7",
                "\u83b7\u5f97\u907f\u602a\u6212\u6307",
                "\u83b7\u5f97\u901f\u5ea6\u4e4b\u978b",
                "\u6b7b\u4ea1\u590d\u6d3b",
                "\u5f00\u901a\u7b2c2\u30013\u4e2a\u5b58\u6863"

        };
        SystemMenuStrings = new String[]{
                "\u65e7\u7684\u56de\u5fc6",
                "\u65b0\u7684\u6545\u4e8b",
                "\u6e38\u620f\u8bbe\u7f6e",
                "\u6e38\u620f\u5e2e\u52a9",
                "\u9000\u51fa\u6e38\u620f",
                "\u5173\u4e8e",
                "\u6e38\u620f\u793e\u533a",
                "\u641c\u72d0\u6e38\u620f\u4e2d\u5fc3",
                "\u66f4\u591a\u6e38\u620f",
                "QQ\u6e38\u620f\u4e2d\u5fc3",
                "QQ\u6e38\u620f\u79ef\u5206",
                "\u66f4\u591a\u6e38\u620f"
        };
        status_text = "\u884c\u52a8\u4e2d";
        copyright = "\u00a9 2009 \u661f\u8fb0\u5de5\u4f5c\u5ba4";
        press_any_key = "\u6309\u4efb\u610f\u952e\u7ee7\u7eed";
        sound_false = "\u58f0\u97f3\u5df2\u5173";
        sound_true = "\u58f0\u97f3\u5df2\u5f00";
        // game_speed_slow, game_speed_fast and game_speed_mid hold the same text as
        // MainMenuStrings[16], [17] and [18].
        game_speed_slow = "\u79fb\u52a8\u901f\u5ea6-\u6162";
        game_speed_mid = "\u79fb\u52a8\u901f\u5ea6-\u4e2d";
        game_speed_fast = "\u79fb\u52a8\u901f\u5ea6-\u5feb";
        load_game = "\u52a0\u8f7d\u5b58\u6863";
        options_title = "\u8bbe\u7f6e";
        no_reward = "\u6682\u65f6\u6ca1\u6709\u83b7\u5f97\u79f0\u53f7\uff01";
        Gold = "\u91d1\u94b1:";
        game_menu = new String[]{
                "\u7269\u54c1",
                "\u5c5e\u6027",
                "\u88c5\u5907",
                "\u6b66\u529f",
                "\u79f0\u53f7",
                "\u5546\u57ce",
                "\u5b58\u6863",
                "\u8bfb\u6863",
                "\u8bbe\u7f6e",
                "\u9000\u51fa"

        };
        ItemLabels = new String[]{
                "\u6b66\u529f\u8be6\u7ec6\u4fe1\u606f",
                "\u5347\u7ea7",
                "\u4e0b\u4e00\u7ea7\u6b66\u529f\u4fe1\u606f"

        };
        learned = "\u5df2\u4e60\u5f97";
        stones_owned = "\u62e5\u6709\u4e39\u7530\u77f3";
        // Drawn right-aligned as the header of the cost column, whose numbers come from
        // SkillData.upgradeCost.
        upgrade_cost = "\u5347\u7ea7\u9700\u4e39\u7530\u77f3";
        single_heal = "\u5355\u4f53\u533b\u7597 HP+";
        single_damage = "\u5355\u4f53\u4f24\u5bb3 \u653b\u51fb\u52a0\u6210:";
        group_heal = "\u7fa4\u4f53\u533b\u7597 HP+";
        group_damage = "\u7fa4\u4f53\u4f24\u5bb3 \u653b\u51fb\u52a0\u6210:";
        mp_cost = "\u5185\u529b\u6d88\u8017:";
        not_upgradable = "\u4e0d\u53ef\u5347\u7ea7";
        buy_options = new String[]{
                "\u8d2d\u4e701\u4e2a",
                "\u8d2d\u4e705\u4e2a",
                "\u8d2d\u4e7010\u4e2a"
        };
        sell_options = new String[]{
                "\u5356\u51fa1\u4e2a",
                "\u5356\u51fa5\u4e2a",
                "\u5356\u51fa10\u4e2a",
                "\u5356\u51fa\u5168\u90e8"
        };
        buy_label = "\u4e70";
        sell_label = "\u5356";
        money_label = "\u94b1";
        use_item = "\u4f7f\u7528";
        equip_item = "\u88c5\u5907";
        unequip_item = "\u5378\u4e0b";
        gender_labels = new String[]{
                "\u7537",
                "\u5973",
                "\u674e\u5b87\u6625"
        };
        required_level = "\u8981\u6c42\u7b49\u7ea7";
        required_gender = "\u8981\u6c42\u6027\u522b";
        level_suffix = "\u7ea7";
        status_labels = new String[]{
                "\u540d  \u79f0:",
                "\u6027  \u522b:",
                "\u7b49  \u7ea7:",
                "\u7ecf  \u9a8c:",
                "\u751f  \u547d:",
                "\u5185  \u529b:",
                "\u7269  \u653b:",
                "\u672f  \u653b:",
                "\u7269  \u9632:",
                "\u672f  \u9632:",
                "\u529b  \u91cf:",
                "\u4f53  \u8d28:",
                "\u667a  \u529b:",
                "\u654f  \u6377:",
                "\u610f  \u5fd7:"
        };
        attributes = new String[]{
                "\u529b\u91cf\u5c5e\u6027\u6bcf\u589e\u52a01\uff0c\u7269\u7406\u653b\u51fb\u5c31\u4f1a\u589e\u52a03",
                "\u667a\u529b\u5c5e\u6027\u6bcf\u589e\u52a01\uff0c\u6cd5\u672f\u653b\u51fb\u5c31\u4f1a\u589e\u52a03",
                "\u4f53\u8d28\u5c5e\u6027\u6bcf\u589e\u52a01\uff0c\u751f\u547d\u503c\u5c31\u4f1a\u589e\u52a08\uff0c\u7269\u7406\u9632\u5fa1\u4f1a\u589e\u52a02",
                "\u610f\u5fd7\u5c5e\u6027\u6bcf\u589e\u52a01\uff0c\u5185\u529b\u503c\u5c31\u4f1a\u589e\u52a06\uff0c\u6cd5\u672f\u9632\u5fa1\u4f1a\u589e\u52a02",
                "\u5df2\u7ecf\u5b66\u4f1a\u7684\u6b66\u529f\u53ef\u4ee5\u901a\u8fc7\u4e00\u5b9a\u6570\u91cf\u7684\u4e39\u7530\u77f3\u6765\u5347\u7ea7\uff0c\u63d0\u9ad8\u5176\u5a01\u529b",
                "\u5728\u6e38\u620f\u83dc\u5355\u91cc\u53ef\u4ee5\u67e5\u770b\u5df2\u7ecf\u83b7\u5f97\u7684\u79f0\u53f7\uff0c\u6709\u4e9b\u79f0\u53f7\u9700\u8981\u8d39\u5f88\u5927\u529b\u6c14\u624d\u80fd\u83b7\u5f97"
        };
        not_equippable = "\u8fd8\u6ca1\u6709\u8fbe\u5230\u88c5\u5907";
        equip_condition = "\u7684\u6761\u4ef6";
        overwrite_prompt = "\u4f60\u786e\u5b9a\u8981\u8986\u76d6\u539f\u6765\u7684\u8bb0\u5f55\u5417?";
        saved_prompt = "\u8bb0\u5f55\u5df2\u7ecf\u4fdd\u5b58!";
        default_name = "\u5f20\u4e09";
        exit_prompt = "\u4f60\u786e\u5b9a\u8981\u9000\u51fa\u6e38\u620f\u5417\uff1f";
        already_equipped = "\u5df2\u7ecf\u88c5\u5907\u4e86";
        empty_slot = "\u7a7a";
        no_items = "\u65e0\u7269\u54c1";
        escaped_prompt = "\u9003\u8dd1\u6210\u529f";
        noescaped_prompt = "\u9003\u8dd1\u5931\u8d25";
        value_added = "\u589e\u503c\u670d\u52a1";
        tip_title = "\u6e29\u99a8\u63d0\u793a";
        obtained = "\u83b7\u5f97";
        liang_unit = "\u4e24";
        count_unit = "\u4e2a";
        member_names = new String[]{
                "\u5f20\u4e09\u4e30",
                "\u6f58\u79cb\u8749",
                "\u90ed\u8944",
                "\u9648\u5929\u5b9d"
        };
        joined_party = "\u52a0\u5165\u4e86\u961f\u4f0d";
        member_dead = "\u89d2\u8272\u5df2\u6b7b\uff0c\u8bf7\u63d0\u8fdb\u5ea6";
        all_revived = "\u6240\u6709\u89d2\u8272\u5df2\u7ecf\u590d\u6d3b\uff0c\u5e76\u83b7\u5f97\u4e86\u8be5\u573a\u6218\u6597\u7684\u80dc\u5229\uff01";
        battle_won = "\u6218\u6597\u80dc\u5229";
        exp_gained = "\u6240\u6709\u89d2\u8272\u83b7\u5f97\u7ecf\u9a8c";
        points_unit = "\u70b9";
        level_up_to = "\u7684\u7b49\u7ea7\u5347\u5230\u4e86";
        activate_second_prompt = "\u662f\u5426\u6fc0\u6d3b\u90ed\u8944\u6210\u4e3a\u6218\u6597\u961f\u5458\uff1f";
        activate_third_prompt = "\u662f\u5426\u6fc0\u6d3b\u9648\u5929\u5b9d\u6210\u4e3a\u6218\u6597\u961f\u5458\uff1f";
        left_party = "\u79bb\u5f00\u4e86\u961f\u4f0d";
        battle_over = "\u6218\u6597\u7ed3\u675f";
    }

    /**
     * Has no body; every field is static, so an instance carries no state of its own.
     */
    public GameStrings() {
    }
}
