#!/usr/bin/env python3
"""Makes the game's data files, placeholder images and music under src/main/resources.

Run from the project root: python3 tools/make_resources.py
Every image is a blank placeholder of one colour, in the size its reader expects. The binary
formats are the ones their readers fix: SpriteSheet.readSheet (.dat, .frg).
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def png(width, height, rgb):
    """A PNG of one colour."""
    def chunk(kind, data):
        body = kind + data
        return struct.pack('>I', len(data)) + body + struct.pack('>I', zlib.crc32(body) & 0xFFFFFFFF)
    row = b'\0' + bytes(rgb) * width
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


def sprite_group(group, piece, size, colour, sheets):
    """/sprite/<group>.dat with one piece image and one one-frame sheet per name in sheets.

    The .frg holds a record count, five bytes a record (unused, height, width, x, y) and the PNG;
    the .dat the images, the sequences (borders and parts) and the named sheets.
    """
    w, h = size
    write('/sprite/%s.frg' % piece, bytes([1, 0, h, w, 0, 0]) + png(w, h, colour))
    dat = bytes([1, 0]) + utf(piece)
    dat += bytes([len(sheets)])
    for i in range(len(sheets)):
        # borders left, right, top, bottom; one part: image 0, record 0, at 0,0
        dat += bytes([i]) + struct.pack('>bbbb', 0, w, 0, h) + bytes([1, 0, 0, 0, 0])
    dat += bytes([len(sheets)])
    for i, name in enumerate(sheets):
        dat += utf(name) + bytes([1, i])
    write('/sprite/%s.dat' % group, dat)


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
    sprite_group('allgui', 'allgui', (12, 12), (250, 210, 60), ['r-2_0', 'r-2_1', 'r-2_2', 'r-2_3'])
    write('/music/0.mid', midi())


if __name__ == '__main__':
    main()
