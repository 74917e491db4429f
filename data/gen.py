#!/usr/bin/env python3
"""Writes every binary data file of the game into src/main/resources/bin/ (placeholder art).

Run: python3 data/gen.py   (stdlib only). Formats: big-endian, as read by DataInputStream in
TileMap.load (map.bin), BattleUi.loadLayout (uiform.bin), UiFormRenderer (uiform_1.bin) and
GameData.loadAnimations / AnimBuffer.read (uires_1.bin, anim.bin). A re-parse check runs at the end.
"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'bin')


def S(*v): return struct.pack('>%dh' % len(v), *v)
def I(*v): return struct.pack('>%di' % len(v), *v)
def B(*v): return struct.pack('>%db' % len(v), *v)
def U(s):
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b
def put(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)
def dark(c, f=0.45): return sum(int((c >> s & 255) * f) << s for s in (16, 8, 0))
def light(c, f=0.5): return sum(int((c >> s & 255) + (255 - (c >> s & 255)) * f) << s for s in (16, 8, 0))

# ---------------------------------------------------------------- images
class Img:
    def __init__(s, w, h, col=None):
        s.w, s.h, s.px = w, h, bytearray(w * h * 4)
        if col is not None:
            s.rect(0, 0, w, h, col)

    def rect(s, x, y, w, h, c, a=255):
        x0, x1, row = max(x, 0), min(x + w, s.w), bytes((c >> 16 & 255, c >> 8 & 255, c & 255, a))
        for yy in range(max(y, 0), min(y + h, s.h)):
            if x1 > x0:
                i = (yy * s.w + x0) * 4
                s.px[i:i + (x1 - x0) * 4] = row * (x1 - x0)

    def dot(s, x, y, c): s.rect(x, y, 1, 1, c)

    def mask(s, ox, oy, pts, ink, line=0):
        """Pixels pts (set of (x,y)) in ink with a one-pixel outline in line (None = no outline)."""
        if line is not None:
            for x, y in pts:
                for dx in (-1, 0, 1):
                    for dy in (-1, 0, 1):
                        if (x + dx, y + dy) not in pts:
                            s.dot(ox + x + dx, oy + y + dy, line)
        for x, y in pts:
            s.dot(ox + x, oy + y, ink)

    def save(s, name):
        raw = b''.join(b'\0' + bytes(s.px[y * s.w * 4:(y + 1) * s.w * 4]) for y in range(s.h))
        def chunk(t, d): return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
        put(name + '.png', b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', s.w, s.h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def rows2pts(rows): return {(x, y) for y, r in enumerate(rows) for x, ch in enumerate(r) if ch == '#'}


class Sheet:
    """A sprite bank: frames packed in rows into one PNG; AnimBuffer format on save()."""
    def __init__(s, name, width=256):
        s.name, s.width, s.frames, s.jobs, s.keys = name, width, [], [], {}
        s.x = s.y = s.rowh = 0

    def add(s, key, w, h, paint):
        if key not in s.keys:
            if s.x + w > s.width:
                s.x, s.y, s.rowh = 0, s.y + s.rowh + 1, 0
            s.frames.append((s.x, s.y, w, h))
            s.jobs.append((s.x, s.y, paint))
            s.x, s.rowh = s.x + w + 1, max(s.rowh, h)
            s.keys[key] = len(s.frames) - 1
        return s.keys[key]

    def box(s, c, w, h, e=None):
        e = dark(c) if e is None else e
        return s.add(('b', c, w, h, e), w, h, lambda g, x, y: (g.rect(x, y, w, h, e), g.rect(x + 1, y + 1, w - 2, h - 2, c)))

    def ring(s, c, w, h, t=1):
        """Frame of thickness t in c with a black edge on both sides, transparent inside."""
        def p(g, x, y):
            g.rect(x, y, w, h, 0), g.rect(x + 1, y + 1, w - 2, h - 2, c), g.rect(x + t + 1, y + t + 1, w - 2 * t - 2, h - 2 * t - 2, 0)
            g.rect(x + t + 2, y + t + 2, w - 2 * t - 4, h - 2 * t - 4, 0, 0)
        return s.add(('r', c, w, h, t), w, h, p)

    def mask(s, key, rows, ink, line=0):
        return s.add(('m', key, ink), len(rows[0]) + 2, len(rows) + 2, lambda g, x, y: g.mask(x + 1, y + 1, rows2pts(rows), ink, line))

    def save(s):
        g = Img(s.width, s.y + s.rowh)
        for x, y, paint in s.jobs:
            paint(g, x, y)
        g.save(s.name)
        return U(s.name) + S(len(s.frames)) + b''.join(S(*f) for f in s.frames)


class Anim:
    """Frames (parts = (bank, bankFrame, dx, dy)), actions (steps = parts, dur, flag, event, cue), boxes."""
    def __init__(s):
        s.frames, s.fk, s.actions, s.boxes = [], {}, [], []

    def frame(s, parts):
        k = tuple(parts)
        if k not in s.fk:
            s.fk[k] = len(s.frames)
            s.frames.append(k)
        return s.fk[k]

    def act(s, *steps):
        s.actions.append([(s.frame(st[0]),) + tuple(st[1:]) + (0,) * (5 - len(st)) for st in steps])
        return len(s.actions) - 1

    def box(s, *b): s.boxes.append(b)

    def data(s):
        return (S(len(s.frames)) + b''.join(S(len(f)) + b''.join(S(*p) for p in f) for f in s.frames)
                + S(len(s.actions)) + b''.join(S(len(a)) + b''.join(S(*st) for st in a) for a in s.actions)
                + S(len(s.boxes)) + b''.join(S(*b) for b in s.boxes))


def animfile(name, banks, anims):
    put(name, S(len(anims), len(banks)) + b''.join(b.save() for b in banks) + b''.join(a.data() for a in anims))


def parts_of(bank, sheet):
    def b(c, w, h, dx, dy, e=None): return (bank, sheet.box(c, w, h, e), dx, dy)
    return b

# ---------------------------------------------------------------- glyphs and digits
GLYPH = dict(zip('0123456789+-/%:DU', [r.split() for r in (
    '.###. #...# #...# #...# #...# #...# .###.', '..#.. .##.. ..#.. ..#.. ..#.. ..#.. .###.',
    '.###. #...# ....# ...#. ..#.. .#... #####', '####. ....# ....# .###. ....# ....# ####.',
    '...#. ..##. .#.#. #..#. ##### ...#. ...#.', '##### #.... ####. ....# ....# #...# .###.',
    '..##. .#... #.... ####. #...# #...# .###.', '##### ....# ...#. ..#.. .#... .#... .#...',
    '.###. #...# #...# .###. #...# #...# .###.', '.###. #...# #...# .#### ....# ...#. .##..',
    '..... ..#.. ..#.. ##### ..#.. ..#.. .....', '..... ..... ..... ##### ..... ..... .....',
    '....# ....# ...#. ..#.. .#... #.... #....', '##..# ##..# ...#. ..#.. .#... #..## #..##',
    '..... .##.. .##.. ..... .##.. .##.. .....', '###.. #..#. #...# #...# #...# #..#. ###..',
    '#...# #...# #...# #...# #...# #...# .###.')]))
TRI = {'d': ['#########', '.#######.', '..#####..', '...###...', '....#....']}
TRI['r'] = [''.join(TRI['d'][c][r] for c in range(5)) for r in range(9)]
SEG = {'0': 'abcdef', '1': 'bc', '2': 'abged', '3': 'abgcd', '4': 'fgbc', '5': 'afgcd', '6': 'afgedc',
       '7': 'abc', '8': 'abcdefg', '9': 'abcdfg', '-': 'g'}


def number_strip(name, cw, ch, ink):
    """One row of 11 cells '0123456789-', 7-segment digits with a dark outline."""
    g, t = Img(cw * 11, ch), max(2, round(min(cw, ch) / 6))
    top, bot = 1, ch - 2
    left, right = (cw - min(cw - 4, int(ch * 0.7))) // 2, (cw + min(cw - 4, int(ch * 0.7))) // 2 - 1
    mid = (top + bot) // 2 - t // 2
    seg = {'a': (left, top, right - left + 1, t), 'g': (left, mid, right - left + 1, t), 'd': (left, bot - t + 1, right - left + 1, t),
           'f': (left, top, t, mid - top + t), 'b': (right - t + 1, top, t, mid - top + t),
           'e': (left, mid, t, bot - mid + 1), 'c': (right - t + 1, mid, t, bot - mid + 1)}
    for i, d in enumerate('0123456789-'):
        pts = {(x, y) for k in SEG[d] for x in range(seg[k][0], seg[k][0] + seg[k][2]) for y in range(seg[k][1], seg[k][1] + seg[k][3])}
        g.mask(i * cw, 0, pts, ink, 0x101010)
    g.save(name)

# ---------------------------------------------------------------- palette (GameData.colors)
PALETTE = [0x000000, 0xFFFFFF, 0x18284A, 0x7890D8, 0xF8D030, 0x404858, 0x90A0B8, 0x102038, 0xC03030, 0x30A040, 0x283C64, 0xE07020]
BLACK, WHITE, PANEL, EDGE, YELLOW, SLATE, GREY, BARBG, RED, GREEN, ROW, ORANGE = range(12)
HERO_COL = [0x3070F0, 0x30D0E0, 0x40C040]
ENEMY_COL = [0xE04040, 0xB050D0, 0xF09020]
YEL, PLATE, LINE = 0xF8D030, 0x283C64, 0x7890D8

# ---------------------------------------------------------------- uires_1.bin: UI animation 0
ui, ua = Sheet('ui0'), Anim()
ub = parts_of(0, ui)
def ur(c, w, h, dx, dy, t=1): return (0, ui.ring(c, w, h, t), dx, dy)
def ut(c, k, dx, dy): return (0, ui.mask(('t', k), TRI[k], c), dx, dy)
def plate(w, h, dx, dy, icon): return [ub(PLATE, w, h, dx, dy, LINE), ub(icon, 10, 10, dx + 6, dy + (h - 10) // 2)]

A = {}
for n, c in (('DIG_W', 0xFFFFFF), ('DIG_Y', 0xFFE040), ('DIG_G', 0x70F070)):   # 17 glyphs, 5x7 + outline = 7x9
    A[n] = ua.act(*[([(0, ui.mask(('g', ch), GLYPH[ch], c), 0, -4)], 1) for ch in '0123456789+-/%:DU'])
A['PAGE'] = ua.act(([ub(0x607090, 4, 84, -2, -42)], 1), ([ub(YEL, 8, 8, -4, -4)], 1))          # frame 0 track, 1 marker
A['CELL'] = ua.act(([ur(YEL, 30, 30, -15, -15, 2)], 4), ([ur(0xFFFFFF, 28, 28, -14, -14)], 4))  # grid cursor
A['TARGET'] = ua.act(([ut(YEL, 'd', -5, 0)], 4), ([ut(0xFFFFFF, 'd', -5, 0)], 4))              # arrow, tip down
A['MENU8'] = ua.act(*[([ur(YEL, 72, 14, -36, -19 + 12 * i)], 1) for i in range(3)])          # row i of 3
A['SYSHL'] = ua.act(([ut(YEL, 'r', -66, -5)], 4), ([ut(0xFFFFFF, 'r', -64, -5)], 4))
A['OPEN'] = ua.act(*[([ub(PANEL, 120, h, -60, -h // 2, LINE)], 1) for h in (20 + 140 * i // 7 for i in range(8))])
MAIN_COL = [0x3070F0, 0xC0C0C0, 0xB050D0, 0x40C040, 0xF09020]
A['MAIN'] = ua.act(*[(sum((plate(96, 22, -48, -70 + 28 * k, MAIN_COL[k]) for k in range(5)), [])
                      + [ur(YEL, 100, 26, -50, -72 + 28 * cur, 2)], 1) for cur in range(5)])
RING = {0: (0, 0), 1: (-36, 0), 4: (36, 0), 2: (-18, -28), 3: (18, -28), 6: (-18, 28), 5: (18, 28)}
RING_COL = [0xE04040, 0xB050D0, 0xF8D030, 0xF09020, 0x7890D8, 0x40C040, 0xC0C0C0]
A['RING'] = ua.act(*[(sum((plate(30, 22, x - 15, y - 11, RING_COL[i]) for i, (x, y) in sorted(RING.items())), [])
                      + [ur(YEL, 34, 26, RING[k][0] - 17, RING[k][1] - 13, 2)], 1) for k in range(7)])
A['NEXT'] = ua.act(([ut(0xFFFFFF, 'd', 103, 30)], 5), ([ut(0x808080, 'd', 103, 32)], 5))
A['NAME'] = ua.act(([ub(0xFFFFFF, 3, 3, -38, -8)], 4), ([ub(YEL, 3, 3, -38, -8)], 4))
for n, cols in (('M_H', HERO_COL), ('M_E', ENEMY_COL)):
    A[n] = [ua.act(([ub(c, 8, 8, -4, -4)], 1)) for c in cols]
for n, cols in (('X_H', HERO_COL), ('X_E', ENEMY_COL)):
    A[n] = [ua.act(([ub(c, 10, 10, -5, -5, 0xFFFFFF)], 3), ([ub(c, 8, 8, -4, -4)], 3)) for c in cols]
A['TITLE'] = []
for k in range(6):
    rings = [ur(0x90A0B8, 100, 20, -50, (j - k) * 22 - 10) for j in range(6) if j != k]
    A['TITLE'].append(ua.act((rings + [ut(YEL, 'r', -62, -5)], 4), (rings, 4)))
A['HINT'] = ua.act(([ur(0x90A0B8, 100, 20, -50, -65 + 22 * j) for j in range(6)], 1))
A['CHOOSE'] = [ua.act(*[(sum((plate(80, 20, -40, -n * 12 + 24 * j, HERO_COL[j]) for j in range(n)), [])
                          + ([ur(YEL, 84, 24, -42, -n * 12 + 24 * c - 2, 2)] if c < n else []), 1) for c in range(3)])
               for n in (1, 2, 3)]
A['TABS'] = ua.act(*[([ub(PLATE, 76, 16, -80, -99, LINE), ub(PLATE, 76, 16, 4, -99, LINE), ur(YEL, 80, 20, -82 + 84 * t, -101, 2)], 1)
                     for t in range(2)])
SYS_COL = [0x40C040, 0x3070F0, 0xE04040, 0xF8D030, 0xC0C0C0]
A['SYS'] = ua.act((sum(([ub(PLATE, 140, 28, -69, -89 + 38 * k, LINE), ub(SYS_COL[k], 12, 12, -55, -81 + 38 * k)] for k in range(5)), []), 1))
UI_ACTIONS = len(ua.actions)
animfile('uires_1.bin', [ui], [ua])

# ---------------------------------------------------------------- uiform_1.bin: 22 forms
def it(x=0, y=0, w=0, h=0, fill=-1, border=-1, act=-1, mode=2, anchor=0):
    return [0, 0, 0 if act >= 0 else -1, max(act, 0), -1, fill, border, 0, 0, x, y, w, h, anchor, mode, 0, 0, 0]
FRAME = (34, 56, 171, 206)
DESC = (45, 179, 150, 59)
GOLD = (82, 241, 74, 18)
FORMS = {
    0: {1: it(*FRAME, border=EDGE), 2: it(84, 146, 95, 17), 3: it(84, 170, 95, 17), 4: it(84, 194, 95, 17),
        **{5 + k: it(110, 66 + 20 * k, 90, 16) for k in range(4)}, 9: it(84, 217, 95, 17),
        10: it(40, 62, 60, 76, border=GREY), 11: it(*GOLD)},
    1: {1: it(*FRAME, PANEL, EDGE), **{2 + k: it(46 + 32 * k, 146, 24, 24, border=GREY) for k in range(5)},
        7: it(40, 62, 60, 76), 8: it(*DESC)},
    2: {1: it(*FRAME, PANEL, EDGE), 2: it(*DESC), 4: it(40, 72, 60, 76),
        **{5 + k: it(108 + 24 * (k % 4), 80 + 28 * (k // 4), 22, 22, border=GREY) for k in range(8)},
        13: it(36, 100, 6, 14, YELLOW), 14: it(98, 100, 6, 14, YELLOW)},
    3: {1: it(*FRAME, border=EDGE), **{2 + i: it(42, 108 + 24 * i, 110, 18, border=SLATE) for i in range(3)},
        **{5 + i: it(154, 108 + 24 * i, 46, 18, border=SLATE) for i in range(3)}, 8: it(*DESC, mode=1)},
    4: {},
    5: {1: it(*FRAME, PANEL, EDGE), 2: it(*DESC), **{4 + i: it(42 + 30 * (i % 5), 64 + 36 * (i // 5), 28, 28) for i in range(15)},
        19: it(196, 64, 8, 100)},
    6: {1: it(30, 70, 180, 172, PANEL, EDGE), 2: it(45, 86, 150, 56), 3: it(45, 168, 150, 60)},
    7: {1: it(act=A['DIG_W']), 2: it(act=A['DIG_Y']), 3: it(act=A['DIG_G']), 4: it(act=A['PAGE']),
        5: it(act=A['TARGET']), 6: it(act=A['CELL'])},
    8: {1: it(60, 142, 120, 36, act=A['MENU8'])},
    9: {**{1 + n: it(70, 115, 100, 90, border=EDGE, act=A['CHOOSE'][n]) for n in range(3)},
        4: it(60, 124, 120, 72, PANEL, EDGE), 9: it(70, 134, 100, 16), 10: it(70, 170, 100, 16)},
    10: {},
    11: {1: it(*FRAME, border=EDGE, act=A['SYS']), **{2 + k: it(50, 70 + 38 * k, 140, 28, border=YELLOW, act=A['SYSHL']) for k in range(5)}},
    12: {1: it(60, 80, 120, 160, act=A['OPEN']), 2: it(60, 80, 120, 160, act=A['OPEN']),
         3: it(60, 80, 120, 160, PANEL, EDGE, act=A['MAIN'])},
    13: {1: it(0, 256, 240, 64, PANEL, EDGE), 2: it(56, 262, 120, 6), 3: it(56, 281, 120, 6), 4: it(56, 300, 120, 6),
         5: it(176, 258, 62, 12), 6: it(176, 277, 62, 12), 7: it(176, 296, 62, 12), 8: it(46, 306, 10, 12)},
    14: {1: it(*FRAME, border=EDGE, act=A['TABS']), 2: it(*FRAME, border=EDGE),
         **{3 + i: it(45, 84 + 26 * i, 150, 22, border=SLATE) for i in range(4)}, 7: it(45, 74, 150, 164, mode=1)},
    15: {1: it(70, 170, 100, 70, act=A['RING'])},
    16: {1: it(0, 236, 240, 84, border=EDGE, act=A['NEXT']), 2: it(10, 6, 220, 36, border=EDGE),
         3: it(4, 214, 80, 20, border=YELLOW, act=A['NAME'])},
    17: {},
    18: {1: it(16, 40, 208, 100, border=EDGE), 2: it(16, 144, 208, 50, border=EDGE), 3: it(212, 46, 8, 88),
         4: it(20, 148, 200, 42, mode=1), **{5 + i: it(22, 46 + 23 * i, 20, 20) for i in range(4)},
         **{9 + i: it(46, 46 + 23 * i, 120, 20) for i in range(4)}, **{13 + i: it(166, 46 + 23 * i, 44, 20) for i in range(4)}},
    19: {1: it(10, 24, 220, 8, BARBG, GREY), **{2 + i: it(act=A['M_H'][i]) for i in range(3)},
         **{5 + i: it(act=A['M_E'][i]) for i in range(3)}, **{10 + i: it(act=A['X_H'][i]) for i in range(3)},
         **{13 + i: it(act=A['X_E'][i]) for i in range(3)}},
    20: {1: it(2, 36, 126, 32, border=EDGE), 2: it(6, 40, 60, 6), 3: it(68, 37, 56, 12), 4: it(6, 54, 60, 6), 5: it(68, 51, 56, 12)},
    21: {**{1 + k: it(70, 166 + 22 * k, 100, 20, border=YELLOW, act=A['TITLE'][k]) for k in range(6)},
         7: it(70, 166, 100, 130, act=A['HINT'])},
}
FORM_NAMES = ['status', 'equip', 'skills', 'shop', 'unused4', 'items', 'save', 'glyphs', 'itemmenu', 'choose', 'unused10',
              'system', 'mainmenu', 'battlepanel', 'quests', 'ring', 'dialogue', 'unused17', 'battlelist', 'atb', 'smallpanel', 'title']


def form_items(f):
    d = FORMS[f]
    items = [d.get(i, it()) for i in range(max(d, default=0) + 1)]
    for i, fields in enumerate(items):
        fields[0] = i
    return items

put('uiform_1.bin', S(len(FORMS)) + b''.join(S(0) + U(FORM_NAMES[f]) for f in range(len(FORMS))) + S(len(FORMS))
    + b''.join(S(len(form_items(f))) + b''.join(S(*fl) for fl in form_items(f)) for f in range(len(FORMS))))
SPEC = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', '..', 'spec')
if os.path.isdir(SPEC):   # the palette as a Java initializer for GameData.colors
    with open(os.path.join(SPEC, 'colors.txt'), 'w') as fh:
        fh.write('{' + ', '.join('0x%06X' % c for c in PALETTE) + '}\n')

# ---------------------------------------------------------------- uiform.bin: layout rects by key
def heroes(n): return [(180, y) for y in ([195], [165, 225], [150, 195, 240], [140, 175, 210, 245])[n]]
def enemies(n): return [(60 + (12 if i % 2 else 0), y) for i, y in enumerate(([195], [165, 225], [150, 195, 240], [140, 175, 210, 245])[n])]
LAYOUT = {  # key = form<<16 | group<<8 | cell: list of rects (x, y, w, h)
    1 << 16 | 9 << 8: [(0, 260, 240, 60)],
    1 << 16 | 2 << 8 | 1: [(20, 125, 200, 70)],
    **{2 << 16 | c: [(0, 40, 240, 40)] for c in range(5)},
    3 << 16: [(0, 236, 240, 84), (4, 214, 80, 20), (8, 242, 224, 72), (160, 136, 80, 100)],
    3 << 16 | 1: [(0, 0, 240, 84)], 3 << 16 | 2: [(0, 236, 240, 84)], 3 << 16 | 3: [(20, 100, 200, 120)],
    **{4 << 16 | n: [(x - 10, y - 10, 20, 20) for x, y in heroes(n)] for n in range(4)},
    **{4 << 16 | 4 + n: [(x - 10, y - 10, 20, 20) for x, y in enemies(n)] for n in range(4)},
}
shapes = sorted({(w, h) for rs in LAYOUT.values() for _, _, w, h in rs})
recs = [[-1 - i, 0, 0, 0, w, h] for i, (w, h) in enumerate(shapes)]
tree = {}
for key, rs in LAYOUT.items():
    tree.setdefault(key >> 16, {}).setdefault(key >> 8 & 255, {})[key & 255] = \
        sum(([shapes.index((w, h)), x + (w >> 1) - 120, y + (h >> 1) - 160] for x, y, w, h in rs), [])
data = S(len(recs)) + b''.join(S(len(r), *r) for r in recs) + S(max(tree) + 1)
for f in range(max(tree) + 1):
    groups = tree.get(f, {})
    data += S(max(groups, default=-1) + 1)
    for g in range(max(groups, default=-1) + 1):
        cells = groups.get(g, {})
        data += S(max(cells, default=-1) + 1)
        for c in range(max(cells, default=-1) + 1):
            cell = cells.get(c, [-1])          # a gap cell: one short that names no shape
            data += S(len(cell), *cell)
put('uiform.bin', data)

# ---------------------------------------------------------------- anim.bin: game sprites
chars, fx, faces = Sheet('spr0'), Sheet('spr1'), Sheet('spr2')
cb, fb, pb = parts_of(0, chars), parts_of(1, fx), parts_of(2, faces)
anims = []


def map_char(col):
    a = Anim()
    def body(dy): return [cb(col, 16, 24, -8, -24 + dy)]
    def eye(dx, dy): return cb(0xFFFFFF, 3, 3, dx, -20 + dy)
    views = [lambda dy: body(dy) + [eye(-6, dy)],                           # side: faces left, flipped for right
             lambda dy: body(dy) + [cb(dark(col, 0.7), 16, 7, -8, -24 + dy)],  # up: back of the head
             lambda dy: body(dy) + [eye(-5, dy), eye(2, dy)]]               # down: two eyes
    for v in views:
        a.act((v(0), 3), (v(-1), 3))
    for v in views:
        a.act((v(0) + [cb(dark(col), 5, 4, -7, -4)], 3), (v(-1), 3), (v(0) + [cb(dark(col), 5, 4, 2, -4)], 3), (v(-1), 3))
    a.box(1, 0, 0, -8, -24, 8, 0)
    for i in range(6):
        a.box(2, i, 0, -10, -26, 10, 2)
    return a


SKILL_COL = [0xFF6040, 0x40A0FF, 0xFFE040, 0x60E060, 0xE060E0, 0x60E0E0, 0xFFFFFF, 0xFF9020]


def hero_battle(col):
    """Actions 0..18 (Hero.animTable): flag 1 on step 0 = dash first; flag 2 = hit, flag 3 = target effect."""
    a = Anim()
    def body(dx=0, c=col, h=32, w=24): return [cb(c, w, h, -w // 2 + dx, -h), cb(0xFFFFFF, 4, 3, -w // 2 + 3 + dx, -h + 5)]
    idle, bob = body(), [cb(col, 24, 32, -12, -33), cb(0xFFFFFF, 4, 3, -9, -28)]
    wind = body(3) + [cb(0xE0E0E0, 12, 4, 4, -22)]
    strike = body(-4) + [cb(0xE0E0E0, 16, 4, -32, -18)]
    def attack(accent):
        orb = [fb(accent, 8, 8, -22, -38)]
        return ((idle, 2, 1), (wind + orb, 2), (strike + [fb(accent, 12, 12, -40, -24)], 3, 2, 1),
                (strike + [fb(light(accent), 16, 16, -42, -26)], 3, 3, 1), (idle, 2))
    a.act((idle, 3), (bob, 3))                                              # 0 idle
    a.act(*attack(0xFFFFFF))                                                # 1 attack
    a.act((body(3, light(col)), 3), (body(2, light(col, 0.3)), 3))          # 2 hurt
    low = body(0, dark(col, 0.7), 28)
    a.act((low, 4), (body(0, dark(col, 0.7), 27), 4))                       # 3 low-HP idle
    a.act((low, 3), (body(0, dark(col, 0.7), 20), 3), ([cb(dark(col, 0.7), 32, 12, -16, -12)], 4))  # 4 dying, ends lying
    for s in range(8):
        a.act(*attack(SKILL_COL[s]))                                        # 5..12 skill slots 0..7
    for c in (0x60FF60, 0xFF6060, 0xFFE040, 0xFFFFFF):                      # 13..16 heal/attack-up/speed-up/revive
        aura = [fb(c, 6, 6, -16, -40), fb(c, 6, 6, 10, -40), fb(c, 6, 6, -3, -44)]
        a.act((idle + aura, 3), (idle, 3), (bob + aura, 3))
    a.act(*attack(0xFFD700))                                                # 17 joint leader
    a.act((body(-2) + [cb(dark(col), 6, 4, 4, -4)], 2), (body(-2) + [cb(dark(col), 6, 4, -8, -4)], 2))  # 18 dash
    a.box(1, 0, 0, -12, -32, 12, 0)
    for i in range(19):
        a.box(2, i, 0, -14, -34, 14, 2)
    return a


def enemy_battle(col):
    a = Anim()
    def body(dx=0, c=col, h=32, w=32): return [cb(c, w, h, -w // 2 + dx, -h), cb(0xFFFF80, 5, 4, w // 2 - 9 + dx, -h + 6)]
    idle = body()
    claw = [cb(0xF0F0F0, 14, 4, 20, -18)]
    def attack(orb):
        return ((idle, 2), (body(-3) + orb[:1], 2), (body(5) + claw + orb[1:2], 3, 2, 1), (body(5) + claw + orb[2:], 3, 3, 1), (idle, 2))
    a.act((idle, 4), (body(0, col, 31), 4))                                 # 0 idle
    a.act(*attack([]))                                                      # 1 attack
    a.act((body(-4, light(col)), 3), (body(-2, light(col, 0.3)), 3))        # 2 hurt
    shield = [cb(0x6080FF, 6, 28, 18, -30)]
    a.act((idle + shield, 4), (idle + shield, 4))                           # 3 defend
    a.act((body(0, dark(col, 0.7), 20), 3), (body(0, dark(col, 0.6), 10), 4))  # 4 dying, ends flat
    a.act((body(0, col, 16, 16), 2), (body(0, col, 24, 24), 2), (idle, 2))  # 5 entry
    a.act(*attack([fb(0xC060FF, 8, 8, 18, -40), fb(0xC060FF, 12, 12, 24, -26), fb(0xE0A0FF, 16, 16, 22, -28)]))  # 6 skill
    a.box(1, 0, 0, -16, -32, 16, 0)
    for i in range(7):
        a.box(2, i, 0, -18, -34, 18, 2)
    return a


def effects():
    a = Anim()
    for i, c in enumerate([0xFFFFFF, 0xFF6040, 0x40A0FF, 0xFFE040, 0x60E060, 0xE060E0, 0x60E0E0, 0xFF9020]):
        steps = []
        for j in range(3 + i % 4):
            s = 6 + 4 * j
            cue = 11 if (i, j) == (1, 1) else 0
            steps.append(([fb(c, s, s, -s // 2, -16 - s // 2)], 2, 0, 1 if cue else 0, cue))
        a.act(*steps)
    return a


def icons(n, size, dx, dy, cols, sheet_part, steps=1, bob=(0,)):
    a = Anim()
    for i in range(n):
        a.act(*[([sheet_part(cols[i % len(cols)], size[0], size[1], dx, dy + bob[j % len(bob)])], 3) for j in range(steps)])
    return a


def hue(i, n):
    h, v = 6.0 * i / n, [0, 0, 0]
    k = int(h)
    f = h - k
    rgb = [(1, f, 0), (1 - f, 1, 0), (0, 1, f), (0, 1 - f, 1), (f, 0, 1), (1, 0, 1 - f)][k % 6]
    lv = 0.55 + 0.45 * ((i * 7) % 3) / 2
    return sum(int(40 + 215 * c * lv) << s for c, s in zip(rgb, (16, 8, 0)))


PORTRAIT_COL = [0x3070F0, 0x30D0E0, 0xE0C030, 0xD03030]
anims = [map_char(0x3070F0), map_char(0x30D0E0), map_char(0xE0C030), map_char(0xD03030),   # 0..3 map sprites
         hero_battle(0x3070F0), hero_battle(0x30D0E0), enemy_battle(0xC83030), effects(),     # 4..7
         icons(6, (12, 12), -6, -12, [0xFFFFFF, 0xFF6060, 0x60A0FF, 0x909090, 0xF8D030, 0x40E040], fb, 4, (0, -1, -2, -1)),  # 8
         Anim(), icons(32, (16, 16), -8, -8, [hue(i, 32) for i in range(32)], fb),            # 9 (below), 10
         icons(8, (10, 10), -5, -5, [hue(i, 8) for i in range(8)], fb)]                       # 11
for i in range(8):  # icon set 1: 0..3 portraits (bottom-right anchored), 4..7 faces (bottom-left anchored)
    c = (PORTRAIT_COL + HERO_COL + [0xE0C030])[i]
    anims[9].act(([pb(c, 80, 100, -80, -100)] if i < 4 else [pb(c, 48, 48, 0, -48)], 1))
animfile('anim.bin', [chars, fx, faces], anims)

# ---------------------------------------------------------------- map.bin: one 40x30 map of 16x16 tiles
MW, MH = 40, 30
FLOOR, WALL, WATER, PATH = range(4)
ground, objs, flags = [FLOOR] * (MW * MH), [-1] * (MW * MH), [0] * (MW * MH)
def cell(c, r, g, fl=1): ground[r * MW + c], flags[r * MW + c] = g, fl
for c in range(MW):
    cell(c, 0, WALL), cell(c, MH - 1, WALL)
for r in range(MH):
    cell(0, r, WALL), cell(MW - 1, r, WALL)
for c in range(10, 26):
    cell(c, 10, WALL)
for c in range(28, 34):
    for r in range(3, 8):
        cell(c, r, WALL)
for c in range(5, 9):
    for r in range(18, 23):
        cell(c, r, WATER)
TREES = [(15, 20), (20, 22), (30, 18), (35, 25)]
for c, r in TREES:
    cell(c, r, FLOOR)
    objs[r * MW + c] = 0
for i in range(MW * MH):   # decorative path: row 14 and column 24 (walkable)
    if flags[i] == 0 and (i // MW == 14 or i % MW == 24 and i // MW > 10):
        ground[i] = PATH


def tile(col, kind):
    def p(g, x, y):
        g.rect(x, y, 16, 16, col)
        if kind == 'floor':
            g.rect(x, y, 16, 1, dark(col, 0.85)), g.rect(x, y, 1, 16, dark(col, 0.85)), g.dot(x + 5, y + 6, dark(col, 0.7)), g.dot(x + 11, y + 11, dark(col, 0.7))
        if kind == 'wall':
            for yy in (0, 8):
                g.rect(x, y + yy, 16, 1, dark(col, 0.6))
            g.rect(x + 4, y, 1, 8, dark(col, 0.6)), g.rect(x + 12, y + 8, 1, 8, dark(col, 0.6))
        if kind == 'water':
            g.rect(x + 2, y + 4, 5, 1, light(col)), g.rect(x + 9, y + 11, 5, 1, light(col))
    return p

tiles, objset = Sheet('map_tiles', 68), Sheet('map_obj', 16)
for n, (col, kind) in enumerate([(0x4C9A3C, 'floor'), (0x808080, 'wall'), (0x3060C0, 'water'), (0xC8A870, 'path')]):
    tiles.add(n, 16, 16, tile(col, kind))
objset.add('tree', 16, 32, lambda g, x, y: (g.rect(x + 6, y + 20, 4, 12, 0x7A4A20), g.rect(x + 1, y, 14, 22, 0x1E5D22), g.rect(x + 2, y + 1, 12, 20, 0x2E8D32)))
bank_data = [tiles.save(), objset.save()]

entry = S(MW, MH) + B(16, 16, 0, 0) + bytes(ground) + B(*objs) + B(*flags)
tileset = B(1) + S(0) + S(0) + bytes([4]) + bytes([0, 0, 0, 1, 0, 2, 0, 3]) + bytes([4]) + bytes([0, 0, 1, 0, 2, 0, 3, 0])
objectset = B(1) + S(1) + S(0) + B(1) + B(1, 0) + B(1) + B(1) + B(0, 0, 0, -16)   # prefab 0: part (ref 0, transform 0, dx 0, dy -16)
ent_off = [0]
for b in bank_data:
    ent_off.append(ent_off[-1] + len(b))
put('map.bin', B(1) + I(0, len(entry)) + B(1) + I(0, len(entry)) + entry
    + bytes([1]) + I(0, len(tileset)) + tileset + B(1) + I(0, len(objectset)) + objectset
    + I(*ent_off) + b''.join(bank_data))

# ---------------------------------------------------------------- plain images
def clouds():
    g = Img(240, 40)
    for cx in range(0, 260, 30):
        r = 10 + (cx * 7) % 9
        for y in range(40):
            for x in range(max(0, cx - r), min(240, cx + r)):
                if (x - cx) ** 2 + (y - 40 + r // 2 + 6) ** 2 < r * r or y > 30:
                    g.dot(x, y, 0xE8F0FF)
    g.save('yun')
clouds()
t = Img(240, 320, 0x203060)
t.rect(20, 50, 200, 60, 0xD0A030), t.rect(24, 54, 192, 52, 0x804010)
t.save('title')
for i, (sky, ground_col) in enumerate([(0x5080C0, 0x408030), (0xC0A060, 0x907040), (0x202030, 0x404048)]):
    g = Img(240, 320, sky)
    g.rect(0, 120, 240, 200, ground_col)
    g.save('BFBack_%d' % i)
for n, (cw, ch, ink) in enumerate([(12, 11, 0xFFFFFF), (25, 25, 0xFFE040), (15, 15, 0xFF5030), (12, 11, 0x60F060)], 1):
    number_strip('number%d' % n, cw, ch, ink)
for n, c in (('tuiHp', 0xE03030), ('tuiMp', 0x3060F0), ('tuiBao', 0xF09020)):
    Img(120, 6, c).save(n)

# ---------------------------------------------------------------- s0.mid .. s8.mid
def midi(notes, prog=0, tempo=400000):
    def vlq(n):
        b = [n & 127]
        while n > 127:
            n >>= 7
            b.insert(0, n & 127 | 128)
        return bytes(b)
    ev, wait = b'\0\xff\x51\x03' + tempo.to_bytes(3, 'big') + bytes((0, 0xC0, prog)), 0
    for n, d in notes:
        if n:
            ev += vlq(wait) + bytes((0x90, n, 100)) + vlq(d) + bytes((0x80, n, 0))
            wait = 0
        else:
            wait += d
    ev += vlq(wait) + b'\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(ev)) + ev

def tune(s, d): return [(int(n), d) for n in s.split()]
SONGS = [(tune('72 76 79', 24), 0), (tune('67 71 74', 24), 0), (tune('64 67 72', 24), 0), (tune('40 36', 12), 116),
         (tune('60 64 67 64 65 69 72 69 67 64 60 0', 48), 0), (tune('67 64 60 55 48', 72), 19),
         (tune('57 60 64 57 60 64 59 62 65 59 62 65', 24), 30), (tune('60 64 67 72', 36), 10),
         (tune('64 67 72 71 67 64 65 69 72 74 72 0', 60), 48)]
for i, (notes, prog) in enumerate(SONGS):
    put('s%d.mid' % i, midi(notes, prog))

# ================================================================ re-parse check (mirrors the Java readers)
class R:
    def __init__(s, name):
        s.d, s.p = open(os.path.join(OUT, name), 'rb').read(), 0
    def get(s, fmt):
        v = struct.unpack_from('>' + fmt, s.d, s.p)
        s.p += struct.calcsize('>' + fmt)
        return v if len(v) > 1 else v[0]
    def arr(s, fmt, n): return [s.get(fmt) for _ in range(n)]
    def utf(s):
        n = s.get('H')
        s.p += n
        return s.d[s.p - n:s.p].decode()


def png_size(name): return struct.unpack_from('>II', open(os.path.join(OUT, name + '.png'), 'rb').read(), 16)


def read_bank(r):
    name, n = r.utf(), r.get('h')
    frames, (w, h) = [r.arr('h', 4) for _ in range(n)], png_size(name)
    assert all(x >= 0 and y >= 0 and x + fw <= w and y + fh <= h for x, y, fw, fh in frames), name
    return frames


def read_animfile(name):
    r = R(name)
    na, nb = r.get('h'), r.get('h')
    banks = [read_bank(r) for _ in range(nb)]
    out = []
    for _ in range(na):
        frames = [[r.arr('h', 4) for _ in range(r.get('h'))] for _ in range(r.get('h'))]
        acts = [[r.arr('h', 5) for _ in range(r.get('h'))] for _ in range(r.get('h'))]
        boxes = [r.arr('h', 7) for _ in range(r.get('h'))]
        for f in frames:
            assert all(0 <= b < nb and 0 <= fr < len(banks[b]) for b, fr, _, _ in f)
        for a in acts:
            assert a and all(0 <= st[0] < len(frames) and st[1] >= 1 for st in a)
        out.append((frames, acts, boxes))
    assert r.p == len(r.d), name
    return banks, out


def check():
    # map.bin, as TileMap.load(0) with World.entityCount = 2
    r = R('map.bin')
    ma = r.get('b'); r.arr('i', ma + 1)
    mc = r.get('b'); off = r.arr('i', mc + 1); base = r.p
    w, h, tw, th, ts, os_ = r.get('h'), r.get('h'), r.get('b'), r.get('b'), r.get('b'), r.get('b')
    g, o, fl = r.arr('B', w * h), r.arr('b', w * h), r.arr('b', w * h)
    assert r.p - base == off[1] and (w, h, tw, th) == (40, 30, 16, 16)
    nt = r.get('B'); toff = r.arr('i', nt + 1); base = r.p
    n = r.get('b'); rules = r.arr('h', n); [r.arr('h', r.get('h')) for _ in range(n)]
    refs = r.arr('B', 2 * r.get('B')); var = r.arr('B', 2 * r.get('B'))
    assert r.p - base == toff[1]
    no = r.get('b'); ooff = r.arr('i', no + 1); base = r.p
    n = r.get('b'); oids = r.arr('h', n); [r.arr('h', r.get('h')) for _ in range(n)]
    orefs = r.arr('b', 2 * r.get('b')); prefabs = [r.arr('b', 4 * r.get('b')) for _ in range(r.get('b'))]
    assert r.p - base == ooff[1]
    eoff, banks = r.arr('i', 3), []
    for i in range(2):
        p0 = r.p
        banks.append(read_bank(r))
        assert r.p - p0 == eoff[i + 1] - eoff[i]
    assert r.p == len(r.d)
    assert all(v < len(var) // 2 for v in g) and all(refs[2 * var[2 * v]] in rules for v in g)
    assert all(refs[2 * i + 1] < len(banks[refs[2 * i]]) for i in range(len(refs) // 2))
    assert all(p < len(prefabs) for p in o if p >= 0) and all(orefs[2 * p[0]] in oids for p in prefabs)
    walls = sum(1 for v in fl if v > 0)
    assert all(fl[y * w + x] == 0 for x in range(2, 10) for y in range(2, 10))
    # uiform.bin, as BattleUi.loadLayout
    r = R('uiform.bin')
    recs = [r.arr('h', r.get('h')) for _ in range(r.get('h'))]
    cells = [[[r.arr('h', r.get('h')) for _ in range(r.get('h'))] for _ in range(r.get('h'))] for _ in range(r.get('h'))]
    assert r.p == len(r.d)
    rects = {}
    for f, gs in enumerate(cells):
        for gi, cs in enumerate(gs):
            for ci, c in enumerate(cs):
                found = [[c[m * 3 + 1] - (recs[c[m * 3]][4] >> 1) + 120, c[m * 3 + 2] - (recs[c[m * 3]][5] >> 1) + 160,
                          recs[c[m * 3]][4], recs[c[m * 3]][5]] for m in range(max(1, len(c) // 3))
                         if 0 <= c[m * 3] < len(recs) and recs[c[m * 3]][0] < 0]
                if found:
                    rects[f << 16 | gi << 8 | ci] = found
    for k in [67840, 66049, 131076, 196611] + list(range(262144, 262152)):
        assert k in rects, k
    assert len(rects[196608]) >= 4 and all(len(rects[262144 + n]) == n + 1 == len(rects[262148 + n]) for n in range(4))
    assert rects[66049][0] == [20, 125, 200, 70]
    # uires_1.bin and uiform_1.bin, as UiFormRenderer
    ubanks, ((_, uacts, _),) = read_animfile('uires_1.bin')
    for a in (A['DIG_W'], A['DIG_Y'], A['DIG_G']):
        assert len(uacts[a]) == 17
    r = R('uiform_1.bin')
    nf = r.get('h')
    for _ in range(nf):
        r.arr('h', r.get('h')); r.utf()
    assert r.get('h') == nf == 22
    forms = [[r.arr('h', 18) for _ in range(r.get('h'))] for _ in range(nf)]
    assert r.p == len(r.d)
    need = {0: 11, 1: 8, 2: 14, 3: 8, 5: 19, 6: 3, 7: 6, 8: 1, 9: 10, 11: 6, 12: 3, 13: 8, 14: 7, 15: 1, 16: 3, 18: 16, 19: 15, 20: 5, 21: 7}
    for f, items in enumerate(forms):
        assert len(items) >= need.get(f, 0) + 1, f
        for fl_ in items:
            assert fl_[2] in (-1, 0) and (fl_[2] < 0 or 0 <= fl_[3] < UI_ACTIONS) and fl_[4] == -1
            assert fl_[13] not in (1, 4, 8) and 0 <= fl_[13] <= 9 and max(fl_[5], fl_[6]) < len(PALETTE)
            assert 0 <= fl_[9] and 0 <= fl_[10] and fl_[9] + fl_[11] <= 240 and fl_[10] + fl_[12] <= 320
    for f, i, frames in ((12, 3, 5), (15, 1, 7), (8, 1, 3), (7, 4, 2), (9, 1, 3), (9, 2, 3), (9, 3, 3), (14, 1, 2)):
        assert len(uacts[forms[f][i][3]]) >= frames, (f, i)
    assert forms[12][1][2:4] == forms[12][2][2:4] and sum(s[1] for s in uacts[forms[12][1][3]]) == 8
    for f, i in [(16, 1), (16, 3), (7, 5), (7, 6)] + [(11, k) for k in range(1, 7)] + [(21, k) for k in range(1, 8)] + [(19, k) for k in (2, 3, 4, 5, 6, 7, 10, 11, 12, 13, 14, 15)]:
        assert forms[f][i][2] == 0, (f, i)
    for st in uacts[A['DIG_W']]:
        assert all(ubanks[b][fr][2] <= 7 for b, fr, _, _ in uframes_of(st))
    # anim.bin
    _, an = read_animfile('anim.bin')
    assert len(an) == 12 and [len(a[1]) for a in an] == [6, 6, 6, 6, 19, 19, 7, 8, 6, 8, 32, 8]
    for hero in an[4:6]:
        acts = hero[1]
        for i in range(19):
            fl = [s[2] for s in acts[i]]
            assert (fl[0] == 1) == (i in (1, 17) or 5 <= i <= 12), i
            if fl[0] == 1:
                i2, i3 = fl.index(2), fl.index(3)
                assert 0 < i2 < i3 and acts[i][i2][3] == acts[i][i3][3] == 1 and acts[i][0][3] == 0
    for i in (1, 6):
        fl = [s[2] for s in an[6][1][i]]
        assert fl.index(2) < fl.index(3) and fl[0] == 0
    assert [s[4] for s in an[7][1][1]].count(11) == 1
    for i in range(9):
        assert open(os.path.join(OUT, 's%d.mid' % i), 'rb').read(4) == b'MThd'
    print('ok: map %dx%d, %d wall cells, %d uiform keys, %d UI actions, %d animations' % (w, h, walls, len(rects), UI_ACTIONS, len(an)))


def uframes_of(step):
    return [p for p in ua.frames[step[0]]]


if __name__ == '__main__':
    check()
