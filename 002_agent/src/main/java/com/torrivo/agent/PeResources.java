/*
 * Reads a whole file into memory after size checks, hashes it, and turns its PE headers, section
 * table and resource directory tree into one JSON report. inspect builds a single-use parser and
 * calls parse. parse runs readLayout, maps the resource root with map, walks the tree depth-first
 * with visit, rejects overlapping byte ranges, fills in payload hashes, and reads icon groups. The
 * instance lists, the name cache and the counters are filled in that order and read by later
 * steps. Any malformed structure or exhausted budget throws, so no partial report is returned.
 */
package com.torrivo.agent;

import java.io.File;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 解析静态 PE32/PE32+ 资源树。字节顺序和对齐按小端约束处理；资源源文件不变。
 */
public final class PeResources {
    /**
     * Fixed ceiling applied after the caller's maxBytes; it also keeps the file size within int
     * range for the array cast in inspect.
     */
    static final long MAX_FILE_BYTES_LIMIT = 512L * 1024L * 1024L;
    /**
     * Cap on the estimated JSON size tracked in metadataBytes, and also on the length of the final
     * serialized result.
     */
    static final long METADATA_BUDGET = 8L * 1024L * 1024L;

    /**
     * Kind tags on occupied ranges: an identical range may appear twice only when both uses have
     * the same kind.
     */
    private static final int KIND_DIRECTORY = 0;
    private static final int KIND_NAME = 1;
    private static final int KIND_DATA_ENTRY = 2;
    private static final int KIND_PAYLOAD = 3;

    private final byte[] bytes;
    /**
     * Limit on the total number of directory entries summed over every directory visited, not per
     * directory.
     */
    private final int maxEntries;

    /**
     * Sections in table order; directories and resources are appended in depth-first visit order.
     */
    private final List<Section> sections = new ArrayList<>();
    private final List<JSONObject> directories = new ArrayList<>();
    private final List<JSONObject> resources = new ArrayList<>();
    private final List<Occupied> occupied = new ArrayList<>();
    /**
     * Name identities keyed by their offset from the resource root, so a name pointed to by
     * several entries is decoded, accounted and recorded as occupied once.
     */
    private final Map<Long, JSONObject> names = new HashMap<>();

    private String format;
    private int machine;
    private long headerSize;
    /**
     * File offset of the resource root; stays 0 when the image has no resource directory.
     */
    private long rootOffset;
    private long dirRva;
    private long dirSize;
    /**
     * File offset of the 8-byte resource data directory entry, reported in the result.
     */
    private long directoryAt;
    private long metadataBytes;
    private long examinedEntries;

    private PeResources(byte[] bytes, int maxEntries) {
        this.bytes = bytes;
        this.maxEntries = maxEntries;
    }

    /**
     * Validates maxEntries first and then the file. The size is checked against the caller limit
     * and the 512 MiB limit before the int cast. The file is read in one piece, its full-file
     * SHA-256 is computed, and parse receives the bytes.
     */
    public static JSONObject inspect(
        File absolute,
        String display,
        long maxBytes,
        int maxEntries
    ) throws Exception {
        if (maxEntries < 1) throw new Exception("max_entries 必须 ≥ 1。");
        if (!absolute.isFile()) throw new Exception("文件不存在或不是普通文件: " + display);
        long size = absolute.length();
        if (size > maxBytes) throw new Exception(
            "文件大小 " + size + " 字节超过 max_file_bytes=" + maxBytes + "，拒绝读取。"
        );
        if (size > MAX_FILE_BYTES_LIMIT) throw new Exception("文件大小超过 512 MiB 上限，拒绝读取。");
        byte[] data = readAll(absolute, (int) size);
        if (data.length != size) throw new Exception(
            "读取字节数与文件大小不一致（文件可能正在变化）: " + data.length + " != " + size
        );
        PeResources parser = new PeResources(data, maxEntries);
        return parser.parse(display, sha256(data), data.length);
    }

    /**
     * readFully throws EOFException if the file holds fewer than length bytes at read time.
     */
    private static byte[] readAll(File file, int length) throws Exception {
        try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
            byte[] output = new byte[length];
            input.readFully(output);
            return output;
        }
    }

    /**
     * Lowercase hex, two digits per byte, so the result is always 64 characters.
     */
    private static String sha256(byte[] data) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] hash = digest.digest(data);
        StringBuilder output = new StringBuilder(hash.length * 2);
        for (byte value : hash) output.append(String.format("%02x", value & 0xff));
        return output.toString();
    }

    private static void fail(String reason) throws Exception {
        throw new Exception("PE 资源解析失败：" + reason);
    }

    /**
     * Empty ranges pass, even at offset == bytes.length. Example with a 100-byte file: range(96,
     * 4) passes, while range(98, 4) fails because 98 > 96.
     */
    private void range(long offset, long length) throws Exception {
        // comparison against file length first prevents arithmetic overflow.
        if (offset < 0 || length < 0 || offset > bytes.length - length) {
            fail("范围 " + offset + " + " + length + " 越出文件（文件 "
                + bytes.length + " 字节）。");
        }
    }

    /**
     * Every read below goes through range, so a bad offset becomes a parse failure instead of an
     * index exception.
     */
    private int u8(long offset) throws Exception {
        range(offset, 1);
        return bytes[(int) offset] & 0xff;
    }

    private int u16(long offset) throws Exception {
        range(offset, 2);
        int index = (int) offset;
        // Little-endian: the bytes 4D 5A read as 0x5a4d.
        return (bytes[index] & 0xff) | ((bytes[index + 1] & 0xff) << 8);
    }

    /**
     * Returned as long so that values up to 0xffffffff stay non-negative.
     */
    private long u32(long offset) throws Exception {
        range(offset, 4);
        int index = (int) offset;
        return (bytes[index] & 0xffL)
            | ((bytes[index + 1] & 0xffL) << 8)
            | ((bytes[index + 2] & 0xffL) << 16)
            | ((bytes[index + 3] & 0xffL) << 24);
    }

    /**
     * Reads the DOS header and e_lfanew at 0x3c, the 24-byte signature plus COFF header, and the
     * optional header. It then reads the 40-byte section records and data directory index 2. The
     * checks fail on truncation, on a section table outside SizeOfHeaders, and on raw section
     * bytes that overlap each other.
     */
    private void readLayout() throws Exception {
        range(0, 64);
        if (u16(0) != 0x5a4d) fail("缺少 MZ 头，不是 PE 镜像。");
        long pe = u32(0x3cL);
        range(pe, 24);
        if (u32(pe) != 0x4550L) fail("缺少 PE 签名。");

        int sectionCount = u16(pe + 6L);
        int optionalSize = u16(pe + 20L);
        long optional = pe + 24L;
        range(optional, optionalSize);
        if (optionalSize < 64) fail("PE 可选头被截断。");

        int magic = u16(optional);
        if (magic != 0x10b && magic != 0x20b) fail("不支持的 PE 可选头 magic。");
        // NumberOfRvaAndSizes sits at 92 for PE32 and at 108 for PE32+, because PE32+ widens
        // several earlier fields.
        long directoryCountOffset = magic == 0x10b ? 92L : 108L;
        long firstDirectoriesAt = directoryCountOffset + 4L;
        if (optionalSize < firstDirectoriesAt) {
            fail("PE 数据目录数量字段被截断。");
        }
        long rawDirectoryCount = u32(optional + directoryCountOffset);
        // Declared directories must fit after the count field. For example, a 224-byte PE32 header
        // leaves (224 - 96) / 8 = 16 entries.
        if (rawDirectoryCount > (optionalSize - firstDirectoriesAt) / 8L) {
            fail("PE 数据目录数量超出可选头容量。");
        }
        headerSize = u32(optional + 60L);
        long tableAt = optional + optionalSize;
        // Long multiplication keeps up to 65535 records of 40 bytes from overflowing int.
        range(tableAt, sectionCount * 40L);
        if (headerSize < tableAt + sectionCount * 40L || headerSize > bytes.length) {
            fail("PE SizeOfHeaders 非法。");
        }
        for (int index = 0; index < sectionCount; index++) {
            long record = tableAt + index * 40L;
            Section section = new Section();
            // Section record fields: VirtualSize at +8, VirtualAddress at +12, SizeOfRawData at
            // +16, PointerToRawData at +20.
            section.virtualSize = u32(record + 8L);
            section.rva = u32(record + 12L);
            section.size = u32(record + 16L);
            section.offset = u32(record + 20L);
            if (section.rva + section.extent() > 1L << 32) {
                fail("PE 节 RVA 范围溢出。");
            }
            if (section.size > 0) {
                range(section.offset, section.size);
                // Raw section data must start at or after SizeOfHeaders, so headers and section
                // bytes never alias.
                if (section.offset < headerSize) fail("PE 节原始字节与头部重叠。");
            }
            sections.add(section);
        }

        // sections with file bytes, sorted by offset, must not overlap.
        List<Section> ordered = new ArrayList<>();
        for (Section section : sections) {
            if (section.size > 0) ordered.add(section);
        }
        ordered.sort((left, right) -> Long.compare(left.offset, right.offset));
        for (int index = 1; index < ordered.size(); index++) {
            Section previous = ordered.get(index - 1);
            Section current = ordered.get(index);
            // Example: a section at 0x400 of 0x200 bytes followed by one at 0x500 fails, because
            // 0x500 < 0x600.
            if (current.offset < previous.offset + previous.size) {
                fail("PE 节的原始文件范围互相重叠。");
            }
        }

        format = magic == 0x10b ? "pe32" : "pe32-plus";
        machine = u16(pe + 4L);
        // The resource table is data directory index 2, at 2 * 8 bytes past the first entry.
        // Images declaring fewer than three directories are treated as having no resources.
        directoryAt = optional + firstDirectoriesAt + 2 * 8L;
        if (rawDirectoryCount > 2) {
            dirRva = u32(directoryAt);
            dirSize = u32(directoryAt + 4L);
        } else {
            dirRva = 0;
            dirSize = 0;
        }
        // RVA and size must be both zero or both non-zero.
        if ((dirRva == 0) != (dirSize == 0)) {
            fail("PE 资源目录的 RVA/size 不一致。");
        }
    }

    /**
     * Turns an RVA range into a file offset. Below SizeOfHeaders the RVA is used as the file
     * offset, but only if the range stays inside the headers and touches no section's virtual
     * range. Otherwise exactly one section must contain the start, and the range must fit that
     * section's extent and raw bytes without touching another section. Example: for a section at
     * RVA 0x1000 with raw offset 0x400 and size 0x200, map(0x1080, 0x10) gives 0x480.
     */
    private long map(long rva, long length) throws Exception {
        if (rva + length > 1L << 32) fail("资源 RVA 范围溢出。");
        List<Section> candidates = new ArrayList<>();
        for (Section section : sections) {
            if (rva >= section.rva && rva - section.rva < section.extent()) {
                candidates.add(section);
            }
        }
        if (rva < headerSize) {
            // a header-mapped range must not touch any section's virtual range.
            for (Section section : sections) {
                if (section.rva < rva + length && section.rva + section.extent() > rva) {
                    fail("资源头部 RVA 映射存在歧义。");
                }
            }
            if (length > headerSize - rva) fail("资源头部 RVA 映射存在歧义。");
            range(rva, length);
            return rva;
        }
        if (candidates.size() != 1) fail("资源 RVA 缺失或存在重叠的节映射。");
        Section section = candidates.get(0);
        long within = rva - section.rva;
        if (length > section.extent() - within) {
            fail("资源范围超出所在节的虚拟大小。");
        }
        // within is compared against size first, so size - within cannot go negative in the second
        // test.
        if (within > section.size || length > section.size - within) {
            fail("资源范围未完整落在同一节的文件字节内。");
        }
        for (Section other : sections) {
            if (other != section
                && other.rva < rva + length
                && other.rva + other.extent() > rva) {
                fail("资源区间与其他节的虚拟范围相交。");
            }
        }
        long offset = section.offset + within;
        range(offset, length);
        return offset;
    }

    /**
     * Checks only; account adds the amount. Callers use this to refuse before building large
     * objects.
     */
    private void ensureCapacity(long additional) throws Exception {
        if (metadataBytes + additional > METADATA_BUDGET) {
            throw new Exception("PE 资源元数据超出 8 MiB 完整结果分配预算。");
        }
    }

    private void account(long additionalBytes) throws Exception {
        ensureCapacity(additionalBytes);
        metadataBytes += additionalBytes;
    }

    /**
     * Estimates a record's cost as its serialized length plus a fixed overhead and one separator
     * byte.
     */
    private void accountJson(Object value, int overheadBytes) throws Exception {
        account(String.valueOf(value).length() + overheadBytes + 1L);
    }

    /**
     * The prefixes keep numeric ids and names apart. Names compare by their raw UTF-16 units, so
     * two names collide only when every unit matches.
     */
    private static String identityKey(JSONObject identity) {
        return "id".equals(identity.optString("kind"))
            ? "id:" + identity.optLong("id")
            : "name:" + identity.optString("utf16le_hex");
    }

    /**
     * Both offset and length are relative to the resource root and must lie within dirSize.
     * Example with dirSize 0x100: relative(0xF8, 16) fails since 0xF8 > 0xF0.
     */
    private long relative(long relativeOffset, long length) throws Exception {
        if (relativeOffset > dirSize - length || relativeOffset < 0) {
            fail("资源目录偏移超出声明的资源区间。");
        }
        range(rootOffset + relativeOffset, length);
        return rootOffset + relativeOffset;
    }

    /**
     * A clear high bit means a numeric id. Otherwise the low 31 bits give a root-relative name: a
     * u16 unit count followed by that many UTF-16LE units.
     */
    private JSONObject readIdentity(long encoded) throws Exception {
        if ((encoded & 0x80000000L) == 0) {
            return new JSONObject().put("kind", "id").put("id", encoded);
        }
        long nameOffset = encoded & 0x7fffffffL;
        JSONObject cached = names.get(nameOffset);
        if (cached != null) return cached;
        if (nameOffset % 2 != 0) fail("PE 资源名称未按 2 字节对齐。");
        long at = relative(nameOffset, 2);
        int length = u16(at);
        // Reserved before allocating the builders; a count of up to 65535 units can produce a
        // large record.
        ensureCapacity(length * 10L + 256L);
        long nameBytes = 2L * length;
        relative(nameOffset, nameBytes + 2L);
        StringBuilder name = new StringBuilder(length);
        StringBuilder raw = new StringBuilder(length * 4);
        for (int index = 0; index < length; index++) {
            int unit = u16(at + 2L + index * 2L);
            name.append((char) unit);
            // Hex keeps each unit's byte order, low byte first: unit 0x0041 becomes "4100".
            raw.append(String.format("%02x%02x", unit & 0xff, (unit >> 8) & 0xff));
        }
        JSONObject identity = new JSONObject()
            .put("kind", "name")
            .put("name", name.toString())
            .put("utf16le_hex", raw.toString())
            .put("location", recordRange(at, nameBytes + 2L, KIND_NAME));
        accountJson(identity, 64);
        names.put(nameOffset, identity);
        return identity;
    }

    /**
     * Directory layout: characteristics, timestamp, major and minor version, named count at +12,
     * id count at +14, then 8-byte entries. activeDirectories holds only the offsets on the
     * current chain. A subdirectory reached through different parents is therefore visited once
     * per path, and its identical ranges then pass the overlap check.
     */
    private void visit(
        long relativeOffset,
        List<JSONObject> path,
        List<JSONObject> locations,
        Set<Long> activeDirectories
    ) throws Exception {
        if (activeDirectories.contains(relativeOffset)) fail("PE 资源目录存在环。");
        if (relativeOffset % 4 != 0) fail("PE 资源目录未按 4 字节对齐。");
        long directory = relative(relativeOffset, 16);
        int named = u16(directory + 12L);
        int identified = u16(directory + 14L);
        int entries = named + identified;
        // check remaining budget without overflow.
        if (entries > maxEntries - examinedEntries) {
            throw new Exception("PE 资源目录条目数超出 max_entries=" + maxEntries
                + " 预算，未返回任何部分清单。");
        }
        examinedEntries += entries;
        // Header plus entries must fit in the resource area; the int entry count times 8L cannot
        // overflow.
        relative(relativeOffset, 16L + entries * 8L);
        JSONObject directoryRecord = new JSONObject()
            .put("location", recordRange(directory, 16L + entries * 8L, KIND_DIRECTORY))
            .put("characteristics", u32(directory))
            .put("timestamp", u32(directory + 4L))
            .put("major_version", u16(directory + 8L))
            .put("minor_version", u16(directory + 10L))
            .put("named_entries", named)
            .put("id_entries", identified);
        accountJson(directoryRecord, 96);
        directories.add(directoryRecord);

        Set<String> siblingIdentities = new HashSet<>();
        Set<Long> nextDirectories = new HashSet<>(activeDirectories);
        nextDirectories.add(relativeOffset);
        for (int index = 0; index < entries; index++) {
            long entryAt = directory + 16L + index * 8L;
            long encodedIdentity = u32(entryAt);
            boolean pointerNamed = (encodedIdentity & 0x80000000L) != 0;
            // Named entries must come first. With named = 2, entries 0 and 1 need the high bit and
            // all later ones must lack it.
            if (pointerNamed != (index < named)) {
                fail("资源名称/ID 条目计数与编码身份不一致。");
            }
            JSONObject identity = readIdentity(encodedIdentity);
            String identityKey = identityKey(identity);
            if (!siblingIdentities.add(identityKey)) {
                fail("同一资源目录内出现重复身份。");
            }
            // Copies keep sibling branches from sharing and mutating one path list.
            List<JSONObject> nextPath = new ArrayList<>(path);
            nextPath.add(identity);
            List<JSONObject> nextLocations = new ArrayList<>(locations);
            nextLocations.add(rangeObject(entryAt, 8L));

            long target = u32(entryAt + 4L);
            long child = target & 0x7fffffffL;
            // High bit set in the target means a subdirectory. Recursion is refused once three
            // identity levels exist, so leaves occur only at type/name/language depth.
            if ((target & 0x80000000L) != 0) {
                if (nextPath.size() >= 3) fail("资源树深度超过 type/name/language 三层。");
                visit(child, nextPath, nextLocations, nextDirectories);
                continue;
            }
            if (nextPath.size() != 3) {
                fail("资源叶子不在 type/name/language 三层的预期位置。");
            }
            // Data entry: payload RVA, payload size, code page, reserved. The payload RVA is an
            // image RVA rather than root-relative, so it goes through map.
            long item = relative(child, 16);
            if (child % 4 != 0) fail("资源数据项未按 4 字节对齐。");
            long payloadRva = u32(item);
            long payloadSize = u32(item + 4L);
            long payloadAt = map(payloadRva, payloadSize);
            JSONArray entryLocations = new JSONArray();
            for (JSONObject location : nextLocations) entryLocations.put(location);
            // index equals the resource's position in resources; icon groups refer to images by
            // this value.
            JSONObject resource = new JSONObject()
                .put("index", resources.size())
                .put("type", nextPath.get(0))
                .put("name", nextPath.get(1))
                .put("language", nextPath.get(2))
                .put("entry_locations", entryLocations)
                .put("data_entry_location", recordRange(item, 16, KIND_DATA_ENTRY))
                .put("code_page", u32(item + 8L))
                .put("reserved", u32(item + 12L))
                .put("payload", new JSONObject()
                    .put("rva", payloadRva)
                    .put("location", recordRange(payloadAt, payloadSize, KIND_PAYLOAD))
                    // placeholder; the real hash is filled in after the overlap check.
                    .put("sha256", zeroHash()));
            accountJson(resource, 160);
            resources.add(resource);
        }
    }

    /**
     * Same length as a real hex digest, so the accounting at resource creation already matches the
     * final size.
     */
    private static String zeroHash() {
        StringBuilder value = new StringBuilder(64);
        for (int index = 0; index < 64; index++) value.append('0');
        return value.toString();
    }

    /**
     * Builds a location without marking the bytes as occupied. Entry locations use it because
     * their bytes already lie inside the recorded directory range.
     */
    static JSONObject rangeObject(long offset, long length) {
        try {
            return new JSONObject().put("offset", offset).put("bytes", length);
        } catch (Exception neverExpected) {
            // JSON numeric values are finite here.
            return new JSONObject();
        }
    }

    /**
     * Zero-length ranges are reported but never recorded, so they cannot conflict.
     */
    private JSONObject recordRange(long offset, long length, int kind) {
        JSONObject location = rangeObject(offset, length);
        if (length > 0) occupied.add(new Occupied(offset, length, kind));
        return location;
    }

    /**
     * Sorts by offset with longer ranges first on ties, then compares each range with its
     * predecessor. Only exact duplicates of the same kind may overlap. Example: payload (0x500,
     * 0x20) twice passes; (0x500, 0x20) followed by (0x510, 0x8) fails.
     */
    private void rejectOverlappingRanges() throws Exception {
        List<Occupied> ordered = new ArrayList<>(occupied);
        ordered.sort((left, right) -> left.offset != right.offset
            ? Long.compare(left.offset, right.offset)
            : Long.compare(right.bytes, left.bytes));
        Occupied previous = null;
        for (Occupied current : ordered) {
            if (previous != null && current.offset < previous.offset + previous.bytes) {
                if (current.offset != previous.offset
                    || current.bytes != previous.bytes
                    || current.kind != previous.kind) {
                    fail("资源字节范围出现非同一的重叠。");
                }
            }
            previous = current;
        }
    }

    /**
     * Offsets were validated by map, so the int casts stay within the array. Hashing in 1 MiB
     * chunks gives the same digest as one update, and a zero size hashes empty input.
     */
    private String payloadSha(long payloadOffset, long payloadSize) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        long at = payloadOffset;
        long remaining = payloadSize;
        while (remaining > 0) {
            int chunk = (int) Math.min(remaining, 1024L * 1024L);
            digest.update(bytes, (int) at, chunk);
            at += chunk;
            remaining -= chunk;
        }
        byte[] hash = digest.digest();
        StringBuilder output = new StringBuilder(64);
        for (byte value : hash) output.append(String.format("%02x", value & 0xff));
        return output.toString();
    }

    /**
     * Collects RT_ICON (type 3) resources by numeric name id, keeping resource order and skipping
     * named icons. It then decodes each RT_GROUP_ICON (type 14) payload: a 6-byte header of
     * reserved 0, type 1 and count, then 14-byte entries with the byte count at +8 and the icon id
     * at +12.
     */
    private JSONArray readIconGroups() throws Exception {
        Map<Long, List<JSONObject>> iconById = new LinkedHashMap<>();
        for (JSONObject resource : resources) {
            JSONObject type = resource.getJSONObject("type");
            JSONObject name = resource.getJSONObject("name");
            if (!"id".equals(type.optString("kind")) || type.optLong("id") != 3) continue;
            if (!"id".equals(name.optString("kind"))) continue;
            iconById.computeIfAbsent(name.optLong("id"), ignored -> new ArrayList<>())
                .add(resource);
        }

        JSONArray output = new JSONArray();
        for (JSONObject resource : resources) {
            JSONObject type = resource.getJSONObject("type");
            if (!"id".equals(type.optString("kind")) || type.optLong("id") != 14) continue;
            JSONObject location = resource.getJSONObject("payload").getJSONObject("location");
            long at = location.optLong("offset");
            long size = location.optLong("bytes");
            if (size < 6 || u16(at) != 0 || u16(at + 2L) != 1) {
                fail("RT_GROUP_ICON 头畸形。");
            }
            int count = u16(at + 4L);
            // The length must be exact: a count of 2 requires 6 + 28 = 34 bytes.
            if (size != 6L + 14L * count) fail("RT_GROUP_ICON 长度与声明的图像数不一致。");
            JSONArray images = new JSONArray();
            for (int index = 0; index < count; index++) {
                long entryAt = at + 6 + 14L * index;
                int id = u16(entryAt + 12L);
                List<JSONObject> candidates = iconById.get((long) id);
                if (candidates == null) candidates = new ArrayList<>();
                String groupLanguage = identityKey(resource.getJSONObject("language"));
                // Picks the first candidate whose language identity equals the group's own;
                // size_matches stays null when there is none.
                JSONObject sameLanguage = null;
                for (JSONObject candidate : candidates) {
                    if (groupLanguage.equals(identityKey(
                        candidate.getJSONObject("language")
                    ))) {
                        sameLanguage = candidate;
                        break;
                    }
                }
                // Reserved before building the image record, scaling with the number of candidate
                // indices.
                ensureCapacity(11L * candidates.size() + 302L);
                long declaredBytes = u32(entryAt + 8L);
                JSONArray candidateIndices = new JSONArray();
                for (JSONObject candidate : candidates) {
                    candidateIndices.put(candidate.optInt("index"));
                }
                JSONObject image = new JSONObject()
                    .put("location", rangeObject(entryAt, 14))
                    .put("width", u8(entryAt))
                    .put("height", u8(entryAt + 1L))
                    .put("color_count", u8(entryAt + 2L))
                    .put("reserved", u8(entryAt + 3L))
                    .put("planes", u16(entryAt + 4L))
                    .put("bit_count", u16(entryAt + 6L))
                    .put("declared_bytes", declaredBytes)
                    .put("resource_id", id)
                    .put("candidate_resource_indices", candidateIndices)
                    .put("same_language_resource_index", sameLanguage == null
                        ? JSONObject.NULL : sameLanguage.optInt("index"))
                    .put("size_matches", sameLanguage == null ? JSONObject.NULL
                        : sameLanguage.getJSONObject("payload")
                        .getJSONObject("location").optLong("bytes") == declaredBytes);
                accountJson(image, 128);
                images.put(image);
            }
            // Charges the group wrapper against the budget, using the group's resource record
            // length as the estimate.
            accountJson(resource, 48);
            output.put(new JSONObject()
                .put("resource_index", resource.optInt("index"))
                .put("images", images));
        }
        return output;
    }

    /**
     * Order matters. Sections must exist before map, and the overlap check runs before any payload
     * is hashed. Payloads sharing an offset and length are hashed once through hashByRange. Icon
     * groups are read after hashing, from the validated payload locations.
     */
    private JSONObject parse(String display, String sha256, long bytesRead)
        throws Exception {
        readLayout();
        // With no resource directory, visit is skipped, so the lists stay empty and directory is
        // reported as null.
        rootOffset = dirSize == 0 ? 0 : map(dirRva, dirSize);
        if (dirSize > 0) {
            visit(0, new ArrayList<>(), new ArrayList<>(), new HashSet<>());
        }
        rejectOverlappingRanges();
        Map<String, String> hashByRange = new HashMap<>();
        for (JSONObject resource : resources) {
            JSONObject location = resource.getJSONObject("payload").getJSONObject("location");
            String key = location.optLong("offset") + ":" + location.optLong("bytes");
            String hash = hashByRange.get(key);
            if (hash == null) {
                hash = payloadSha(location.optLong("offset"), location.optLong("bytes"));
                hashByRange.put(key, hash);
            }
            resource.getJSONObject("payload").put("sha256", hash);
        }
        JSONArray iconGroups = readIconGroups();
        JSONObject directory = dirSize == 0 ? null : new JSONObject()
            .put("rva", dirRva)
            .put("location", rangeObject(rootOffset, dirSize))
            .put("data_directory_location", rangeObject(directoryAt, 8));
        JSONArray directoryArray = new JSONArray();
        for (JSONObject value : directories) directoryArray.put(value);
        JSONArray resourceArray = new JSONArray();
        for (JSONObject value : resources) resourceArray.put(value);

        JSONArray limitations = new JSONArray()
            .put("静态 PE32/PE32+ type/name/language 资源清单；除 RT_GROUP_ICON 外的 payload 内容不解释。")
            .put("图标候选仅为资源表关系；语言回退、图像解码与实际 shell/窗口加载均未观测。")
            .put("完全相同的字节范围按共享保留；非同一的重叠资源结构或 payload 一律拒绝。")
        ;
        JSONObject result = new JSONObject()
            .put("artifact", new JSONObject().put("path", display)
                .put("sha256", sha256).put("bytes", bytesRead))
            .put("format", format)
            .put("machine", machine)
            .put("directory", directory == null ? JSONObject.NULL : directory)
            .put("directories", directoryArray)
            .put("resources", resourceArray)
            .put("icon_groups", iconGroups)
            .put("coverage", new JSONObject().put("status", "complete")
                .put("examined_entries", examinedEntries)
                .put("resources", resources.size()))
            .put("limitations", limitations);
        // The running total is only an estimate, so the actual serialized length is checked once
        // more.
        if (String.valueOf(result).length() > METADATA_BUDGET) {
            throw new Exception("PE 资源结果超出 8 MiB 完整结果分配预算。");
        }
        return result;
    }

    static final class Section {
        long virtualSize;
        long rva;
        long size;
        long offset;

        /**
         * Virtual size, falling back to raw size when VirtualSize is 0: a section with virtualSize
         * 0 and size 0x200 spans 0x200.
         */
        long extent() {
            return virtualSize == 0 ? size : virtualSize;
        }
    }

    /**
     * A file byte range claimed by a parsed structure, tagged with its kind for the overlap check.
     */
    static final class Occupied {
        long offset;
        long bytes;
        int kind;

        Occupied(long offset, long bytes, int kind) {
            this.offset = offset;
            this.bytes = bytes;
            this.kind = kind;
        }
    }
}
