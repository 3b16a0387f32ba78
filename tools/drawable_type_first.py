#!/usr/bin/env python3
"""Build step: gives the drawable type the type id 0x01 in an APK that Debian's aapt packaged.

aapt 1 always numbers attr first (0x7f01xxxx) and drawable second, while the app's R.java
numbers its drawables 0x7f01xxxx and the app has no attr of its own. This swaps the names
and ids of those two types in resources.arsc, so the packaged ids are the ones R.java holds.
Usage: drawable_type_first.py APK
"""
import struct
import sys
import zipfile

RES_STRING_POOL, RES_TABLE_PACKAGE = 0x0001, 0x0200
RES_TABLE_TYPE, RES_TABLE_TYPE_SPEC = 0x0201, 0x0202
SWAP = {1: 2, 2: 1}


def swap_first_two_strings(table, pool):
    chunk_type, header_size = struct.unpack_from("<HH", table, pool)
    assert chunk_type == RES_STRING_POOL
    offsets = pool + header_size
    first, second = struct.unpack_from("<II", table, offsets)
    struct.pack_into("<II", table, offsets, second, first)


def patch(arsc):
    table = bytearray(arsc)
    position = struct.unpack_from("<H", table, 2)[0]
    while position < len(table):
        chunk_type, header_size, size = struct.unpack_from("<HHI", table, position)
        if chunk_type == RES_TABLE_PACKAGE:
            # ResTable_package: header, id, name[128] in UTF-16, then typeStrings.
            type_strings = struct.unpack_from("<I", table, position + 12 + 256)[0]
            swap_first_two_strings(table, position + type_strings)
            child = position + header_size
            while child < position + size:
                child_type, _, child_size = struct.unpack_from("<HHI", table, child)
                if child_type in (RES_TABLE_TYPE, RES_TABLE_TYPE_SPEC):
                    table[child + 8] = SWAP.get(table[child + 8], table[child + 8])
                child += child_size
        position += size
    return bytes(table)


def main(apk):
    with zipfile.ZipFile(apk) as source:
        entries = [(info, source.read(info)) for info in source.infolist()]
    with zipfile.ZipFile(apk, "w") as target:
        for info, content in entries:
            if info.filename == "resources.arsc":
                content = patch(content)
            target.writestr(info, content)


if __name__ == "__main__":
    main(sys.argv[1])
