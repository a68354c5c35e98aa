"""Writes every .pak data file into src/main/resources/ (DATA.md).

Run from the repo root: python3 tools/makepaks.py
Sections 1-10 (start-up and menu data) are built here; ANIM, SCRIPT and PROFILE come from fighterdata.py
when it is present. The art is placeholder: outline boxes, flat colours and a 3x5 glyph sheet.
"""
import os
import struct
import sys

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
from pakfmt import image_entry, write_pak
from animfmt import image_module, part, frame, encode_pack

OUT = 'src/main/resources'

# Palettes of section 2.2: index 0 black (transparent with tRNS), index 1 white, red, green, blue.
BOX_PALETTES = [[0x000000, 0xFFFFFF], [0x000000, 0xFF4040], [0x000000, 0x40FF40], [0x000000, 0x4080FF]]
WHITE = [[0x000000, 0xFFFFFF]]

# 3x5 glyphs for codes 0x20..0x7E and 0xA7: five octal digits, one per row, 4 = left pixel.
# Lower case letters reuse the upper case shapes.
GLYPHS = {
    ' ': '00000', '!': '22202', '"': '55000', '#': '57575', '$': '36236', '%': '51245', '&': '25263',
    "'": '22000', '(': '12221', ')': '42224', '*': '05250', '+': '02720', ',': '00024', '-': '00700',
    '.': '00002', '/': '11244', '0': '75557', '1': '26227', '2': '71747', '3': '71317', '4': '55711',
    '5': '74717', '6': '74757', '7': '71111', '8': '75757', '9': '75717', ':': '02020', ';': '02024',
    '<': '12421', '=': '07070', '>': '42124', '?': '71202', '@': '75543', 'A': '25755', 'B': '65656',
    'C': '34443', 'D': '65556', 'E': '74647', 'F': '74644', 'G': '34553', 'H': '55755', 'I': '72227',
    'J': '11152', 'K': '55655', 'L': '44447', 'M': '57755', 'N': '65555', 'O': '25552', 'P': '65644',
    'Q': '25553', 'R': '65655', 'S': '34216', 'T': '72222', 'U': '55557', 'V': '55552', 'W': '55775',
    'X': '55255', 'Y': '55222', 'Z': '71247', '[': '64446', '\\': '44211', ']': '32223', '^': '25000',
    '_': '00007', '`': '42000', '{': '32623', '|': '22222', '}': '62326', '~': '03600', '\xa7': '34716',
}
CODES = list(range(0x20, 0x7F)) + [0xA7]  # glyph i draws code CODES[i]

# TEXT.pak entry 0 (DATA.md section 5), by index.
TEXT = [
    'MENU', 'STORY', 'ARCADE', 'SURVIVAL', 'TRAINING', 'TUTORIAL', 'OPTIONS', 'RANKING', 'HELP', 'EXIT',  # 0-9
    '-', '-',  # 10, 11
    'ROUND TIME', 'ROUNDS', 'SOUND FX', 'MUSIC', 'AUTO GUARD', 'FULL POWER',  # 12-17
    'BACK', 'EASY', 'NORMAL', 'HARD',  # 18-21
    '30', '45', '60', '99', 'NO LIMIT',  # 22-26 round time
    'ON', 'OFF', 'OFF', 'ON', '1', '2', '3',  # 27-33
    'SELECT FIGHTER',  # 34
    'AKIRA', 'BORIS', 'CHEN', 'DIEGO', 'ERIKA', 'FANG', 'GORO',  # 35-41
    # 42-55: two pre-fight lines per fighter; the VS panel centres them at x 40 and 85, so <= 80 px
    'READY TO FIGHT!', 'SHOW ME YOUR BEST.', 'I WILL CRUSH YOU!', 'STAND STILL!',
    'SPEED BEATS POWER.', 'KEEP UP WITH ME.', 'THIS ROUND IS MINE!', 'LET US HAVE FUN.',
    'DO NOT HOLD BACK.', 'I TRAINED FOR THIS.', 'YOU CANNOT ESCAPE.', 'ONE BLOW IS ENOUGH.',
    'I DO NOT MOVE.', 'COME, IF YOU DARE.',
    'TIME UP', 'DRAW', 'PERFECT', 'YOU WIN', 'YOU LOSE',  # 56-60
    'BONUS', 'BONUS STAGE', 'DODGE', 'FIRST HIT', 'ESCAPE', 'HITS', 'DAMAGE',  # 61-67
    'HIT', 'HIT', 'HITS', 'HITS', '-', 'TRAINING',  # 68-73
    'GREAT!', 'AWESOME!', 'FAST!', 'TOO SLOW',  # 74-77
    'SOUND ON?', 'YES', 'NO', 'LOADING...',  # 78-81
    'MENU', 'NEXT', 'SELECT', '-', '-',  # 82-86
    'GAME OVER', 'CONTINUE?', 'CREDITS',  # 87-89
    'HEALTH', 'TIME', 'PERFECT', 'SCORE', 'TOTAL', 'GRADE',  # 90-95
    'TARGETS HIT', 'HITS', 'ACCURACY', 'ALL HIT BONUS', 'TOTAL',  # 96-100
    'E', 'D', 'C', 'B', 'A', 'S',  # 101-106 grades
    'RANKING', 'BACK', 'ST', 'ND', 'RD', 'TH',  # 107-112
    ':', 'TIME ', 'WINS ', 'SCORE', 'NEW RECORD!', 'ENTER NAME',  # 113-118
    'AAAAA',  # 119 name being edited
    'AKIRA', 'BORIS', 'CHEN ', 'DIEGO', 'ERIKA', 'FANG ', 'GORO ', 'HANA ', 'IVAN ', 'JUNE ',  # 120-129
    '010000', '009000', '008000', '007000', '006000', '005000', '004000', '003000', '002000', '001000',
    '0', '1', '2', '3', '4', '5', '6', '0', '1', '2',  # 140-149 ranking fighters
    'RESUME', 'SOUND FX', 'MUSIC', 'AUTO GUARD', 'MAIN MENU', 'EXIT',  # 150-155
    'YES', 'NO', 'EXIT GAME?', 'QUIT TO MENU?',  # 156-159
    'CONGRATULATIONS!',  # 160
    ' MODE CLEARED!', ' PLAY THE', ' NEXT', ' DIFFICULTY', ' NOW?',  # 161-165
    'YOU HAVE BEATEN', 'EVERY LEVEL.', 'THANKS FOR PLAYING!',  # 166-168
    'GROUP', 'ACTION', 'STANDING', 'CROUCHING', 'JUMPING', 'DEFENCE',  # 169-174
    'NORMAL', 'PUNCH', 'CROUCH', 'DASH PUNCH', 'CHARGE', 'LOW KICK', 'JUMP ATTACK', 'JUMP DOWN', 'GUARD',
    'ESCAPE',  # 175-184 dummy actions
    'TUTORIAL', 'TUTORIAL 2',  # 185, 186
    'PRESS 5 TO PUNCH.', 'PRESS 9 FOR A LOW KICK.', 'TAP 0 TO SHOOT.', 'HOLD 0, RELEASE FOR A HEAVY BLOW.',
    'HOLD 0 UNTIL FULL, THEN PRESS THE KEYS SHOWN.',  # 187-191
    'PRESS * FOR THE PROMPT.', 'TAP BACK JUST BEFORE A HIT.', 'PRESS 5 AS THE FIREBALL COMES.',
    'PRESS 6 AND 5 UP CLOSE TO THROW.',  # 192-195
    'NEW FIGHTER!', 'TWO NEW FIGHTERS!', 'TRAINING', 'SAVE',  # 196-199
    'NEW GAME', 'CONTINUE', 'SAVED PROGRESS', 'WILL BE LOST.', 'WINS', 'WIN',  # 200-205
    'SPECIAL MOVE', 'SPECIAL MOVE', 'SPECIAL MOVE', 'SPECIAL MOVE', 'SPECIAL MOVE', 'SPECIAL MOVE',
    'SPECIAL MOVE',  # 206-212
    'THROW KO!', 'PRESS ANY KEY',  # 213, 214
]
WRAPPED = set(range(42, 56)) | set(range(161, 166)) | set(range(187, 196))

# TEXT.pak entry 1: help, five pages of 10 lines; line 2 gets the MIDlet version appended.
HELP = [
    'FIGHTER', '', 'VERSION', '', '4/6 WALK  2 JUMP', '8 CROUCH  7 LOW GUARD', '5 PUNCH  9 LOW KICK',
    'HOLD 0: CHARGE', 'BACK: GUARD', '',
    'MORE MOVES', '', '1/3 JUMP BACK/FORWARD', 'TAP 4/6 TWICE: DASH', '6+5 UP CLOSE: THROW',
    'TAP 0: FIREBALL', 'HOLD 0, RELEASE: HEAVY', 'FULL POWER: SUPER MOVE', 'BACK BEFORE A HIT: ESCAPE', '',
    'MODES', '', 'STORY: BEAT EVERY FIGHTER', 'ARCADE: PICK YOUR OPPONENT', 'SURVIVAL: LAST AS LONG',
    'AS YOU CAN', 'TRAINING: PRACTISE MOVES', 'TUTORIAL: LEARN THE BASICS', '', '',
    'OPTIONS', '', 'ROUND TIME: 30 TO NO LIMIT', 'ROUNDS: WINS PER MATCH', 'SOUND FX / MUSIC: ON OR OFF',
    'AUTO GUARD: GUARD WITHOUT', 'HOLDING BACK', 'FULL POWER: START FULL', '', '',
    'RANKING', '', 'WIN MATCHES TO SCORE', 'THE BEST SCORES ARE SAVED', 'WITH YOUR NAME', '', '', '',
    'GOOD LUCK!', '',
]


def text_block(lines):
    data = [s.encode('ascii') for s in lines]
    return struct.pack('<H%dh' % len(data), len(data), *[len(d) for d in data]) + b''.join(data)


def check_text():
    assert len(TEXT) == 215 and len(HELP) == 50 and HELP[2] == 'VERSION'
    for i, s in enumerate(TEXT + HELP):
        assert all(0x20 <= ord(c) < 0x7F for c in s), i
        if i in WRAPPED:
            assert len(s) < 250 and max(len(w) for w in s.split()) <= 25, i
        else:
            assert len(s) <= 30, i
    assert len(TEXT[119]) == 5 and all(c.isupper() or c == '_' for c in TEXT[119])
    assert all(len(TEXT[i]) == 5 for i in range(120, 130))
    assert all(len(TEXT[i]) == 6 and TEXT[i].isdigit() for i in range(130, 140))
    assert all(TEXT[i][0] in '0123456' for i in range(140, 150))
    assert all(TEXT[i][0] == ' ' for i in range(161, 166))


def font_block():
    head = struct.pack('<HHHHH', len(CODES), 0xC1, 1, 8, 3)  # G, highest code, gap, line height, space
    return head + struct.pack('<%dH' % len(CODES), *CODES)


def outline(w, h):
    """Rows of a 1-bit w x h outline box (w a multiple of 8)."""
    full = b'\xff' * (w // 8)
    side = bytes([0x80]) + bytes(w // 8 - 2) + bytes([0x01]) if w > 8 else b'\x81'
    return [full] + [side] * (h - 2) + [full]


def marker_sheet():
    """2-bit 16x8: the 8x8 outline marker (colour 1), then a flat 8x8 menu cell (colour 2)."""
    rows = [b'\x55\x55\xaa\xaa'] + [b'\x40\x01\xaa\xaa'] * 6 + [b'\x55\x55\xaa\xaa']
    return image_entry(16, 8, 2, rows, [p + [0x202060, 0x000000] for p in BOX_PALETTES], trns=[0])


def glyph_sheet():
    """SPRITE entry 24: 64x36, glyph i at (4*(i%16), 6*(i/16)), 3x5 pixels."""
    rows = [bytearray(8) for _ in range(36)]
    for i, code in enumerate(CODES):
        c = chr(code)
        shape = GLYPHS[c.upper() if 'a' <= c <= 'z' else c]
        x0, y0 = 4 * (i % 16), 6 * (i // 16)
        for dy, digit in enumerate(shape):
            for dx in range(3):
                if int(digit) & (4 >> dx):
                    x = x0 + dx
                    rows[y0 + dy][x // 8] |= 0x80 >> (x % 8)
    return image_entry(64, 36, 1, rows, [[0x000000, 0xFFFFFF]] * 4, trns=[0])


def sprites():
    # One body per entry: the container would alias a repeated object (see pakfmt.pack_entries).
    entries = [image_entry(64, 64, 1, outline(64, 64), BOX_PALETTES, trns=[0]) for _ in range(39)]
    entries[23] = marker_sheet()
    entries[24] = glyph_sheet()
    return entries


def tilesets():
    rows = [bytes(12)] * 99 + [b'\xff' * 12] * 5  # sky, then the ground from row 99
    pals = [[0x3060C0, 0x406020], [0x80A0E0, 0x806040], [0x202040, 0x303030], [0xC08040, 0x604020]]
    return [image_entry(96, 104, 1, rows, pals) for _ in range(4)]


def basic_anim():
    """Four packs of 19 animations; pack 0 is the font, packs 1-3 show the 8x8 marker."""
    mods = [image_module(24, 4 * (i % 16), 6 * (i // 16), 3, 5) for i in range(96)]
    mods.append(image_module(23, 0, 0, 8, 8))
    sprites0 = [[part(i, 0, 0)] for i in range(97)]
    anims0 = [[frame(i, 0) for i in range(96)] for _ in range(3)] + [[frame(96, 0)] * 9] * 16
    packs = [encode_pack(mods, sprites0, anims0)]
    for k in (1, 2, 3):
        # Pack 1: sparks last one draw per frame and end; the clash marker (animation 4) holds.
        anims = [[frame(0, 1 if k == 1 and a != 4 else 0)] * 9 for a in range(19)]
        if k == 2:
            anims[7] = [frame(1, 0)] * 9  # the menu grid cell: flat, so the menu text stays readable
        packs.append(encode_pack([image_module(23, 0, 0, 8, 8), image_module(23, 8, 0, 8, 8)],
                                 [[part(0, 0, 0)], [part(1, 0, 0)]], anims))
    return packs


def midi(note):
    track = bytes([0, 0xFF, 0x51, 3, 0x07, 0xA1, 0x20, 0, 0xC0, 0, 0, 0x90, note, 0x40, 0x60, 0x80, note, 0x40,
                   0, 0xFF, 0x2F, 0])
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


def wav(period):
    samples = bytes(0x60 if (i // period) % 2 else 0xA0 for i in range(400))
    fmt = struct.pack('<HHIIHH', 1, 1, 8000, 8000, 1, 8)
    body = b'WAVE' + b'fmt ' + struct.pack('<I', len(fmt)) + fmt + b'data' + struct.pack('<I', len(samples)) + samples
    return b'RIFF' + struct.pack('<I', len(body)) + body


def main():
    check_text()
    os.makedirs(OUT, exist_ok=True)
    font = font_block()
    paks = {
        'FONT.pak': [font * 3],
        'TEXT.pak': [text_block(TEXT), text_block(HELP)],
        'INIT.pak': [image_entry(64, 32, 1, outline(64, 32), WHITE, trns=[0])],
        'SPRITE.pak': sprites(),
        'TILESET.pak': tilesets(),
        'BASIC_ANIM.pak': basic_anim(),
    }
    sounds = {
        'BGM.pak': [midi(n) for n in (0x3C, 0x3E, 0x40, 0x43, 0x37)],
        'SFX.pak': [wav(p) for p in (2, 3, 4, 5, 6, 8, 10, 12, 16)],
    }
    try:
        import fighterdata
        paks.update(fighterdata.build())
    except ImportError:
        print('tools/fighterdata.py not found: ANIM, SCRIPT and PROFILE skipped')
    for name, entries in list(paks.items()) + list(sounds.items()):
        size = write_pak(os.path.join(OUT, name), entries, sentinel=name in sounds)
        print('%-15s %6d bytes' % (name, size))
        if name == 'SPRITE.pak':
            assert size <= 62000, 'SPRITE.pak is read into a 62000-byte buffer'


if __name__ == '__main__':
    main()
