#!/usr/bin/env python3
"""Builds the game's resource pack (/index and /df0_0) from the readable sources in data/.

Usage: mkpack.py DATA_DIR OUT_DIR

Sources (record ids are decimal; a record that no source defines is empty):
  data/res/<id>_<name>.png.txt   placeholder image, one line: W H RRGGBB [indexed N | alpha AA]
                                 a flat PNG of one colour; 'indexed N' writes a palette PNG with exactly
                                 N palette entries (all pixels use entry 0) for the palette-swapped images;
                                 'alpha AA' gives the colour that opacity (hex), for marks drawn over the field
  data/res/<id>_<name>.snd       a sound: written as a minimal silent MIDI file (the source file is empty)
  data/res/<id>_<name>.bin       binary data, big-endian, written from tokens:
                                   u8 s8 u16 s16 u32 s32   switch the width of the numbers that follow
                                   123  -5  0x7f  V*K      a number (V*K = V repeated K times)
                                   "text"                  raw ISO-8859-1 bytes
                                   L16( ... )              the bytes inside, prefixed by their byte count (u16)
                                   N16( ... ) N8( ... )    the numbers inside, prefixed by their count (s16 / u8)
                                   # ...                   comment to the end of the line
  data/texts.txt                 the text bank, record TEXT_RECORD: lines 'id<TAB>text' ('|' breaks a line);
                                 stored as u16 count, count x u16 end offset, then the ISO-8859-1 bytes
  data/font.txt                  the bitmap font: 'height H', then a line a glyph: 'code width row row ...', each row
                                 a hex bit mask of 'width' bits, leftmost pixel in the highest bit, top row first.
                                 Written as records 84 (glyph strip, 2-colour indexed PNG: index 0 transparent,
                                 index 1 ink) and 83 (u8 height, u8 first code, u8 count, count x {u16 x, u8 width})
Pack layout: one page, 4-byte offsets, no levels (RecordStream.loadIndex).
"""
import os, re, struct, sys, zlib

TEXT_RECORD = 219


def png(w, h, rgb, indexed=0, pixels=None, palette=None, alpha=None):
    def chunk(t, d):
        return struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xffffffff)
    if indexed:
        pal = palette or [rgb] * indexed
        ihdr = struct.pack(">IIBBBBB", w, h, 8, 3, 0, 0, 0)
        rows = pixels or [bytes(w)] * h
        raw = b"".join(b"\0" + bytes(r) for r in rows)
        body = chunk(b"PLTE", b"".join(struct.pack(">I", c)[1:] for c in pal))
        if palette:
            body += chunk(b"tRNS", b"\0")
    elif alpha is not None:
        ihdr = struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0)
        raw = (b"\0" + (struct.pack(">I", rgb)[1:] + bytes([alpha])) * w) * h
        body = b""
    else:
        ihdr = struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0)
        raw = (b"\0" + struct.pack(">I", rgb)[1:] * w) * h
        body = b""
    return b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", ihdr) + body + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b"")


def midi():
    track = b"\x00\xff\x2f\x00"  # end of track
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track


TOKEN = re.compile(r'"[^"]*"|#[^\n]*|[A-Za-z0-9_x*+-]+\(|\)|[^\s()]+')
WIDTH = {"u8": ">B", "s8": ">b", "u16": ">H", "s16": ">h", "u32": ">I", "s32": ">i"}


def binary(text, name):
    tokens = [t for t in TOKEN.findall(text) if not t.startswith("#")]
    pos = [0]

    def block(fmt):
        out, count = bytearray(), 0
        while pos[0] < len(tokens):
            t = tokens[pos[0]]
            pos[0] += 1
            if t == ")":
                return bytes(out), count, fmt
            if t in WIDTH:
                fmt = WIDTH[t]
            elif t.startswith('"'):
                out += t[1:-1].encode("latin-1")
            elif t.endswith("("):
                inner, n, _ = block(fmt)
                kind = t[:-1]
                out += {"L16": lambda: struct.pack(">H", len(inner)), "N16": lambda: struct.pack(">h", n),
                        "N8": lambda: struct.pack(">B", n)}[kind]() + inner
                count += 1
            else:
                value, _, times = t.partition("*")
                for _ in range(int(times or 1)):
                    out += struct.pack(fmt, int(value, 0) & (0xff, 0xffff, 0, 0xffffffff)[struct.calcsize(fmt) - 1]
                                       if fmt[1].isupper() else int(value, 0))
                    count += 1
        return bytes(out), count, fmt
    data, _, _ = block(">B")
    return data


def texts(path):
    entries = {}
    for line in open(path, encoding="utf-8"):
        line = line.rstrip("\n")
        if line and not line.startswith("#"):
            key, _, value = line.partition("\t")
            entries[int(key)] = value.encode("latin-1", "replace")
    count = max(entries) + 1 if entries else 0
    body, ends = b"", []
    for i in range(count):
        body += entries.get(i, b"")
        ends.append(len(body))
    return struct.pack(">H", count) + b"".join(struct.pack(">H", e) for e in ends) + body


def font(path):
    height, glyphs = 0, []
    for line in open(path, encoding="utf-8"):
        f = line.split("#")[0].split()
        if f and f[0] == "height":
            height = int(f[1])
        elif f:
            glyphs.append((int(f[0]), int(f[1]), [int(r, 16) for r in f[2:]]))
    glyphs.sort()
    first, last = glyphs[0][0], glyphs[-1][0]
    table, strip_w = {}, 0
    for code, width, rows in glyphs:
        table[code] = (strip_w, width, rows)
        strip_w += width
    pixels = [bytearray(strip_w) for _ in range(height)]
    for x, w, rows in table.values():
        for y, bits in enumerate(rows):
            for dx in range(w):
                if bits >> (w - 1 - dx) & 1:
                    pixels[y][x + dx] = 1
    metrics = struct.pack(">BBB", height, first, last - first + 1)
    for code in range(first, last + 1):
        x, w, _ = table.get(code, (0, 0, None))
        metrics += struct.pack(">HB", x, w)
    return metrics, png(strip_w, height, 0, 2, pixels, [0x000000, 0xffffff])


def main(data_dir, out_dir):
    records = {}
    res = os.path.join(data_dir, "res")
    for name in sorted(os.listdir(res)):
        rid, kind = int(name.split("_")[0].split(".")[0]), name.rsplit(".", 1)[1]
        text = open(os.path.join(res, name), encoding="utf-8").read()
        if rid in records:
            sys.exit("mkpack: record %d is defined twice (%s)" % (rid, name))
        if kind == "txt":
            f = text.split()
            opts = dict(zip(f[3::2], f[4::2]))
            records[rid] = png(int(f[0]), int(f[1]), int(f[2], 16), int(opts.get("indexed", 0)),
                               alpha=int(opts["alpha"], 16) if "alpha" in opts else None)
        elif kind == "snd":
            records[rid] = midi()
        elif kind == "bin":
            records[rid] = binary(text, name)
    records[TEXT_RECORD] = texts(os.path.join(data_dir, "texts.txt"))
    records[83], records[84] = font(os.path.join(data_dir, "font.txt"))
    count = max(records) + 1
    blob, starts = b"", []
    for i in range(count):
        starts.append(len(blob))
        blob += records.get(i, b"")
    index = struct.pack("<BHBB", 0, 1, 4, 0) + struct.pack("<HII", count - 1, len(blob), 0)
    index += struct.pack("<H", count) + b"".join(struct.pack("<I", s) for s in starts)
    os.makedirs(out_dir, exist_ok=True)
    open(os.path.join(out_dir, "index"), "wb").write(index)
    open(os.path.join(out_dir, "df0_0"), "wb").write(blob)


if __name__ == "__main__":
    main(sys.argv[1], sys.argv[2])
