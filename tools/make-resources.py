#!/usr/bin/env python3
"""Writes the game's data packs into src/main/resources: 0 1 2 3 4 6 7 EN.

Formats (all big-endian): a pack is `u16 n; u32 off[n+1]` (offsets from the end of that table) and its
entries; a typed entry is `u8 elem (0 byte, 1 short); u8 dims; nested u16 lengths`; a text sub-pack is
`u16 firstId; u16 count; count x UTF`; a bank is palettes, frames, animations and font metrics.
The art is placeholder: blank frames (outlines, or a plain colour where a picture fills the screen).
Run from the project root: python3 tools/make-resources.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
W, H = 128, 160


def pack(entries):
    offs, pos = [], 0
    for e in entries:
        offs.append(pos)
        pos += len(e)
    offs.append(pos)
    return struct.pack('>H', len(entries)) + b''.join(struct.pack('>I', o) for o in offs) + b''.join(entries)


def typed_dims(value, elem, dims):
    def arr(v, d):
        out = struct.pack('>H', len(v))
        if d == 1:
            return out + b''.join(struct.pack('>b' if elem == 0 else '>h', x) for x in v)
        return out + b''.join(arr(x, d - 1) for x in v)
    return bytes([elem, dims]) + arr(value, dims)


def texts(table):
    n = max(table) + 1 if table else 0
    out = struct.pack('>HH', 0, n)
    for i in range(n):
        s = table.get(i, '').encode('utf-8')
        out += struct.pack('>H', len(s)) + s
    return out


def png(w, h, pixels):
    """pixels: h rows of w (r, g, b, a) tuples; an RGBA PNG."""
    raw = b''.join(b'\0' + b''.join(bytes(p) for p in row) for row in pixels)
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def rgba(rgb):
    return ((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255, 255)


DIGITS = ['01110100011001110101110011000101110', '00100011000010000100001000010001110',
          '01110100010000100010001000100011111', '11111000100010000010000011000101110',
          '00010001100101010010111110001000010', '11111100001111000001000011000101110',
          '00110010001000011110100011000101110', '11111000010001000100010000100001000',
          '01110100011000101110100011000101110', '01110100011000101111000010001001100']


def bank(rgb, frames, anims, solid=(), line_height=0, line_spacing=0, palettes=None, glyphs=None):
    """frames: [(w, h, ox, oy, points)]; anims: [[(frame, ms)]]. Without solid frames the palette has no
    image and every frame draws as its outline. Otherwise one image holds a plain block of colour rgb for
    the solid frames (panels, pictures) and, per other frame size, a transparent box with a grey outline;
    glyphs maps a frame to a 5x7 bitmap (35 '0'/'1') drawn in white in a box of its own."""
    glyphs = glyphs or {}
    places = [(0, 0)] * len(frames)
    if palettes is None and not solid:
        palettes = [(rgb, b'')]
    elif palettes is None:
        sw = max(frames[f][0] for f in solid)
        sh = max(frames[f][1] for f in solid)
        boxes, x, y, colw = {}, sw + 1, 0, 0
        for f, (w, h, _, _, _) in enumerate(frames):
            key = (w, h, f) if f in glyphs else (w, h)
            if f in solid or key in boxes:
                continue
            if y + h > max(sh, 160):
                x, y, colw = x + colw + 1, 0, 0
            boxes[key] = (x, y)
            y, colw = y + h + 1, max(colw, w)
        iw = max([sw] + [bx + k[0] for k, (bx, by) in boxes.items()])
        ih = max([sh] + [by + k[1] for k, (bx, by) in boxes.items()])
        pix = [[(0, 0, 0, 0)] * iw for _ in range(ih)]
        for yy in range(sh):
            pix[yy][:sw] = [rgba(rgb)] * sw
        for k, (bx, by) in boxes.items():
            if len(k) == 3:
                for n, bit in enumerate(glyphs[k[2]]):
                    if bit == '1':
                        pix[by + n // 5][bx + n % 5] = rgba(0xffffff)
                continue
            w, h = k
            for yy in range(by, by + h):
                for xx in range(bx, bx + w):
                    if xx in (bx, bx + w - 1) or yy in (by, by + h - 1):
                        pix[yy][xx] = rgba(0x909090)
        for f, (w, h, _, _, _) in enumerate(frames):
            places[f] = (0, 0) if f in solid else boxes[(w, h, f) if f in glyphs else (w, h)]
        palettes = [(rgb, png(iw, ih, pix))]
    out = bytes([len(palettes)])
    for prgb, data in palettes:
        out += struct.pack('>II', prgb, len(data)) + data
    out += struct.pack('>H', len(frames))
    for (w, h, ox, oy, pts), (ix, iy) in zip(frames, places):
        out += struct.pack('>hhhhhh', ix, iy, w, h, ox, oy) + bytes([len(pts)])
        out += b''.join(struct.pack('>hh', x, y) for x, y in pts)
    out += struct.pack('>H', len(anims))
    for steps in anims:
        out += bytes([len(steps)]) + b''.join(struct.pack('>HH', f, ms) for f, ms in steps)
    return out + bytes([line_height, line_spacing])


def centred(w, h, pts=()):
    return (w, h, -(w // 2), -(h // 2), list(pts))


def anim(frame, steps=3, ms=200):
    return [(frame, ms)] * steps


# ---------------------------------------------------------------------------------------------- banks
def make_banks():
    banks = []
    for i in range(79):
        frames = [centred(12, 12) for _ in range(120)]
        anims = [anim(a) for a in range(26)]
        rgb, solid = 0x808080, ()
        if i == 0:   # splash pictures on a white screen
            rgb, solid = 0xd8d0c0, (0, 1)
            frames[0] = frames[1] = centred(100, 60)
        elif i == 1:  # menu background, press-key screen
            rgb, solid = 0x5f3830, (0, 1)
            frames[0] = frames[1] = centred(W, H)
        elif i == 2:  # the land behind the trail and the fort (scenery entities)
            rgb, solid = 0x7a6a3a, (0,)
            frames[0] = (2 * W, H - 42 - 14, 0, 14, [])
        elif i == 14:  # the hunting ground; aim cursors and markers
            rgb, solid = 0x4a6a2a, (16,)
            frames[16] = centred(W, H)
        elif i == 63:  # menu panel; hunt tutorial box
            rgb, solid = 0x8a5a3c, (0, 1)
            frames[0] = centred(100, 60)
            frames[1] = centred(120, 76)
        elif i == 9:  # user interface
            rgb = 0x3c2a1e
            solid = (0, 1, 115, 118, 3, 4, 70, 74, 75, 79, 82, 49, 50)   # 51, 52: the selected row, outlined
            for f in (0, 1, 115, 118):
                frames[f] = (W, 42, -(W // 2), 0, [])
            frames[3] = (W, 8, -(W // 2), 0, [])
            frames[4] = (W, 60, -(W // 2), -60, [])
            frames[11] = (12, 12, 0, -12, [])
            for f in range(12, 22):
                frames[f] = (6, 8, 0, 0, [])
            frames[70] = centred(120, 40)
            # a bar's cap and middle (drawColumn), from their left edge; 74's width less 5 is the pause
            # menus' row height: one text line
            frames[74] = (17, 12, 0, -6, [])
            frames[75] = (12, 12, 0, -6, [])
            frames[79] = (W, 14, -(W // 2), 0, [])
            frames[80] = centred(124, 24)
            frames[82] = centred(120, 100)
            frames[116] = (W, 14, -(W // 2), 0, [])
            anims = [anim(113) for _ in range(26)]
            anims[1] = anims[2] = anim(11)
            anims[4] = anims[5] = anim(114)
        elif i == 10:  # summary panels, map with its points, map tiers, stars
            rgb, solid = 0x6a4a30, (0, 1, 2, 3)
            frames[0] = frames[1] = centred(120, 80)
            frames[2] = centred(120, 90)
            frames[3] = centred(110, 50)
            for tier, count in ((0, 35), (1, 80), (2, 65)):
                pts = [(-50 + (100 * k) // max(1, count - 1), -30 + (k * 7) % 60) for k in range(count)]
                frames[5 + 3 * tier] = centred(110, 80, pts)
            frames[23] = frames[24] = centred(10, 10)
        digits = {12 + d: DIGITS[d] for d in range(10)} if i == 9 else None
        banks.append(bank(rgb, frames, anims, solid, glyphs=digits))
    return banks


# ---------------------------------------------------------------------------------------------- texts
def front_end_texts():
    t = {1: 'OK', 2: 'BACK', 8: 'MENU', 6: 'YES', 7: 'NO', 15: 'SOUND ON?', 16: 'SOUND', 17: 'VIBRATION',
         49: 'ERASE SAVE', 24: 'MORE GAMES', 25: 'PRESS A KEY', 29: 'QUIT?', 32: 'QUICK START', 33: 'NEW GAME',
         34: 'MORE GAMES', 36: 'OPTIONS', 37: 'HELP', 40: 'HIGH SCORES', 42: 'EXIT', 52: 'CONTINUE',
         44: 'CHOOSE A MODE', 45: 'EASY', 46: 'NORMAL', 47: 'HARD', 53: 'RICH', 54: 'MIDDLE', 55: 'POOR',
         56: 'MARCH', 57: 'APRIL', 58: 'MAY', 59: 'JUNE', 60: 'JULY', 82: 'THE END', 562: 'THANK YOU',
         563: 'FOR PLAYING', 224: 'PRESS LEFT KEY', 225: 'LEFT KEY: MORE GAMES',
         226: 'START A NEW TRIP? THE SAVED ONE IS LOST.', 228: 'A SHORT AND GENTLE TRIP.',
         229: 'THE TRIP AS IT IS.', 230: 'A LONG AND HARD TRIP.', 231: 'THIS MODE IS LOCKED.', 241: 'HELP',
         267: 'ERASE THE SAVED TRIP?', 564: 'ARROWS: MOVE', 565: 'SOFT KEYS:', 566: 'ANN', 567: 'BEN', 568: 'CAT', 569: 'DAN',
         570: 'EVA', 571: 'CHOOSE A PLAN', 572: 'YOUR PARTY', 573: 'CHOOSE A MONTH', 574: 'FIRE: CHOOSE',
         575: 'LEFT SOFT KEY: MENU', 576: 'RIGHT SOFT KEY: BACK'}
    return t


MONTHS = ['JAN', 'FEB', 'MAR', 'APR', 'MAY', 'JUN', 'JUL', 'AUG', 'SEP', 'OCT', 'NOV', 'DEC']


def game_texts():
    t = {35: 'RESULT', 71: '%WIDTH %a DEPTH %b', 79: 'LEAVE', 80: 'MAP', 81: 'ITEMS', 82: 'RECOVER', 83: 'HUNT',
         85: 'WAIT', 86: 'FLOAT', 87: 'FERRY', 88: 'REST 1 DAY', 89: 'REST 2 DAYS', 90: 'REST 3 DAYS',
         91: 'FOOD', 92: 'ENERGY', 93: '%PRICE %m', 94: 'YES', 95: 'NO', 113: 'RESUME', 115: 'MAIN MENU',
         116: 'EXIT', 118: 'LEAVE HUNT', 119: 'HELP', 120: 'SOUND', 121: 'VIBRATION', 127: '%FOUND %r %p',
         181: '1850', 182: '1851', 292: 'PAUSED', 293: 'SURE?', 295: 'OK', 296: 'OK', 297: 'BACK', 303: 'MENU',
         319: 'PRESS A KEY', 350: 'WALK', 354: 'RESULTS', 359: 'SHOTS', 361: 'HITS %', 362: 'CAUGHT',
         364: 'CARRIED', 371: 'TRAIL MAP', 372: 'SPECIAL PLACE', 377: 'RANK: ', 383: 'POOR', 384: 'LOW',
         385: 'FAIR', 386: 'GOOD', 387: 'POINTS', 388: 'DAYS', 390: 'HEALTH', 391: 'ALIVE', 406: 'TOO SHALLOW.',
         407: 'TRY AGAIN?', 423: 'STORE', 424: 'LEAVE', 443: 'NOTICE', 453: 'AIM WITH THE KEYS',
         454: 'FIRE TO SHOOT', 455: 'WALK TO THE CATCH', 462: 'DONE', 463: 'SURVIVAL', 474: 'HELP',
         475: 'DEPTH', 476: 'HUNT', 477: 'RUNNING', 478: 'ACTIVE', 479: 'ITEMS', 480: 'NO ITEMS', 481: 'ITEM',
         482: 'FT', 484: '%YOU GAIN %u AND %s', 485: '%YOU LOSE %s', 486: 'TUTORIAL', 562: 'ALREADY FULL',
         563: 'TRY LATER', 564: 'LANDMARK', 565: 'LAST LANDMARK', 566: 'SOMETHING HAPPENS.',
         567: 'THE TRIP IS OVER.', 568: 'A TRADER GREETS YOU.', 569: 'A SOLDIER WAVES.',
         570: 'ARROWS: MOVE', 571: 'SOFT KEYS:', 572: 'WELCOME', 573: 'FIRE: CHOOSE', 574: 'LEFT: MENU',
         575: 'RIGHT: BACK', 28: 'TAKE ITEM', 226: 'LETTER', 227: 'LAMP OIL',
         576: 'YOU FIND A LETTER TO DELIVER.', 577: 'YOU DELIVER THE LETTER.', 578: 'YOU FIND LAMP OIL.',
         579: '%YOU REACH %l.', 612: '%%n IS %i.', 613: '%%n HAS DIED.', 614: '%THIEVES! YOU LOSE %r FOOD.',
         615: 'THE HARD PACE WEARS OUT THE OXEN.', 616: '%WAIT %d DAYS? IT COSTS %c.', 617: 'A DAY PASSES.',
         618: 'TWO ROADS LEAD ON.', 619: 'YOU REACH A SPECIAL PLACE.', 620: 'AN OLD WAGON WHEEL LIES HERE.',
         137: 'THE RIVER ROAD', 138: 'THE HILL ROAD', 425: 'TALK'}
    for k in range(4):                     # what the river menu's rows (menu 9) do
        t[72 + k] = ['WAIT A WHILE.', 'WAIT A WHILE.', 'TAKE THE FERRY.', 'FLOAT THE WAGON ACROSS.'][k]
    for k in range(9):
        t[128 + k] = 'GOODS %d' % (k + 1)
    for k in range(12):
        t[183 + k] = MONTHS[k]
    for k in range(5):
        t[195 + k] = ['WELL', 'TIRED', 'SICK', 'HURT', 'VERY SICK'][k]
        t[378 + k] = 'EDCBA'[k]
        t[393 + k] = 'COUNT %d' % (k + 1)
    for k in range(4):
        t[355 + k] = 'GET %n% IN %t% S'
        t[417 + k] = ['LOOK', 'TALK', 'LOOK', 'LOOK'][k]
        t[432 + k] = 'LEAVE NOW?'
    for k in range(6):
        t[426 + k] = 'MARK %d' % (k + 1)
    for k in range(32):                    # the landmarks 3..34
        t[580 + k] = ['LONE', 'RED', 'TWIN', 'DRY', 'HIGH', 'BROAD', 'COLD', 'GREEN'][k % 8] + ' ' + \
            ['ROCK', 'CREEK', 'BLUFF', 'SPRING'][k // 8]
    return t


# ---------------------------------------------------------------------------------------------- tables
def scripts():
    s = [[[]] for _ in range(41)]          # script = [step][block][word]; [[]] = one empty step
    s[0] = [[[0, 17, 14, 566, 22, 3]]]                          # trail event: a dialog, then travel on
    # hardships; op 17 0 -1 picks a member (choices[0]), header 32 reads op 20's row from choices[0]
    # (each then travels on, as 0 does)
    s[1] = [[[32, 17, 0, -1, 20, 1, 3, 0, 17, 14, 612, 22, 3]]]        # a member falls sick
    s[2] = [[[32, 17, 0, -1, 20, 1, 6, 0, 19, 9, -1, 17, 14, 613, 22, 3]]]   # a member dies; a smaller party
    s[3] = [[[4, 17, 3, 10, 30], [16, 19, 1, -3], [0, 17, 14, 614, 22, 3]]]  # food lost: a roll of 10..30
    s[4] = [[[0, 7, 7, 2, 21, 0, -250, 14, 17, 14, 615, 22, 3]]]       # the hardest pace wears the oxen out
    s[8] = [[[0, 22, 3]]]
    s[15] = [[[0, 27, 0, 22, 1]]]                               # river: the river bar, halted
    s[16] = [[[0, 17, 42, 2, 23, 13, 25, -1]], [], [], [], [[0, 17, 14, 572]]]   # fort: level 2, welcome
    s[17] = [[[0, 1, 5, 565, 33], [0, 2, 5, 565, 30, 1, 2, 1],   # landmark (item 1's counter grows): the last
              [0, 2, 5, 565, 14, 2, 5, 22, 17, 14, 579],        # gives the summary, one way on its name, the
              [0, 1, 5, 22, 17, 14, 619],                        # special place (name 22) its own text, two
              [0, 2, 5, 565, 13, 17, 16, -8, 17, 14, -7]],       # ways (exits 1, 2) the question and its menu
             [[0, 22, 1, 27, 11]]]                               # (exits 4, 5); then on
    s[18] = [[[0, 37, 0, 0]]]                                   # a new section: the journey is saved
    s[19] = [[[0, 27, 8, 19, 10, 1, 27, 11, 23, 24]]]           # ferry: energy by pace, a day, on, outcome
    s[20] = [[[0, 23, 22]]]                                     # hunt
    # wait (85): a quote (action 7) is asked and, paid, its days pass and a new depth (3.0-4.0) is drawn
    # (action 12 reloads the saved point with the days added; in HARD mode, choices[12] 2, it would start a
    # new game, so there the days pass here); without a quote a day passes with a new depth
    s[21] = [[[0, 27, 7], [0, 2, 27, 0, 17, 16, 11, 17, 14, 616], [4, 1, 27, 0, 17, 7, 15, 35],
              [0, 1, 27, 0, 19, 10, 1, 17, 14, 617, 25, -1]],
             [[18, 0, 2, 27, 0, 19, 12, -27], [6, 0, 2, 27, 0, 17, 7, 30, 40],
              [18, 0, 2, 27, 0, 1, 12, 2, 19, 10, 26], [2, 0, 2, 27, 0, 37, 0, 0],
              [2, 0, 2, 27, 0, 2, 12, 2, 27, 12]]]
    s[22] = [[[0, 30, 0, 0, 1, 30, 1, 0, 0, 17, 14, 576]]]     # item 0 taken; item 1 offered next
    s[23] = [[[0, 30, 0, 0, 3, 17, 14, 577]]]                  # item 0 delivered at its point: done
    s[24] = [[[0, 30, 1, 0, 1, 17, 14, 578]]]                  # item 1 taken
    s[36] = [[[0, 17, 14, 567]], [[0, 33]], [[0, 27, 4]]]       # trip lost: dialog, summary, the end
    s[37] = [[[0, 17, 14, 620]]]                                # look at a town object
    s[38] = [[[0, 27, 11]]]                                     # leave the fort
    s[40] = [[[0, 16, 5, 9, 5, 0, 27, 0]]]                      # continue at a river: its bar
    return s


OPERANDS = [0, 2, 2, 2, 2, 2, 2, 2, 2, 2, 3, 0, 0, 0, 0, 1, 1, 2, 2, 2, 3, 3, 1, 1, 2, 1, 1, 1, 4, 1, 3, 0, 0, 0,
            2, 2, 0, 2, 2]


def opcode_table():
    rows = []
    for op, n in enumerate(OPERANDS):
        special = 1 if op in (17, 18, 19, 20, 21, 24, 34, 35) else 2 if op == 30 else -1
        rows.append([n, special])
    return rows


MENUS = {  # menu: (action codes, mask, selected, option bits)
    0: ([52, 33, 36, 34, 40, 32, 37, 42], 0xC6, 1, 0),
    1: ([49, 16, 17], 0x06, 1, 0),
    2: ([45, 46, 47], 0x07, 1, 0),
    3: ([26, 25, 24, 23, 22], 0x0F, 3, 3),
    4: ([27, 23, 22], 0x07, 0, 3),
    5: ([24, 23, 22], 0x07, 0, 3),
    6: ([80, 81, 82, 83], 0x0F, 0, 0),
    7: ([80, 81], 0x03, 0, 0),
    8: ([79, 80, 81], 0x07, 0, 0),
    9: ([85, 85, 87, 86], 0x0C, 2, 0),
    10: ([88, 89, 90], 0x07, 0, 0),
    11: ([94, 95], 0x03, 1, 0),
    28: ([80, 81], 0x03, 0, 0),
    29: ([113, 120, 121, 119, 115, 116], 0x3F, 0, 0),
    42: ([53, 54, 55], 0x07, 0, 0),
    45: ([113, 120, 121, 118, 115, 116], 0x3F, 0, 0),
    46: ([56, 57, 58, 59, 60], 0x1F, 0, 0),
    47: ([0, 0, 0, 0, 0], 0x1F, 0, 0),                       # the party's names (rows show chosenNames)
    48: ([137, 138], 0x03, 0, 0),                          # the two routes of a point
    49: ([6, 7], 0x03, 1, 0),
    51: ([91, 92], 0x03, 0, 0),
}


def sbyte(v):
    return v - 256 if v > 127 else v


def menu_tables():
    codes, state = [], []
    for m in range(52):
        rows, mask, sel, opt = MENUS.get(m, ([], 0, 0, 0))
        codes.append([sbyte(c) for c in rows])
        state.append([len(rows), sel, sbyte(mask), opt])
    return codes, state


def story():
    """36 points: rivers at 0, 2, 8 and 15, a fort at 1, then landmarks; 5 offers two routes (to 6 or 7), 10
    is a special place, 33 leads past 34 to the last, 35. Exits: bit i of column 5 for exit i, from column 6."""
    rows = []
    for p in range(36):
        kind = 5 if p in (0, 2, 8, 15) else 6 if p == 1 else 7
        rows.append([20, kind, 0, 0, 565 if p == 35 else 580 + p - 3 if kind == 7 else 564, 0])
    rows[5] = [20, 7, 0, 0, 582, 0x36, 6, 7, 618, 48]
    rows[10][4] = 22
    rows[33] = [20, 7, 0, 0, 580 + 30, 2, 35]
    return rows


# scripts 1 sickness, 2 death, 3 thieves, 4 the hardest pace's toll; a crossing leaves the party at x 18
HARDSHIPS = {4: [[5, 1, 1], [15, 1, 2]], 5: [[10, 1, 3]], 12: [[10, 1, 1]], 22: [[10, 1, 1]], 9: [[10, 1, 3]],
             18: [[10, 1, 3]], 6: [[10, 1, 4]], 16: [[10, 1, 4]], 26: [[10, 1, 4]], 35: [[10, 1, 4]]}


def trail_events():
    """per section [x, kind, id]: kind 4 draws a script of that type (mask), kind 1 runs script id there"""
    rows = []
    for p in range(36):
        ev = HARDSHIPS.get(p, []) + [[20, 2, 16]]
        if p in (0, 1):
            ev.insert(0, [10, 4, 1])
        rows.append(ev)
    return rows


def make_tables():
    e = [typed_dims(sc, 1, 3) for sc in scripts()]                                  # 0..40
    damage = [[10, 15, 20]] * 3
    e += [typed_dims(damage, 0, 2)] * 3                                              # 41..43
    e += [typed_dims([], 0, 1)]                                                      # 44
    e += [typed_dims([[0, 0], [0, 0], [0, 0]], 0, 2)]                                # 45
    e += [typed_dims(opcode_table(), 0, 2)]                                          # 46
    e += [typed_dims(story(), 1, 2)]                                                 # 47
    e += [typed_dims([[100, 0, 0]] + [[0, 0, 0]] * 7 + [[100, 0, 0]], 0, 2)]         # 48
    offers = [[-1]] * 36                     # the item a point offers on its bar (action 28)
    offers[0], offers[2] = [0], [1]
    e += [typed_dims(offers, 0, 2)]                                                  # 49
    # item: class, -, counter limit, its point (unit scene), town markers; 0 is done at point 2,
    # 1 (class 2) once three landmarks have passed
    items = [[1, 0, 0, 2, 0, 0], [2, 0, 2, 35, 0, 0]] + [[0, 0, 0, -1, 0, 0]] * 3
    e += [typed_dims(items, 0, 2)]                                                   # 50
    # river width and depth (tenths) per group (point 0, point 8, the others): max w, max d, min w, min d
    e += [typed_dims([200, 40, 100, 30, 200, 90, 100, 61, 200, 20, 100, 10], 1, 1)]  # 51
    e += [typed_dims([], 0, 1)] * 6                                                  # 52..57
    codes, state = menu_tables()
    e += [typed_dims(codes, 0, 2), typed_dims(state, 0, 2)]                          # 58, 59
    level_map = [[0, 0, 0, 0, 0, -50 + (100 * p) // 35, -30 + (p * 7) % 60] for p in range(36)]
    e += [typed_dims(level_map, 1, 2)]                                               # 60
    e += [typed_dims([], 0, 1)]                                                      # 61
    e += [typed_dims([566, 567, 568, 569], 1, 1), typed_dims([570], 1, 1)]           # 62, 63
    e += [typed_dims([1, 0, 0, 0, 0, 0, 0, 0, 16], 1, 1)]                            # 64
    e += [typed_dims(trail_events(), 1, 3)]                                          # 65
    e += [typed_dims([568], 1, 1)]                                                   # 66
    e += [typed_dims([], 0, 1)] * 2                                                  # 67, 68
    help_pages = [[570, 564, 4, -30, 573, 574, 4, -16], [], [571, 565, 4, -30, 574, 575, 4, -16, 575, 576, 4, -2], []]
    e += [typed_dims(help_pages, 1, 2)]                                              # 69
    e += [typed_dims([31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31], 0, 1)]        # 70
    return e


# ---------------------------------------------------------------------------------------------- levels
def entity(type_, anim_=0, animation_id=-1, shadow=0, kind=0, group=0, id_=0, owner=-1, x=0, y=0, depth=0,
           flags=0, state=0, actor_slot=-1, scene_slot=-1):
    return struct.pack('>bBbBBBhbhhhBBbb', type_, anim_, animation_id, shadow, kind, group, id_, owner, x, y,
                       depth, flags, state, actor_slot, scene_slot)


def make_levels():
    land = entity(2, id_=99, depth=0)       # first and deepest: the land, drawn before the others
    actors = [b''] * 11
    actors[0] = land + entity(6, id_=1, x=90, y=100, depth=1, actor_slot=14)
    for m in range(5):
        actors[0] += entity(3 if m == 0 else 4 if m == 1 else 5, id_=2 + m, owner=m, x=70 - 12 * m, y=108,
                            depth=2 + m, shadow=1, actor_slot=8 + m)
    actors[2] = land
    for n, kind in enumerate((2, 7, 8)):    # someone to talk to, the store, the way out
        actors[2] += entity(7, kind=kind, id_=2 + n, x=80 + 60 * n, y=96, depth=1 + n, scene_slot=kind)
    actors[2] += entity(7, kind=1, id_=5, x=50, y=96, depth=4, flags=0x80, scene_slot=1)   # a thing to look at
    actors[2] += entity(7, kind=5, id_=6, x=110, y=96, depth=5, scene_slot=5)              # a soldier
    actors[2] += entity(3, id_=1, x=30, y=100, depth=6, scene_slot=0)
    actors[4] = land + entity(3, id_=1, x=64, y=100, depth=1, owner=0)
    scenes = [b'\x00'] * 11
    scenes[0] = bytes([17] + [0] * 17)
    scenes[4] = bytes([1, 1, 0, 0, 2, 0, 0, 0, 0, 60, 0])
    return actors + scenes


def main():
    os.makedirs(OUT, exist_ok=True)
    empty_texts = struct.pack('>HH', 0, 0)
    font = bank(0, [], [], (), 11, 0, [(0xFFFFFF, b''), (0xFFFF00, b''), (0xFF8040, b''), (0x80FF80, b'')])
    files = {
        '0': pack([]),
        '1': pack([empty_texts, empty_texts]),
        '2': pack([typed_dims([0] * 256, 0, 1), font]),
        '3': pack([bytes([1, 2, 3, 4]), bytes([5, 6, 7, 8]), bytes([9, 10, 11, 12])]),
        '4': pack(make_banks()),
        '6': pack(make_tables()),
        '7': pack(make_levels()),
        'EN': pack([empty_texts, texts(front_end_texts()), texts(game_texts())]),
    }
    for name, data in files.items():
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)


if __name__ == '__main__':
    main()
