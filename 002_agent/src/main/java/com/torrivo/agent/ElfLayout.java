package com.torrivo.agent;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 静态解析 ELF32/ELF64（大小端）的文件头、节表、段表与 .symtab/.dynsym 符号表。
 * 只按声明的偏移有界读取；任一结构越界或畸形即整体失败，不返回部分结果。
 */
public final class ElfLayout {
    /** 单次读取（节头表、字符串表、符号切片）的上限。 */
    static final long TABLE_LIMIT = 64L * 1024L * 1024L;

    private static final int SHT_SYMTAB = 2;
    private static final int SHT_STRTAB = 3;
    private static final int SHT_NOBITS = 8;
    private static final int SHT_DYNSYM = 11;
    private static final int SHN_ABS = 0xfff1;
    private static final int SHN_COMMON = 0xfff2;
    private static final int SHN_XINDEX = 0xffff;

    private static final String[] FILE_TYPES = {"ET_NONE", "ET_REL", "ET_EXEC", "ET_DYN", "ET_CORE"};
    private static final String[] BINDINGS = {"STB_LOCAL", "STB_GLOBAL", "STB_WEAK",
        null, null, null, null, null, null, null, "STB_GNU_UNIQUE"};
    private static final String[] SYMBOL_TYPES = {"STT_NOTYPE", "STT_OBJECT", "STT_FUNC",
        "STT_SECTION", "STT_FILE", "STT_COMMON", "STT_TLS", null, null, null, "STT_GNU_IFUNC"};

    private final RandomAccessFile input;
    private final long length;
    private final Map<Long, byte[]> stringTables = new HashMap<>();

    private boolean little;
    /** 字长：ELF32 为 4，ELF64 为 8。 */
    private int word;
    private int fileType;
    private int machine;
    private long entry;
    private long phoff;
    private long shoff;
    private int phentsize;
    private long phnum;
    private int shentsize;
    private long shnum;
    private long shstrndx;
    private Section[] sections;

    private ElfLayout(RandomAccessFile input) throws Exception {
        this.input = input;
        this.length = input.length();
    }

    /** e_entry；不是 ELF 或文件头畸形时失败。 */
    public static long entryPoint(File file) throws Exception {
        try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
            ElfLayout elf = new ElfLayout(input);
            elf.readHeader();
            return elf.entry;
        }
    }

    /**
     * 完整布局报告。符号跨 .symtab、.dynsym（按节表顺序）连续编号，跳过各表 0 号空符号；
     * 从 firstSymbol 起最多列出 maxSymbols 个。
     */
    public static JSONObject inspect(File file, int maxSymbols, int firstSymbol) throws Exception {
        if (maxSymbols < 0 || firstSymbol < 0) throw new Exception("符号预算与起始序号必须 ≥ 0。");
        if (!file.isFile()) throw new Exception("文件不存在或不是普通文件: " + file);
        try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
            ElfLayout elf = new ElfLayout(input);
            elf.readHeader();
            elf.readSections();
            return elf.report(maxSymbols, firstSymbol);
        }
    }

    private static void fail(String reason) throws Exception {
        throw new Exception("ELF 布局解析失败：" + reason);
    }

    private static String name(String[] names, int value) {
        return value < names.length && names[value] != null ? names[value] : SessionTools.hexStr(value);
    }

    private void range(long offset, long size) throws Exception {
        // Comparing against the file length first keeps the sum from overflowing; values read as
        // unsigned 64-bit may arrive negative here and are rejected too.
        if (offset < 0 || size < 0 || offset > length - size) {
            fail("范围 " + SessionTools.hexStr(offset) + " + " + SessionTools.hexStr(size) + " 越出文件（文件 " + length + " 字节）。");
        }
    }

    private byte[] read(long offset, long size) throws Exception {
        range(offset, size);
        if (size > TABLE_LIMIT) fail("单个表 " + size + " 字节超出 64 MiB 读取预算。");
        byte[] bytes = new byte[(int) size];
        input.seek(offset);
        input.readFully(bytes);
        return bytes;
    }

    /** count 条记录，每条 entrySize 字节且不小于该类记录的最小尺寸。 */
    private byte[] table(long offset, long count, long entrySize, int minimum, String what)
        throws Exception {
        if (count == 0) return new byte[0];
        if (entrySize < minimum) fail(what + "表项大小 " + entrySize + " 小于 " + minimum + "。");
        if (count > length / entrySize) fail(what + "表越出文件。");
        return read(offset, count * entrySize);
    }

    /** 按文件字节序读取 size 字节的无符号数。 */
    private long num(byte[] bytes, int offset, int size) {
        long value = 0;
        for (int index = 0; index < size; index++) {
            value |= (bytes[offset + index] & 0xffL) << 8 * (little ? index : size - 1 - index);
        }
        return value;
    }

    private void readHeader() throws Exception {
        byte[] header = read(0, Math.min(length, 64));
        if (header.length < 16 || (header[0] & 0xff) != 0x7f
            || header[1] != 'E' || header[2] != 'L' || header[3] != 'F') {
            fail("缺少 ELF 魔数。");
        }
        if (header[4] != 1 && header[4] != 2) fail("EI_CLASS 非法: " + header[4]);
        if (header[5] != 1 && header[5] != 2) fail("EI_DATA 非法: " + header[5]);
        word = header[4] * 4;
        little = header[5] == 1;
        // The header is 52 bytes for ELF32 and 64 for ELF64; after the three word-sized fields
        // e_entry/e_phoff/e_shoff every field sits at a fixed distance.
        if (header.length < 40 + 3 * word) fail("ELF 文件头被截断。");
        fileType = (int) num(header, 16, 2);
        machine = (int) num(header, 18, 2);
        entry = num(header, 24, word);
        phoff = num(header, 24 + word, word);
        shoff = num(header, 24 + 2 * word, word);
        int at = 28 + 3 * word;
        phentsize = (int) num(header, at + 2, 2);
        phnum = phoff == 0 ? 0 : num(header, at + 4, 2);
        shentsize = (int) num(header, at + 6, 2);
        shnum = shoff == 0 ? 0 : num(header, at + 8, 2);
        shstrndx = num(header, at + 10, 2);
    }

    private void readSections() throws Exception {
        int minimum = 16 + 6 * word;
        // Extended numbering: counts that do not fit in the header live in section 0.
        if (shoff != 0 && (shnum == 0 || shstrndx == SHN_XINDEX || phnum == 0xffff)) {
            Section zero = section(table(shoff, 1, shentsize, minimum, "节头"), 0);
            if (shnum == 0) shnum = zero.size;
            if (shstrndx == SHN_XINDEX) shstrndx = zero.link;
            if (phnum == 0xffff) phnum = zero.info;
        }
        byte[] headers = table(shoff, shnum, shentsize, minimum, "节头");
        sections = new Section[(int) shnum];
        for (int index = 0; index < shnum; index++) {
            Section section = section(headers, index * shentsize);
            if (section.type != SHT_NOBITS) range(section.offset, section.size);
            sections[index] = section;
        }
        if (shstrndx >= Math.max(shnum, 1)) fail("e_shstrndx " + shstrndx + " 超出节数。");
    }

    private Section section(byte[] bytes, int at) {
        Section section = new Section();
        section.name = num(bytes, at, 4);
        section.type = num(bytes, at + 4, 4);
        section.flags = num(bytes, at + 8, word);
        section.address = num(bytes, at + 8 + word, word);
        section.offset = num(bytes, at + 8 + 2 * word, word);
        section.size = num(bytes, at + 8 + 3 * word, word);
        section.link = num(bytes, at + 8 + 4 * word, 4);
        section.info = num(bytes, at + 12 + 4 * word, 4);
        section.entrySize = num(bytes, at + 16 + 5 * word, word);
        return section;
    }

    /** 字符串表 tableIndex 中 offset 处以 NUL 结尾的名称。 */
    private String string(long tableIndex, long offset) throws Exception {
        if (tableIndex <= 0 || tableIndex >= shnum) fail("字符串表节索引 " + tableIndex + " 无效。");
        Section section = sections[(int) tableIndex];
        if (section.type != SHT_STRTAB) fail("节 " + tableIndex + " 不是字符串表。");
        byte[] table = stringTables.get(tableIndex);
        if (table == null) {
            table = read(section.offset, section.size);
            stringTables.put(tableIndex, table);
        }
        if (offset >= table.length) fail("名称偏移 " + SessionTools.hexStr(offset) + " 越出字符串表 " + tableIndex + "。");
        int end = (int) offset;
        while (end < table.length && table[end] != 0) end++;
        if (end == table.length) fail("字符串表 " + tableIndex + " 的名称缺少 NUL 结尾。");
        return new String(table, (int) offset, end - (int) offset, StandardCharsets.UTF_8);
    }

    private static JSONObject display(String name) throws Exception {
        return new JSONObject().put("display", name);
    }

    private JSONArray segments() throws Exception {
        JSONArray output = new JSONArray();
        byte[] headers = table(phoff, phnum, phentsize, 8 + 6 * word, "程序头");
        // ELF64 puts p_flags right after p_type; ELF32 puts it between p_memsz and p_align.
        int base = word == 8 ? 8 : 4;
        for (int index = 0; index < phnum; index++) {
            int at = index * phentsize;
            long offset = num(headers, at + base, word);
            long fileSize = num(headers, at + base + 3 * word, word);
            range(offset, fileSize);
            output.put(new JSONObject()
                .put("index", index)
                .put("type", SessionTools.hexStr(num(headers, at, 4)))
                .put("flags", SessionTools.hexStr(num(headers, at + (word == 8 ? 4 : 24), 4)))
                .put("offset", SessionTools.hexStr(offset))
                .put("virtual_address", SessionTools.hexStr(num(headers, at + base + word, word)))
                .put("file_size", SessionTools.hexStr(fileSize))
                .put("memory_size", SessionTools.hexStr(num(headers, at + base + 4 * word, word)))
                .put("align", SessionTools.hexStr(num(headers, at + (word == 8 ? 48 : 28), word))));
        }
        return output;
    }

    private String meaning(int sectionIndex, int type) {
        if (sectionIndex == 0) return "undefined";
        if (sectionIndex == SHN_ABS) return "absolute-value";
        // STT_COMMON (5): the value is an alignment; ET_REL (1): an offset into its section.
        if (sectionIndex == SHN_COMMON || type == 5) return "common-alignment";
        if (fileType == 1) return "section-relative-offset";
        // STT_TLS (6) in ET_EXEC/ET_DYN: an offset into the TLS template, not an address.
        if (type == 6) return "tls-offset";
        return fileType == 2 || fileType == 3 ? "linked-virtual-address" : "unspecified";
    }

    private JSONObject report(int maxSymbols, int firstSymbol) throws Exception {
        JSONArray sectionArray = new JSONArray();
        for (int index = 0; index < shnum; index++) {
            Section section = sections[index];
            sectionArray.put(new JSONObject()
                .put("index", index)
                .put("name", display(shstrndx == 0 ? "" : string(shstrndx, section.name)))
                .put("type", SessionTools.hexStr(section.type))
                .put("flags", SessionTools.hexStr(section.flags))
                .put("address", SessionTools.hexStr(section.address))
                .put("offset", SessionTools.hexStr(section.offset))
                .put("size", SessionTools.hexStr(section.size))
                .put("link", section.link)
                .put("entry_size", SessionTools.hexStr(section.entrySize)));
        }
        JSONArray segmentArray = segments();

        JSONArray symbols = new JSONArray();
        long total = 0;
        long end = (long) firstSymbol + maxSymbols;
        for (int kind : new int[] {SHT_SYMTAB, SHT_DYNSYM}) {
            for (int index = 0; index < shnum; index++) {
                Section table = sections[index];
                if (table.type != kind || table.size == 0) continue;
                if (table.entrySize < 8 + 2 * word || table.size % table.entrySize != 0) {
                    fail("符号表节 " + index + " 的 sh_entsize " + table.entrySize + " 非法。");
                }
                long count = table.size / table.entrySize;
                // Entry k (k >= 1) of this table gets the running number total + k - 1.
                long from = Math.max(1, firstSymbol - total + 1);
                long to = Math.min(count, end - total + 1);
                if (from < to) {
                    byte[] bytes = read(table.offset + from * table.entrySize,
                        (to - from) * table.entrySize);
                    for (long k = from; k < to; k++) {
                        symbols.put(symbol(bytes, (int) ((k - from) * table.entrySize), table,
                            kind).put("index", total + k - 1).put("table_index", k));
                    }
                }
                total += count - 1;
            }
        }
        return new JSONObject()
            .put("class", word == 8 ? "elf64" : "elf32")
            .put("data", little ? "little-endian" : "big-endian")
            .put("type", name(FILE_TYPES, fileType))
            .put("machine", SessionTools.hexStr(machine))
            .put("entry", SessionTools.hexStr(entry))
            .put("sections", sectionArray)
            .put("segments", segmentArray)
            .put("symbols", symbols)
            .put("symbol_count", total)
            .put("symbol_offset", firstSymbol)
            .put("symbols_truncated", end < total);
    }

    private JSONObject symbol(byte[] bytes, int at, Section table, int kind) throws Exception {
        long value;
        long size;
        int info;
        int sectionIndex;
        if (word == 8) {
            info = bytes[at + 4] & 0xff;
            sectionIndex = (int) num(bytes, at + 6, 2);
            value = num(bytes, at + 8, 8);
            size = num(bytes, at + 16, 8);
        } else {
            value = num(bytes, at + 4, 4);
            size = num(bytes, at + 8, 4);
            info = bytes[at + 12] & 0xff;
            sectionIndex = (int) num(bytes, at + 14, 2);
        }
        return new JSONObject()
            .put("table", kind == SHT_SYMTAB ? "symtab" : "dynsym")
            .put("name", display(string(table.link, num(bytes, at, 4))))
            .put("value", SessionTools.hexStr(value))
            .put("size", SessionTools.hexStr(size))
            .put("binding", name(BINDINGS, info >> 4))
            .put("type", name(SYMBOL_TYPES, info & 0xf))
            .put("section_index", sectionIndex)
            .put("value_meaning", meaning(sectionIndex, info & 0xf));
    }

    static final class Section {
        long name;
        long type;
        long flags;
        long address;
        long offset;
        long size;
        long link;
        long info;
        long entrySize;
    }
}
