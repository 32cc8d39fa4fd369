#!/usr/bin/env python3
"""Gives the resource apk that Debian's aapt built the type ids of R.java.

aapt always puts the (here empty) attr type first, at 0x7f01, so drawable,
mipmap, string and style land one id above R.java's. This moves the empty
attr type to the end and renumbers the others, in resources.arsc and in every
0x7f reference of the compiled XML files.
Usage: resource_ids.py <apk>
"""
import struct, sys, zipfile

def pool_strings(data, off):
    count, _, flags, start = struct.unpack_from('<IIII', data, off + 8)
    utf8 = flags & 0x100
    out = []
    for i in range(count):
        p = off + start + struct.unpack_from('<I', data, off + 28 + 4 * i)[0]
        if utf8:
            p += 2 if data[p] & 0x80 else 1
            n = data[p]; p += 1
            if n & 0x80: n = ((n & 0x7f) << 8) | data[p]; p += 1
            out.append(data[p:p + n].decode('utf-8'))
        else:
            n = struct.unpack_from('<H', data, p)[0]
            out.append(data[p + 2:p + 2 + 2 * n].decode('utf-16le'))
    return out, flags

def pool_chunk(strings, flags):
    body, offsets = b'', []
    for s in strings:
        offsets.append(len(body))
        if flags & 0x100:
            b = s.encode('utf-8'); body += bytes([len(s), len(b)]) + b + b'\0'
        else:
            body += struct.pack('<H', len(s)) + s.encode('utf-16le') + b'\0\0'
    body += b'\0' * (-len(body) % 4)
    start = 28 + 4 * len(strings)
    head = struct.pack('<HHIIIIII', 1, 28, start + len(body), len(strings), 0, flags, start, 0)
    return head + b''.join(struct.pack('<I', o) for o in offsets) + body

def fix_arsc(data):
    pkg = 12 + struct.unpack_from('<I', data, 16)[0]
    _, header, size = struct.unpack_from('<HHI', data, pkg)
    type_off = struct.unpack_from('<I', data, pkg + 268)[0]
    key_off = struct.unpack_from('<I', data, pkg + 276)[0]
    names, flags = pool_strings(data, pkg + type_off)
    if names[0] != 'attr':
        return data, {}
    chunks, p, empty = [], pkg + header, True
    while p < pkg + size:
        t, h, n = struct.unpack_from('<HHI', data, p)
        if p != pkg + type_off and p != pkg + key_off:
            chunks.append(bytearray(data[p:p + n]))
            if t == 0x0202 and data[p + 8] == 1 and struct.unpack_from('<I', data, p + 12)[0]:
                empty = False
        p += n
    if not empty:
        raise SystemExit('attr type is not empty: its ids cannot move')
    last = len(names)
    remap = {i: (last if i == 1 else i - 1) for i in range(1, last + 1)}
    for c in chunks:
        if struct.unpack_from('<H', c, 0)[0] in (0x0201, 0x0202):
            c[8] = remap[c[8]]
    types = pool_chunk(names[1:] + names[:1], flags)
    keys = data[pkg + key_off:pkg + key_off + struct.unpack_from('<I', data, pkg + key_off + 4)[0]]
    head = bytearray(data[pkg:pkg + header])
    struct.pack_into('<I', head, 268, header)
    struct.pack_into('<I', head, 276, header + len(types))
    body = bytes(head) + types + keys + b''.join(bytes(c) for c in chunks)
    body = bytearray(body); struct.pack_into('<I', body, 4, len(body))
    out = bytearray(data[:pkg]) + body + data[pkg + size:]
    struct.pack_into('<I', out, 4, len(out))
    return fix_refs(bytes(out), remap), remap

def fix_refs(data, remap):
    """Renumbers each Res_value reference (size 8, type 1) into package 0x7f."""
    out = bytearray(data)
    p = out.find(b'\x08\x00\x00\x01')
    while p >= 0:
        if p + 8 <= len(out) and out[p + 7] == 0x7f and out[p + 6] in remap:
            out[p + 6] = remap[out[p + 6]]
        p = out.find(b'\x08\x00\x00\x01', p + 1)
    return bytes(out)

apk = sys.argv[1]
with zipfile.ZipFile(apk) as z:
    entries = [(i, z.read(i.filename)) for i in z.infolist()]
arsc = dict((i.filename, d) for i, d in entries)['resources.arsc']
arsc, remap = fix_arsc(arsc)
with zipfile.ZipFile(apk, 'w') as z:
    for info, d in entries:
        if info.filename == 'resources.arsc':
            d = arsc
        elif info.filename.endswith('.xml') and remap:
            d = fix_refs(d, remap)
        z.writestr(info, d)
