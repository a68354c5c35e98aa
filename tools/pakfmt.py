"""Shared .pak format helpers (DATA.md sections 1 and 2).

write_pak(path, entries, sentinel=False): the container: u16 N, N x u32 offsets counted from the end of
the header, then the bodies. An entry that is the same object as an earlier one (e.g. [body] * 5) shares
its body (aliasing); equal but separate objects each get their own bytes. Returns the file size.
image_entry(w, h, depth, rows, palettes, trns=None): an indexed PNG split into a pak image entry:
u16 H, u16 T, u16 P, header, tail, u16 C, C palette chunks.
"""
import struct
import zlib

PNG_SIG = b'\x89PNG\r\n\x1a\n'
IEND = b'\x00\x00\x00\x00IEND\xaeB`\x82'


def pack_entries(entries, sentinel=False):
    """Returns the container bytes. With sentinel, one extra offset = total body length (section 1, quirk 1)."""
    offsets, bodies, seen, size = [], [], {}, 0
    for e in entries:
        if id(e) in seen:
            offsets.append(seen[id(e)])
            continue
        seen[id(e)] = size
        offsets.append(size)
        bodies.append(e)
        size += len(e)
    if sentinel:
        offsets.append(size)
    assert len(offsets) <= 50, 'openPak holds at most 50 entries'
    return struct.pack('<H%dI' % len(offsets), len(offsets), *offsets) + b''.join(bodies)


def write_pak(path, entries, sentinel=False):
    data = pack_entries(entries, sentinel)
    with open(path, 'wb') as f:
        f.write(data)
    return len(data)


def chunk(kind, data):
    """One PNG chunk: BE length, type, data, CRC-32 over type + data."""
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))


def plte(colours):
    """A whole PLTE chunk from 0xRRGGBB ints."""
    return chunk(b'PLTE', b''.join(struct.pack('>I', c)[1:] for c in colours))


def image_entry(w, h, depth, rows, palettes, trns=None):
    """rows: h rows of packed pixel bytes (MSB first); palettes: lists of 0xRRGGBB, all the same length."""
    n = len(palettes[0])
    assert all(len(p) == n for p in palettes) and n <= 1 << depth
    header = PNG_SIG + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, depth, 3, 0, 0, 0))
    tail = chunk(b'tRNS', bytes(trns)) if trns is not None else b''
    tail += chunk(b'IDAT', zlib.compress(b''.join(b'\x00' + bytes(r) for r in rows), 9)) + IEND
    chunks = [plte(p) for p in palettes]
    size = len(chunks[0])
    assert len(header) + len(tail) + size <= 10240, 'decode buffer is 10240 bytes'
    return (struct.pack('<HHH', len(header), len(tail), size) + header + tail
            + struct.pack('<H', len(chunks)) + b''.join(chunks))
