#!/usr/bin/env python3
"""Makes the game's data files, placeholder images and music under src/main/resources.

Run from the project root: python3 tools/make_resources.py
Every image is a blank placeholder of one colour, in the size its reader expects. The binary
formats are the ones their readers fix: SpriteSheet.readSheet (.dat, .frg), Item and SkillData
(/item.dat, /skill.dat), TileMap.readMap (.me) and Rule.readRules (.rule).
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def png(width, height, rgb):
    """A PNG of one colour, or of equal bands side by side for a list of colours (tile strips)."""
    def chunk(kind, data):
        body = kind + data
        return struct.pack('>I', len(data)) + body + struct.pack('>I', zlib.crc32(body) & 0xFFFFFFFF)
    bands = rgb if isinstance(rgb, list) else [rgb]
    row = b'\0' + b''.join(bytes(bands[x * len(bands) // width]) for x in range(width))
    return (b'\x89PNG\r\n\x1a\n'
            + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * height))
            + chunk(b'IEND', b''))


def utf(text):
    data = text.encode('utf-8')
    return struct.pack('>H', len(data)) + data


def write(path, data):
    full = os.path.join(OUT, path.lstrip('/'))
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, 'wb') as f:
        f.write(data)


def sprite_group(group, size, colour, sheets, frames=1, foot=False):
    """/sprite/<group>.dat with one piece image, and per name in sheets a sheet of frames frames.

    The .frg holds a record count, five bytes a record (unused, height, width, x, y) and the PNG;
    the .dat the images, the sequences (borders and parts) and the named sheets. A foot piece
    stands on its anchor, centred (units); otherwise the anchor is its top left corner.
    """
    w, h = size
    x, y = (-(w // 2), -h) if foot else (0, 0)
    write('/sprite/%s.frg' % group, bytes([1, 0, h, w, 0, 0]) + png(w, h, colour))
    # one sequence: borders left, right, top, bottom; one part: image 0, record 0, at x, y
    dat = bytes([1, 0]) + utf(group) + bytes([1, 0]) + struct.pack('>bbbbBBBbb', x, x + w, y, y + h, 1, 0, 0, x, y)
    dat += bytes([len(sheets)])
    for name in sheets:
        dat += utf(name) + bytes([frames]) + bytes(frames)
    write('/sprite/%s.dat' % group, dat)


def table(records, fmt):
    """A one-byte record count, then each record packed by fmt: b/h signed byte/short, u UTF."""
    out = bytes([len(records)])
    for record in records:
        for kind, value in zip(fmt, record):
            out += utf(value) if kind == 'u' else struct.pack('>' + kind, value)
    return out


# Item(DataInputStream): id, name, type, -, price, gender (-1 any), level, description, hpBase,
# mpBase, atkBase, defBase, spdBase, luckBase, atkScale, hpScale, mpScale, level bonus, extra, -,
# slot (1..6 equipment, 0 none), -
ITEM_FORMAT = 'hubbhbbuhhhhhhhhhhhbbb'
ITEMS = [
    (1, '长剑', 1, 0, 120, -1, 1, '寻常铁剑', 0, 0, 8, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0),
    (2, '布衣', 2, 0, 80, -1, 1, '粗布衣裳', 10, 0, 0, 5, 0, 0, 0, 1, 0, 0, 0, 0, 2, 0),
    (3, '头巾', 3, 0, 40, -1, 1, '青布头巾', 0, 0, 0, 3, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0),
    (4, '布鞋', 4, 0, 40, -1, 1, '千层布鞋', 0, 0, 0, 0, 4, 0, 0, 0, 0, 0, 0, 0, 4, 0),
    (5, '玉佩', 5, 0, 200, -1, 2, '温润玉佩', 0, 10, 0, 0, 0, 3, 0, 0, 1, 1, 0, 0, 5, 0),
    (6, '护腕', 6, 0, 60, -1, 1, '皮革护腕', 0, 0, 2, 2, 0, 0, 0, 0, 0, 0, 0, 0, 6, 0),
    (7, '金创药', 0, 0, 30, -1, 1, '恢复生命50点', 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 50, 0, 0, 0),
    (8, '罗裙', 2, 0, 150, 1, 3, '女子衣裙', 20, 0, 0, 6, 0, 0, 0, 2, 0, 0, 0, 0, 2, 0),
    # the shop's first row: game money for real money, priced in yuan
    (9, '游戏币', 0, 0, 2, -1, 1, '获得10000两游戏币', 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0),
]
# SkillData: id, title, description, category (0 single, 1 group), variant (1 heal), level,
# inner-force cost, effect (its sprite eff<n>, and the status: 2 stops the charge, 5 doubles
# it), frame, -, -, power, duration, status time (s), target, stones to upgrade, next level's id
SKILL_FORMAT = 'huubbbhbbbbhbbbhh'
SKILLS = [
    (1, '太极拳', '以柔克刚', 0, 0, 1, 5, 2, -1, 0, 0, 20, 1, 3, 1, 3, 2),
    (2, '太极拳二重', '柔中带刚', 0, 0, 2, 8, 2, -1, 0, 0, 35, 1, 3, 1, 0, 0),
    (3, '回春术', '为一人疗伤', 0, 1, 1, 6, 5, -1, 0, 0, 30, 1, 5, 0, 4, 0),
]

# Rule.conditionArgKinds and Rule.actionArgKinds: 0 byte, 1 int, 2 boolean, 4 short, 5 long, 6 UTF
CONDITION_KINDS = [[0, 0], [0], [6], [0, 0], [0], [0, 0], [0], [0, 0], [0, 0], [0, 0, 0, 4, 4],
                   [0, 0], [4, 0], [0], [4, 0], [0, 4], [0], [6, 0], [0, 0], [], [0, 0], [0, 0],
                   [0, 0], [0, 0], [0, 0], [0, 0], [0]]
ACTION_KINDS = [[6], [0, 0, 0, 0], [6, 4, 0, 0, 0, 0, 2, 0], [0, 6, 0, 0], [], [4, 0], [], [0, 0],
                [6, 0], [0], [0], [], [], [2], [5], [0, 0], [0, 0], [0, 2, 0, 0, 0], [0], [0, 0],
                [4], [4, 0], [1], [0, 2, 0, 0, 0], [6], [6, 0, 4, 0, 0, 0, 2, 0], [0, 6], [0, 0],
                [0], [0], [0, 0, 6, 6], [4, 0, 0], [], [0, 4, 0], [0, 0], [0, 0], [], [6], [38],
                [0, 0], [0, 0, 0, 0, 0], [], [0, 0, 0], [0, 0], [0, 4], [0, 0, 0], [0, 0], []]
PACK = {0: '>b', 1: '>i', 2: '>?', 4: '>h', 5: '>q'}


def args(kinds, values):
    return b''.join(utf(v) if k == 6 else struct.pack(PACK[k], v) for k, v in zip(kinds, values))


def rules(groups):
    """A rule file: groups of rules, each rule ([(type, flag, args)], [(type, args)])."""
    out = bytes([len(groups)])
    for group in groups:
        out += bytes([len(group)])
        for conditions, actions in group:
            out += bytes([len(conditions)])
            for kind, flag, values in conditions:
                out += struct.pack('>bb', kind, flag) + args(CONDITION_KINDS[kind], values)
            out += bytes([len(actions)])
            for kind, values in actions:
                out += struct.pack('>b', kind) + args(ACTION_KINDS[kind], values)
    return out


# condition and action type numbers of Rule
AREA, GLOBAL_STATE, UNIT, WON, LAYOUT = 9, 5, 12, 16, 25
MOVE_UNIT_TO, LOAD_SCENE, MESSAGE, SET_NAME, ADD_UNIT = 40, 24, 25, 26, 17
SET_GLOBAL_STATE, ADD_MONEY, SET_ITEM_COUNT, PLACE, FACE = 15, 22, 44, 45, 46
BATTLE, SET_VALUE = 8, 33


def bandit(unit, x, y):
    """A hostile unit: life 40, attack 14, 12 experience, charge rate 15."""
    return [(ADD_UNIT, [unit, True, 23, x, y]), (SET_NAME, [unit, '山贼']), (SET_VALUE, [unit, 40, 0]),
            (SET_VALUE, [unit, 14, 3]), (SET_VALUE, [unit, 12, 2]), (SET_VALUE, [unit, 15, 4])]


def say(unit, text):
    return (MESSAGE, [text, unit, 0, 0, 0, 0, False, 0])


def scene(name, rows, columns, blocks, door, groups):
    """/map/<name>.me: tiles of /map/tiles.png (0 grass, 1 rock, 2 door), rocks block (0x8000)."""
    cells = [[0] * columns for _ in range(rows)]
    for x, y in blocks:
        cells[y][x] = 1 | 0x8000
    cells[door[1]][door[0]] = 2
    me = bytes([0, columns - 1, rows - 1, 0, 0, 1, 3, 24, 24]) + utf('tiles') + bytes([0])
    me += b''.join(struct.pack('>H', c) for row in cells for c in row)
    write('/map/%s.me' % name, me)
    write('/map/%s.rule' % name, rules(groups))


def midi():
    """A short tune of four notes, MIDI format 0."""
    events = b''
    for note in (60, 64, 67, 72):
        events += b'\x00\x90' + bytes([note, 80]) + b'\x83\x60\x80' + bytes([note, 0])
    events += b'\x00\xff\x2f\x00'
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 480)
            + b'MTrk' + struct.pack('>I', len(events)) + events)


def main():
    # the title and splash screens, full screen on the emulator's default device
    write('/title.png', png(176, 220, (40, 60, 110)))
    write('/logo.png', png(96, 48, (200, 200, 200)))
    write('/splash.png', png(176, 220, (70, 40, 30)))
    # the frame pieces of Panel.drawFrame: a corner, the top edge and the left edge
    write('/tl.png', png(6, 6, (120, 80, 40)))
    write('/t.png', png(6, 6, (150, 100, 50)))
    write('/l.png', png(6, 6, (150, 100, 50)))
    # the arrows: r-2_0 right, r-2_1 left, r-2_2 down, r-2_3 up
    sprite_group('allgui', (12, 12), (250, 210, 60), ['r-2_0', 'r-2_1', 'r-2_2', 'r-2_3'])
    write('/music/0.mid', midi())

    write('/item.dat', table(ITEMS, ITEM_FORMAT))
    write('/skill.dat', table(SKILLS, SKILL_FORMAT))
    # units: heroes r0 (张三丰) and r2 (郭襄), the villagers r22; slots 3 and 7 are mirrored
    unit_sheets = lambda t: ['r%d_%d' % (t, i) for i in (0, 1, 2, 4, 5, 6)]
    sprite_group('r0', (20, 30), (40, 90, 200), unit_sheets(0), 2, True)
    sprite_group('r2', (20, 30), (220, 80, 140), unit_sheets(2), 2, True)
    sprite_group('r22', (20, 30), (120, 160, 60), unit_sheets(22), 2, True)
    sprite_group('r23', (20, 30), (170, 40, 40), unit_sheets(23), 2, True)
    # the battle: its layout, the skills' effects, the action menu's frame and selector frames
    write('/battle/1.png', png(176, 220, (60, 80, 60)))
    sprite_group('eff2', (24, 32), (255, 240, 120), ['eff2'], 4, True)
    sprite_group('eff5', (24, 32), (140, 255, 160), ['eff5'], 4, True)
    write('/warmenuframe.png', png(90, 90, (140, 100, 60)))
    write('/selector.png', png(130, 52, [(250, 210, 60), (250, 240, 160)]))
    sprite_group('special_effect', (16, 16), (255, 255, 255), ['spe_1', 'spe_2', 'spe_5'], 2, True)
    # the party screens: six slot icons, six attribute labels, a face for each unit id 0..3
    write('/equip.png', png(144, 24, [(200, 200, 220), (150, 120, 90), (90, 120, 150), (120, 90, 60), (90, 180, 120), (180, 150, 90)]))
    write('/attributes.png', png(192, 11, [(200, 60, 60), (60, 60, 200), (200, 120, 40), (60, 140, 60), (160, 60, 160), (60, 160, 160)]))
    write('/system_face.png', png(160, 44, [(40, 90, 200), (200, 200, 80), (220, 80, 140), (120, 200, 200)]))
    # the digit strips of FloatText and the party screens: 11 glyphs, 0-9 and +
    write('/num1.png', png(143, 13, (255, 255, 255)))
    write('/num2.png', png(143, 13, (120, 255, 120)))
    write('/map/tiles.png', png(72, 24, [(90, 150, 70), (110, 110, 110), (200, 170, 90)]))
    write('/map/box0.png', png(24, 24, (160, 110, 40)))
    write('/map/box1.png', png(24, 24, (110, 80, 30)))

    # the village: the elder (10) gives a sword and money once, the villager (11) walks to the
    # well; the east door leads to the mountain path
    scene('scene0', 12, 14, [(6, 6), (7, 6), (8, 6), (3, 3)], (13, 5), [
        [([(GLOBAL_STATE, 0, [0, 0])], [(PLACE, [0, 2, 2]), (SET_GLOBAL_STATE, [0, 1])]),
         ([(AREA, 0, [0, 13, 5, 1, 1])], [(LOAD_SCENE, ['scene1']), (PLACE, [0, 1, 5]), (FACE, [0, 3])])],
        [([(UNIT, 0, [10]), (GLOBAL_STATE, 0, [1, 0])],
          [say(10, '年轻人，这把长剑和一些盘缠送给你。'), (SET_ITEM_COUNT, [1, 1]), (ADD_MONEY, [100]),
           (SET_GLOBAL_STATE, [1, 1])]),
         ([(UNIT, 0, [10])], [say(10, '一路小心。')]),
         ([(UNIT, 0, [11])], [say(11, '我去井边打水。'), (MOVE_UNIT_TO, [11, 10, 9, 1, 20])])],
        [([], [(ADD_UNIT, [10, False, 22, 5, 3]), (SET_NAME, [10, '老者']),
               (ADD_UNIT, [11, False, 22, 3, 8]), (SET_NAME, [11, '村民'])])],
    ])
    # the mountain path: the woodcutter (20) and two bandits (31, 32), who fight (battle layout
    # 1) when the hero acts on one; once beaten they stay away; the west door leads back
    woodcutter = [(ADD_UNIT, [20, False, 22, 7, 6]), (SET_NAME, [20, '樵夫'])]
    scene('scene1', 12, 14, [(5, 2), (5, 3), (9, 8)], (0, 5), [
        [([(WON, 0, ['', 0]), (LAYOUT, 0, [1]), (GLOBAL_STATE, 0, [6, 0])], [(SET_GLOBAL_STATE, [6, 1])]),
         ([(AREA, 0, [0, 0, 5, 1, 1])], [(LOAD_SCENE, ['scene0']), (PLACE, [0, 12, 5]), (FACE, [0, 2])])],
        [([(UNIT, 0, [20])], [say(20, '前方就是武当山了。小心山贼！')]),
         ([(UNIT, 0, [31])], [say(31, '此路是我开！'), (BATTLE, ['', 1])]),
         ([(UNIT, 0, [32])], [say(32, '留下买路钱！'), (BATTLE, ['', 1])])],
        [([(GLOBAL_STATE, 0, [6, 0])], woodcutter + bandit(31, 10, 4) + bandit(32, 10, 6)),
         ([], woodcutter)],
    ])


if __name__ == '__main__':
    main()
