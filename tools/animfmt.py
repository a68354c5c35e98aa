"""AnimPack / Frame stream encoder (DATA.md section 3; AnimPack.java, Frame.java).

One pack is five sections, each headed by a little-endian u16 count:

    modules  6 bytes each   image module: 0x80|row, x, y, w, h, tag
                            box module:   2 (body) or 3 (attack), key lo, key hi nibble, w, h, tag
    parts    4 bytes each   u16 module | mirror << 13, s8 dx, s8 dy
    sprites  1 byte each    number of parts; sprites take consecutive parts
    frames   5 bytes each   u16 sprite | flip << 13, u8 duration (0 = hold), s8 dx, s8 dy
    anims    1 byte each    number of frames; animations take consecutive frames

Usage:

    from animfmt import image_module, body_box, attack_box, part, frame, jump, encode_pack
    mods = [image_module(24, 0, 0, 3, 5), body_box(16, 40), attack_box(1, 40, 8)]
    sprites = [[part(0, -8, -40), part(1, -8, -40)],      # each sprite = list of parts
               [part(0, -8, -40), part(2, 8, -32)]]
    anims = [[frame(0, 0)],                               # each animation = list of frames
             [frame(0, 4), frame(1, 4), jump(0)]]         # jump(0) loops to the first frame
    data = encode_pack(mods, sprites, anims)              # bytes of one pack

Packs are written back to back for BASIC_ANIM.pak, or one per container entry for ANIM.pak.
"""

import struct

# Attack-box colour keys by hit level (Frame.java attackBoxType mapping); level is attackBoxType & 7.
LEVEL_KEY = {1: 0xF8F, 2: 0xF0F, 3: 0x808, 4: 0x404}
# Keys that also set type bit 32 (the victim's stateIds[6] reaction).
LEVEL_KEY_32 = {1: 0xFFF, 2: 0xCCC, 3: 0x888, 4: 0x444}

JUMP_SPRITE = 0x1FFF


def image_module(row, x, y, w, h, tag=0):
    """Image module: region (x, y, w, h) of SPRITE entry `row` (0..38), drawn with the Frame's palette.

    `tag` is the hide tag (b5): the module is skipped while it equals Frame.hiddenTags[0] or [1].
    """
    assert 0 <= row <= 38 and 0 <= x < 256 and 0 <= y < 256 and 0 < w < 256 and 0 < h < 256
    return bytes([0x80 | row, x, y, w, h, tag])


def body_box(w, h, tag=0):
    """Body (hurt) box, module type 2, w x h pixels; placed by the part offset (top-left, facing +x)."""
    assert 0 < w < 256 and 0 < h < 256
    return bytes([2, 0, 0, w, h, tag])


def attack_box(level, w, h, tag=0, bit32=False):
    """Attack box, module type 3, hit level 1..4 (key F8F/F0F/808/404, or FFF/CCC/888/444 with bit32)."""
    assert 1 <= level <= 4 and 0 < w < 256 and 0 < h < 256
    key = (LEVEL_KEY_32 if bit32 else LEVEL_KEY)[level]
    return bytes([3, key & 0xFF, key >> 8, w, h, tag])


def part(module, dx, dy, mirror=0):
    """One part of a sprite: module index placed at (dx, dy) from the anchor; mirror 0..7 (bit 0 = h)."""
    return (module, dx, dy, mirror)


def frame(sprite, duration, dx=0, dy=0, flip=0):
    """One animation frame: show `sprite` for duration/2+1 draws (0 = hold); flip bit 0 h, bit 1 v."""
    return (sprite, duration, dx, dy, flip)


def jump(target):
    """Jump frame: continues at frame `target` of the same animation (which must not be a jump)."""
    return (JUMP_SPRITE, target, 0, 0, 0)


def encode_pack(modules, sprites, anims):
    """Encodes one AnimPack stream.

    modules: list of 6-byte module records (image_module / body_box / attack_box).
    sprites: list of sprites, each a list of part() tuples (max 255 parts, max 3 boxes of each type).
    anims:   list of animations, each a non-empty list of frame() / jump() tuples (max 255 frames).
    """
    out = bytearray(struct.pack('<H', len(modules)))
    for m in modules:
        assert len(m) == 6
        out += m
    parts = [p for s in sprites for p in s]
    out += struct.pack('<H', len(parts))
    for module, dx, dy, mirror in parts:
        assert 0 <= module < len(modules) and 0 <= mirror < 8
        out += struct.pack('<Hbb', module | mirror << 13, dx, dy)
    out += struct.pack('<H', len(sprites))
    for s in sprites:
        assert len(s) < 256
        for kind in (2, 3):
            assert sum(1 for p in s if modules[p[0]][0] == kind) <= 3, 'more than 3 boxes of a type'
        out.append(len(s))
    frames = [f for a in anims for f in a]
    out += struct.pack('<H', len(frames))
    for a in anims:
        for sprite, duration, dx, dy, flip in a:
            if sprite == JUMP_SPRITE:
                assert duration < len(a) and a[duration][0] != JUMP_SPRITE, 'bad jump target'
            else:
                assert 0 <= sprite < len(sprites) and 0 <= duration < 256 and 0 <= flip < 8
            out += struct.pack('<HBbb', sprite | flip << 13, duration, dx, dy)
    out += struct.pack('<H', len(anims))
    for a in anims:
        assert 0 < len(a) < 256
        out.append(len(a))
    assert len(parts) < 32768 and len(frames) < 32768
    return bytes(out)
