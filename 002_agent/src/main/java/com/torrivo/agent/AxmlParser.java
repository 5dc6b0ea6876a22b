/*
 * Converts a binary Android XML (AXML) byte array into a nested JSON tree of tag, attrs and
 * children. parse() walks the chunk sequence with a single cursor, pos, which every
 * readU8/readU16/readI32 call advances. It reads the little-endian values itself. The string-pool
 * and resource-map chunks fill the shared strings and resMap fields, which later element chunks
 * look up by index, so those chunks must come before the elements that use them. Start and end
 * element chunks push and pop a Node stack through parent links, and nodeToJson converts the
 * finished root.
 */
package com.torrivo.agent;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 纯 Java 的二进制 AndroidManifest (AXML) 解析器。
 *
 * 解析二进制 XML 为 JSON：
 * {
 *   "tag": "manifest",
 *   "attrs": { "package": "...", "versionCode": "2" },
 *   "children": [ {...}, ... ]
 * }
 */
public final class AxmlParser {

    // res chunk 类型常量
    private static final int RES_STRING_POOL_TYPE   = 0x0001;
    private static final int RES_XML_TYPE           = 0x0003;
    private static final int RES_XML_START_ELEMENT_TYPE = 0x0102;
    private static final int RES_XML_END_ELEMENT_TYPE   = 0x0103;
    private static final int RES_XML_RESOURCE_MAP_TYPE  = 0x0180;

    // Res_value 数据类型
    private static final int TYPE_REFERENCE = 0x01;
    private static final int TYPE_STRING    = 0x03;
    private static final int TYPE_INT_DEC   = 0x10;
    private static final int TYPE_INT_HEX   = 0x11;
    private static final int TYPE_BOOL      = 0x12;

    /**
     * Raw input; any read past its end throws ArrayIndexOutOfBoundsException, which parse() lets
     * propagate, while readStringAt catches it.
     */
    private final byte[] data;
    private int pos;
    /**
     * Starts empty so getString returns "" for every index until a string pool chunk has been
     * parsed.
     */
    private String[] strings = new String[0];
    /**
     * Maps the position of each entry in the resource-map chunk to a "res/0x…" label, replaced
     * wholesale by each such chunk.
     */
    private Map<Integer, String> resMap = new LinkedHashMap<>();

    /**
     * Mutable tree node; parent is only used to step back up when an element ends.
     */
    private static final class Node {
        final String tag;
        final Map<String, String> attrs = new LinkedHashMap<>();
        final List<Node> children = new ArrayList<>();
        Node parent;
        Node(String tag) { this.tag = tag; }
    }

    public AxmlParser(byte[] buf) {
        this.data = buf;
        this.pos = 0;
    }

    /** 解析入口，返回 JSON 树（根节点通常是 <manifest>）。 */
    public JSONObject parse() throws Exception {
        // 根 XML 头
        int type = readU16();
        // The root header size and total size are read only to advance pos by 8 bytes, so the
        // first child chunk is expected to start right after them.
        readU16(); // header size
        readI32(); // chunk size
        if (type != RES_XML_TYPE) {
            throw new Exception("not AXML (type=0x" + Integer.toHexString(type) + ")");
        }

        Node root = null;
        Node cur = null;

        // Requires a full 8-byte chunk header to remain before reading one.
        while (pos + 8 <= data.length) {
            int cType = readU16();
            int cHeader = readU16();
            int cSize = readI32();
            // A size below the header length would leave pos in place or move it backwards, so the
            // walk stops instead of looping.
            if (cSize < 8) break;
            int chunkStart = pos - 8;
            int next = chunkStart + cSize;
            // A chunk claiming to run past the buffer end ends the walk, keeping whatever tree was
            // built so far.
            if (next > data.length) break;

            if (cType == RES_STRING_POOL_TYPE) {
                parseStringPool(chunkStart, cHeader, cSize);
                pos = next;
                continue;
            }
            if (cType == RES_XML_RESOURCE_MAP_TYPE) {
                // Each resource id is 4 bytes, so a 24-byte chunk with an 8-byte header yields 4
                // ids, read from just after the 8 header bytes already consumed.
                int count = (cSize - cHeader) / 4;
                resMap = new LinkedHashMap<>();
                for (int i = 0; i < count; i++) {
                    resMap.put(i, "res/0x" + Integer.toHexString(readI32()));
                }
                pos = next;
                continue;
            }
            if (cType == RES_XML_START_ELEMENT_TYPE) {
                // 进入 body
                pos = chunkStart + cHeader;
                readI32(); // ns
                int nameIdx = readI32();
                readU16(); // attrStart, 相对 body
                readU16(); // attrSize
                int attrCount = readU16();
                readU16(); // idIndex
                readU16(); // class
                readU16(); // style

                // Attribute records are read straight after these 20 body bytes; the attrStart and
                // attrSize fields are ignored and each record is taken as 20 bytes.
                Node n = new Node(getString(nameIdx));
                for (int i = 0; i < attrCount; i++) {
                    readI32(); // attr namespace
                    int aName = readI32();
                    int aRaw = readI32();
                    readU16(); // res_value.size
                    readU8(); // res0
                    int vType = readU8();
                    int vData = readI32();
                    String v = attrValue(aName, aRaw, vType, vData);
                    n.attrs.put(getString(aName), v);
                }
                // The first element becomes the root; later ones attach under the currently open
                // element.
                if (root == null) {
                    root = n;
                } else if (cur != null) {
                    cur.children.add(n);
                    n.parent = cur;
                }
                cur = n;
                pos = next;
                continue;
            }
            if (cType == RES_XML_END_ELEMENT_TYPE) {
                // Closing an element moves back to its parent, so the next start element becomes a
                // sibling.
                if (cur != null) cur = cur.parent;
                pos = next;
                continue;
            }
            pos = next;
        }

        if (root == null) {
            throw new Exception("no root element");
        }
        return nodeToJson(root);
    }

    private String attrValue(int nameIdx, int rawIdx, int vType, int vData) {
        // A non-negative raw-value index wins, since the original text is kept there; -1
        // (0xFFFFFFFF) falls through to the typed value.
        if (rawIdx >= 0) return getString(rawIdx);
        switch (vType) {
            case TYPE_STRING:
                return getString(vData);
            case TYPE_REFERENCE: {
                // The map is keyed by attribute-name position, so the note is this attribute's own
                // id. For example, android:theme="@0x1030005" gives "@0x1030005(res/0x1010000)".
                String rn = resMap.get(nameIdx);
                return "@0x" + Integer.toHexString(vData) +
                        (rn != null ? "(" + rn + ")" : "");
            }
            case TYPE_INT_DEC:
                return String.valueOf(vData);
            case TYPE_INT_HEX:
                return "0x" + Integer.toHexString(vData);
            case TYPE_BOOL:
                // Any non-zero data counts as true, for example 0xFFFFFFFF gives "true".
                return vData != 0 ? "true" : "false";
            default:
                return String.valueOf(vData);
        }
    }

    private JSONObject nodeToJson(Node n) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("tag", n.tag);
        JSONObject a = new JSONObject();
        for (Map.Entry<String, String> e : n.attrs.entrySet()) {
            a.put(e.getKey(), e.getValue());
        }
        o.put("attrs", a);
        // The children key is left out for leaf elements rather than written as an empty array.
        if (!n.children.isEmpty()) {
            JSONArray c = new JSONArray();
            for (Node ch : n.children) c.put(nodeToJson(ch));
            o.put("children", c);
        }
        return o;
    }

    private String getString(int idx) {
        // Out-of-range or negative indexes, including -1 for "no string", give "" instead of
        // throwing.
        if (idx < 0 || idx >= strings.length) return "";
        return strings[idx];
    }

    /**
     * Called with pos just past the 8-byte chunk header; the five fields below are read in order
     * and the offset table is taken from right after them.
     */
    private void parseStringPool(int chunkStart, int headerSize, int chunkSize) {
        int stringCount = readI32();
        readI32(); // styleCount
        int flags = readI32();
        int stringsStart = readI32();
        readI32(); // stylesStart
        // Bit 0x100 of flags chooses UTF-8 decoding; otherwise entries are read as UTF-16LE.
        boolean utf8 = (flags & 0x100) != 0;

        // 偏移表必须位于本 chunk 内，数量不能超过 chunk 可容纳的条目数
        int maxCount = Math.max(0, (chunkSize - headerSize) / 4);
        // Clamps a count that is larger than the chunk allows: with chunkSize 100 and headerSize
        // 28, maxCount is 18, so a declared stringCount of 50 reads only 18 offsets; a negative
        // count becomes 0.
        int count = Math.max(0, Math.min(stringCount, maxCount));

        int[] offsets = new int[count];
        for (int i = 0; i < count; i++) {
            offsets[i] = readI32();
        }
        // 字符串区起始 = chunkStart + stringsStart
        strings = new String[count];
        for (int i = 0; i < count; i++) {
            // Offsets are relative to the string data start, which is itself relative to the chunk
            // start.
            int abs = chunkStart + stringsStart + offsets[i];
            strings[i] = readStringAt(abs, utf8);
        }
    }

    private String readStringAt(int abs, boolean utf8) {
        try {
            int q = abs;
            if (utf8) {
                // char_count varint
                int hl = data[q] & 0xFF;
                int ch;
                // Lengths above 127 use two bytes with the high bit set: 0x81 0x2C gives (0x01 <<
                // 8) | 0x2C = 300 characters.
                if ((hl & 0x80) != 0) {
                    ch = ((hl & 0x7F) << 8) | (data[q + 1] & 0xFF);
                    q += 2;
                } else {
                    ch = hl;
                    q += 1;
                }
                // byte_count varint
                int bl = data[q] & 0xFF;
                int bcount;
                if ((bl & 0x80) != 0) {
                    bcount = ((bl & 0x7F) << 8) | (data[q + 1] & 0xFF);
                    q += 2;
                } else {
                    bcount = bl;
                    q += 1;
                }
                // Decoding uses the byte count, not the character count, since multi-byte
                // characters make them differ.
                return new String(data, q, bcount, StandardCharsets.UTF_8);
            } else {
                int lo = data[q] & 0xFF;
                int len = (data[q + 1] & 0xFF) << 8 | lo;
                q += 2;
                // A set high bit means a second 16-bit unit extends the length: first unit 0x8001
                // and next 0x0002 give (1 << 16) | 2 = 65538 code units.
                if ((len & 0x8000) != 0) {
                    len = ((len & 0x7FFF) << 16) |
                            ((data[q] & 0xFF) | ((data[q + 1] & 0xFF) << 8));
                    q += 2;
                }
                int avail = Math.max(0, data.length - q);
                // Each code unit is 2 bytes, and the byte count is capped at what is left in the
                // buffer, so a length of 5 near the end reads at most the available bytes.
                int n = (int) Math.min(len * 2L, avail);
                return new String(data, q, n, StandardCharsets.UTF_16LE);
            }
        } catch (Exception e) {
            return "";
        }
    }

    private int readU8()  { return data[pos++] & 0xFF; }

    private int readU16() {
        // Little-endian: bytes 0x03 0x00 give 3, which is how the root type is compared with
        // RES_XML_TYPE.
        int r = (data[pos] & 0xFF) | ((data[pos + 1] & 0xFF) << 8);
        pos += 2;
        return r;
    }

    private int readI32() {
        int r = (data[pos] & 0xFF)
                | ((data[pos + 1] & 0xFF) << 8)
                | ((data[pos + 2] & 0xFF) << 16)
                | ((data[pos + 3] & 0xFF) << 24);
        pos += 4;
        return r;
    }
}
