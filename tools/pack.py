#!/usr/bin/env python3
"""Builds src/main/resources from the plain sources in src/main/data. Run by hand
(python3 tools/pack.py); its output is committed.

Ids (see Strings.java): bits 24-28 the type (1 string, 2 PNG, 3 data, 5 int array, 6 res index,
0x0B MIDI); bit 29 set = entry (low 15 bits) of packed file (bits 16-23, 255 = the language
file), else the classpath file "/" + hex of the low 15 bits. Strings caches by the low 15 bits
alone, so every resource needs its own low 15 bits (checked here).

Sources in src/main/data ('#' starts a comment line in every one):
  strings.txt, strings-*.txt  <decimal id><TAB><text>; escapes \\n newline, \\s space, \\\\ backslash;
                              the rest of the line is kept as it is. UTF-8.
  images.txt, images-*.txt    <decimal id> <width> <height> <rrggbb>: a flat-colour PNG
  sounds.txt                  <decimal id>: a silent MIDI file
  intarrays.txt               <decimal id> <value> ...: short count, then the ints
  index.txt                   index <id> | res <value> ... | lang <name> <file> <description>

Other binary data: call add_raw(packer, id, bytes) from extra_resources() at the end.
Low 15 bits taken: 0x100-0x102, 0x1df, 0x1e3 sounds; 0x104-0x11b, 0x22a, 0x2aa images;
0x13d-0x143 file 23; 0x144-0x2f9 strings (between the sounds); 0x2fd-0x42d Grid; game strings
0x600 up. Files: 1 (English), 2, 3, 7, 8, 12, 23, and 15-22 for Grid tiles.
"""
import glob
import os
import struct
import sys
import zlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
DATA = os.path.join(ROOT, "src", "main", "data")
OUT = os.path.join(ROOT, "src", "main", "resources")
MANIFEST = os.path.join(ROOT, "tools", "pack-output.txt")

STRING, IMAGE, INTS, MIDI = 0x01, 0x02, 0x05, 0x0B


def fail(msg):
    sys.exit("pack.py: " + msg)


def lines(path):
    """(line number, text) of each non-comment line, newline removed."""
    with open(path, encoding="utf-8") as f:
        for n, line in enumerate(f, 1):
            line = line.rstrip("\r\n")
            if line.strip() and not line.lstrip().startswith("#"):
                yield n, line


def sources(name):
    """name.txt first, then name-*.txt in sorted order."""
    first = os.path.join(DATA, name + ".txt")
    rest = sorted(glob.glob(os.path.join(DATA, name + "-*.txt")))
    return ([first] if os.path.exists(first) else []) + rest


def num(text):
    return int(text, 0)


class Packer:
    def __init__(self):
        self.lang_file = None
        self.packed = {}      # file number -> {entry: bytes}
        self.single = {}      # classpath name -> bytes
        self.owner = {}       # low 15 bits -> full id (cache keys must differ)

    def add(self, rid, data, kind=None, where="?"):
        if kind is not None and (rid >> 24) & 0x1F != kind:
            fail("%s: id %d (0x%08x) is not of type 0x%x" % (where, rid, rid, kind))
        low = rid & 0x7FFF
        if low in self.owner:
            fail("%s: id %d shares its low 15 bits (0x%x) with %d"
                 % (where, rid, low, self.owner[low]))
        self.owner[low] = rid
        if rid & 0x20000000:
            f = (rid >> 16) & 0xFF
            if f == 255:
                f = self.lang_file
            self.packed.setdefault(f, {})[low] = bytes(data)
        else:
            self.single["%x" % low] = bytes(data)


def add_raw(p, rid, data):
    """Writes a raw binary resource (any type) under its id."""
    p.add(rid, data, None, "add_raw")


def escape(text, where):
    out, i = [], 0
    while i < len(text):
        c = text[i]
        if c == "\\":
            nxt = text[i + 1:i + 2]
            if nxt not in ("n", "s", "\\"):
                fail("%s: unknown escape \\%s" % (where, nxt))
            out.append({"n": "\n", "s": " ", "\\": "\\"}[nxt])
            i += 2
        else:
            out.append(c)
            i += 1
    return "".join(out)


def png(w, h, rgb):
    def chunk(tag, body):
        return (struct.pack(">I", len(body)) + tag + body
                + struct.pack(">I", zlib.crc32(tag + body) & 0xFFFFFFFF))
    row = b"\x00" + bytes(rgb) * w
    return (b"\x89PNG\r\n\x1a\n"
            + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * h, 9))
            + chunk(b"IEND", b""))


def silent_midi():
    # Format 0, one track, 96 ticks a beat: tempo 120 bpm, end of track after 4 beats (2 s),
    # so a looping player does not spin on an empty sequence.
    track = (b"\x00\xff\x51\x03\x07\xa1\x20"   # tempo 500000 us per beat
             + b"\x83\x00\xff\x2f\x00")        # delta 384, end of track
    return (b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96)
            + b"MTrk" + struct.pack(">I", len(track)) + track)


def packed_file(entries):
    """The layout Strings.readFileIndex reads; offsets count from the start of the file."""
    ids = sorted(entries)
    count = len(ids)
    use_base = ids == list(range(ids[0], ids[0] + count))
    total = sum(len(entries[i]) for i in ids)
    for wide in (False, True):
        header = 4 + (2 if use_base else 2 * count) + (4 if wide else 2) * count + 4
        if wide or header + total - len(entries[ids[-1]]) <= 0xFFFF:
            break
    out = struct.pack(">HH", (0x8000 if use_base else 0) | (0x4000 if wide else 0), count)
    if use_base:
        out += struct.pack(">H", ids[0])
    offset = header
    for i in ids:
        if not use_base:
            out += struct.pack(">H", i)
        out += struct.pack(">I" if wide else ">H", offset)
        offset += len(entries[i])
    out += struct.pack(">I", offset)
    assert len(out) == header
    return out + b"".join(entries[i] for i in ids)


def read_index(p):
    index_id, res, langs = None, [], []
    for path in sources("index"):
        for n, line in lines(path):
            where = "%s:%d" % (os.path.basename(path), n)
            words = line.split()
            if words[0] == "index":
                index_id = num(words[1])
            elif words[0] == "res":
                res += [num(w) for w in words[1:]]
            elif words[0] == "lang":
                langs.append((words[1], " ".join(words[3:]), num(words[2])))
            else:
                fail("%s: unknown line" % where)
    if index_id is None or not langs:
        fail("index.txt needs an index line and a lang line")
    if len(langs) > 1:
        fail("only one language file is packed (all strings go to it)")
    p.lang_file = langs[0][2]
    body = struct.pack(">i", len(res)) + b"".join(struct.pack(">i", v) for v in res)
    body += struct.pack(">B", len(langs))
    for name, desc, f in langs:
        for s in (name, desc):
            b = s.encode("utf-8")   # readUTF: modified UTF-8 equals UTF-8 for these texts
            body += struct.pack(">H", len(b)) + b
        body += struct.pack(">i", f)
    p.add(index_id, body, None, "index.txt")


def build():
    p = Packer()
    read_index(p)
    for path in sources("strings"):
        for n, line in lines(path):
            where = "%s:%d" % (os.path.basename(path), n)
            if "\t" not in line:
                fail("%s: expected <id><TAB><text>" % where)
            rid, text = line.split("\t", 1)
            p.add(num(rid), escape(text, where).encode("utf-8"), STRING, where)
    for path in sources("images"):
        for n, line in lines(path):
            where = "%s:%d" % (os.path.basename(path), n)
            rid, w, h, colour = line.split()
            p.add(num(rid), png(int(w), int(h), bytes.fromhex(colour)), IMAGE, where)
    for path in sources("sounds"):
        for n, line in lines(path):
            p.add(num(line.strip()), silent_midi(), MIDI, "%s:%d" % (os.path.basename(path), n))
    for path in sources("intarrays"):
        for n, line in lines(path):
            words = [num(w) for w in line.split()]
            body = struct.pack(">h", len(words) - 1) + b"".join(
                struct.pack(">i", v) for v in words[1:])
            p.add(words[0], body, INTS, "%s:%d" % (os.path.basename(path), n))
    extra_resources(p)
    return p


def extra_resources(p):
    """Generated binary data goes here, e.g. add_raw(p, 50332413, grid_header_bytes)."""
    grid_resources(p)


def grid_resources(p):
    """Grid's animation data from grid.txt (its format is described at its top): the header
    /2fd (8 section sizes, 650 modules as sprite id and transform, 21 empty regions) and one
    file per set, /2fe + n (frames, animations, the bitmap of the modules the set uses)."""
    path = os.path.join(DATA, "grid.txt")
    if not os.path.exists(path):
        return
    modules, sets, cur = [(0, 0)] * 650, {}, None
    for n, line in lines(path):
        where = "grid.txt:%d" % n
        words = line.split()
        if words[0] == "module":
            modules[int(words[1])] = (int(words[2]), int(words[3]) if len(words) > 3 else 0)
        elif words[0] == "set":
            cur = sets.setdefault(int(words[1]), ([], []))
        elif words[0] == "frame" and cur is not None:
            parts = []
            for w in words[1:]:
                m, xy = w.split("@")
                x, y = xy.split(",")
                parts.append((int(m), int(x), int(y)))
            cur[0].append(parts)
        elif words[0] == "anim" and cur is not None:
            cur[1].append([tuple(int(v) for v in w.split(":")) for w in words[1:]])
        else:
            fail("%s: unknown line" % where)
    header = struct.pack(">8h", 239, 0, 0, 0, 0, 0, 0, 0)
    header += b"".join(struct.pack(">hb", s, t) for s, t in modules)
    header += struct.pack(">ihh", 0, 0, 0) * 21
    add_raw(p, 50332413, header)
    for n, (frames, anims) in sorted(sets.items()):
        out = struct.pack(">h", len(frames))
        used = set()
        for parts in frames:
            out += struct.pack(">b", len(parts))
            for m, x, y in parts:
                out += struct.pack(">hhh", m, x, y)
                used.add(m)
        out += struct.pack(">h", len(anims))
        for steps in anims:
            out += struct.pack(">b", len(steps))
            for f, ms in steps:
                if f >= len(frames) or ms % 10:
                    fail("grid.txt: set %d: bad animation step %d:%d" % (n, f, ms))
                out += struct.pack(">hh", f, ms // 10)
        bits = bytearray(82)
        for m in used:
            bits[m >> 3] |= 1 << (m & 7)
        out += struct.pack(">bHH", 1, 650, len(used)) + bytes(bits)
        add_raw(p, 50332414 + n, out)


def main():
    p = build()
    files = {"%x" % f: packed_file(e) for f, e in p.packed.items()}
    for name in files:
        if name in p.single:
            fail("packed file /%s has the name of a single resource" % name)
        if int(name, 16) in p.owner:
            fail("packed file %s has the low 15 bits of id %d (cache key)"
                 % (name, p.owner[int(name, 16)]))
    files.update(p.single)
    os.makedirs(OUT, exist_ok=True)
    old = set()
    if os.path.exists(MANIFEST):
        with open(MANIFEST) as f:
            old = set(f.read().split())
    for name in old - set(files):
        path = os.path.join(OUT, name)
        if os.path.exists(path):
            os.remove(path)
    for name, data in sorted(files.items()):
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(data)
    with open(MANIFEST, "w") as f:
        f.write("".join(n + "\n" for n in sorted(files)))
    print("pack.py: %d files in src/main/resources (language file /%x)"
          % (len(files), p.lang_file))


if __name__ == "__main__":
    main()
