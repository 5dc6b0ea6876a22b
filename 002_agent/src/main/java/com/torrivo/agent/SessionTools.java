/*
 * Keeps one process-wide analysis target and registers the agent's session and static-inspection
 * tools on an McpServer. open reads at most 4096 header bytes to classify the file, hashes the
 * whole file, asks ElfLayout for the entry point when the file is ELF, and only then publishes the
 * Target under LOCK. The other session tools reach that shared Target through requireOpen or a
 * locked copy, and they fail with NoBinaryOpenError when no target is set. Address and navigation
 * context are rebuilt on every call from ElfLayout.inspect output by matching sections, segments
 * and symbols against a virtual address. The PE-resource, EVM and core-dump tools take their own
 * path argument and never read the session; every handler returns a JSON string that ends with a
 * fixed-shape evidence record.
 */
package com.torrivo.agent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 单例二进制分析会话 + 对齐 REA 的会话类工具(open_binary / close_binary /
 * binary_session / get_navigation_context / inspect_address_context)。
 *
 * <p>
 * 设计要点:
 * <ul>
 *   <li>手机端没有外部分析 provider,因此"打开"
 *       只做一件事:静态校验目标是真实存在的普通文件,并按文件头判定
 *       可执行体格式(ELF/PE/Mach-O 仅识别并记录,其结构化解析由
 *       inspect_binary_layout 完成)。不执行目标、不加载动态库代码。</li>
 *   <li>字段对齐:open_binary.value 与 REA 的
 *       {path, format, kind, sha256, architecture} 同形;binary_session
 *       在其上补 capabilities 数组;close_binary 响应语义符合 REA
 *       {"close_binary":{"ok":true,"value":null}}。</li>
 * </ul>
 */
public final class SessionTools {

    /**
     * Private constructor: all members are static and the class is never instantiated.
     */
    private SessionTools() {}

    // ================================================================
    // 纯字节解析辅助(大小端由调用方显式指定,不依赖宿主 ByteOrder)
    // ================================================================

    static long u16(byte[] d, int o, boolean le) {
        // Each byte is masked with 0xFF so that a negative byte does not sign-extend into the
        // result. With le the first byte is the low one, so {0x3E, 0x00} gives 0x3E little-endian
        // and 0x3E00 big-endian. The caller must keep o + 1 inside d, otherwise
        // ArrayIndexOutOfBoundsException is thrown.
        int a = d[o] & 0xFF, b = d[o + 1] & 0xFF;
        return le ? (b << 8) | a : (a << 8) | b;
    }

    static long u32(byte[] d, int o, boolean le) {
        // The value is built in a long so that a set top bit stays positive. Byte i shifts by i*8
        // for little-endian or by (3-i)*8 for big-endian, so {0xCF, 0xFA, 0xED, 0xFE} read
        // little-endian gives 0xFEEDFACF.
        long v = 0;
        for (int i = 0; i < 4; i++) {
            v |= (long) (d[o + i] & 0xFF) << (le ? i * 8 : (3 - i) * 8);
        }
        return v;
    }

    static String hex(byte[] d) {
        // Each byte becomes two lowercase digits, high nibble first. The & 0xF after the shift
        // drops the sign bits that a negative byte brings, so (byte) 0xAB becomes "ab", and an
        // empty array gives "".
        final char[] HEX = "0123456789abcdef".toCharArray();
        StringBuilder sb = new StringBuilder(d.length * 2);
        for (byte b : d) {
            sb.append(HEX[(b >> 4) & 0xF]).append(HEX[b & 0xF]);
        }
        return sb.toString();
    }

    /** 流式计算文件 SHA-256(大目标不整文件入内存),小写十六进制。 */
    static String sha256File(File f) throws Exception {
        // The digest is fed in 1 MiB chunks and the loop ends when read returns -1 at end of file.
        // A read failure propagates, while a close failure is swallowed. The 32-byte digest comes
        // back as 64 lowercase characters via hex.
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(f, "r");
            byte[] buf = new byte[1 << 20];
            int n;
            while ((n = raf.read(buf)) > 0) {
                md.update(buf, 0, n);
            }
        } finally {
            try { if (raf != null) raf.close(); } catch (Exception ignore) {}
        }
        return hex(md.digest());
    }

    /** ELF e_machine → 统一架构名。 */
    static String elfArch(byte[] h) {
        // h[5] is the ELF identification data byte: 1 means little-endian and any other value is
        // read as big-endian. e_machine is the 16-bit field at offset 18, so h needs at least 20
        // bytes, which classify checks before calling. An unlisted machine returns null, and
        // openValue turns that into JSON null.
        boolean le = h[5] == 1;
        int m = (int) u16(h, 18, le);
        switch (m) {
            case 0x03: return "x86";
            case 0x28: return "arm";
            case 0x3E: return "x86_64";
            case 0xB7: return "arm64";
            case 0x08: return "mips";
            default: return null;
        }
    }

    static String peArch(long m) {
        // Maps the COFF Machine field; three different codes all collapse to "arm", and an
        // unlisted code returns null.
        switch ((int) m) {
            case 0x014c: return "x86";
            case 0x01c0: case 0x01c4: case 0x01c2: return "arm";
            case 0x8664: return "x86_64";
            case 0xaa64: return "arm64";
            default: return null;
        }
    }

    static String machoArch(long cpu) {
        // The mask keeps the low 32 bits before the int cast. Codes carrying the 64-bit ABI flag
        // 0x01000000 are told apart from their 32-bit forms, giving x86_64 and arm64.
        switch ((int) (cpu & 0xFFFFFFFFL)) {
            case 7: return "x86";
            case 12: return "arm";
            case 0x01000007: return "x86_64";
            case 0x0100000c: return "arm64";
            default: return null;
        }
    }

    /** 按文件头识别格式/种类/架构;DOS COM 只能显式提示识别。 */
    static void classify(Target t, byte[] h, int n, String hint) throws Exception {
        // Checks run in a fixed order and the first match returns: explicit dos-com hint, ELF, MZ
        // (PE or plain DOS), the eight Mach-O magic values, then the ZIP local header; anything
        // else throws. n is the count of valid bytes in h, and each branch checks it before
        // indexing. The hint is tested first, so a file with an ELF header plus a dos-com hint is
        // still recorded as dos-com. Only format, kind, architecture and archive are set here.
        if (hint != null && hint.equals("dos-com")) {
            // COM 无文件头,只能按大小区间确认
            if (t.bytes < 1 || t.bytes > 0xFF00) {
                throw new Exception("DOS COM requires 1..65280 file bytes (64 KiB segment minus the 256-byte PSP prefix)");
            }
            t.format = "dos-com";
            t.kind = "executable";
            return;
        }
        // 0x7F followed by 'E', 'L', 'F' is the ELF identification; n >= 20 guarantees that
        // elfArch can read offsets 18 and 19.
        if (n >= 20 && (h[0] & 0xFF) == 0x7F && h[1] == 'E' && h[2] == 'L' && h[3] == 'F') {
            t.format = "elf";
            t.kind = "executable";
            t.architecture = elfArch(h);
            return;
        }
        if (n >= 2 && h[0] == 'M' && h[1] == 'Z') {
            boolean pe = false;
            // The 4-byte little-endian e_lfanew at 0x3C needs the first 0x40 bytes; an MZ file
            // shorter than that stays dos-mz.
            if (n >= 0x40) {
                long e = u32(h, 0x3C, true);
                // The "PE\0\0" signature plus the 20-byte COFF header (24 bytes in all) must lie
                // inside the header buffer, with Machine read at e + 4. Because open passes at
                // most 4096 bytes, an image with e_lfanew 4080 fails e + 24 <= n (4104 > 4096) and
                // is recorded as dos-mz, not pe.
                if (e > 0 && e + 24 <= n && h[(int) e] == 'P' && h[(int) e + 1] == 'E'
                        && h[(int) e + 2] == 0 && h[(int) e + 3] == 0) {
                    pe = true;
                    t.architecture = peArch(u16(h, (int) e + 4, true));
                }
            }
            t.format = pe ? "pe" : "dos-mz";
            t.kind = "executable";
            return;
        }
        if (n >= 8) {
            // The first word is read in both byte orders so that the 32-bit (FEEDFACE) and 64-bit
            // (FEEDFACF) magic match from either endianness.
            long be = u32(h, 0, false), le = u32(h, 0, true);
            if (be == 0xFEEDFACEL || be == 0xCEFAEDFEL || le == 0xFEEDFACEL || le == 0xCEFAEDFEL
                    || be == 0xFEEDFACFL || le == 0xCFFAEDFEL || le == 0xFEEDFACFL || be == 0xCFFAEDFEL) {
                // leEnd sets the byte order for cputype at offset 4. For example, file bytes CE FA
                // ED FE read little-endian give 0xFEEDFACE, so cputype is also read little-endian.
                boolean leEnd = le == 0xFEEDFACEL || le == 0xFEEDFACFL;
                t.architecture = machoArch(u32(h, 4, leEnd));
                t.format = "mach-o";
                t.kind = "executable";
                return;
            }
        }
        // 'P', 'K', 3, 4 is the ZIP local file header. Only this branch sets archive to true, and
        // architecture stays null.
        if (n >= 4 && h[0] == 'P' && h[1] == 'K' && h[2] == 3 && h[3] == 4) {
            t.kind = "archive";
            t.archive = true;
            t.format = "zip";
            return;
        }
        throw new Exception("无法识别该文件的可执行/归档格式（魔数不受支持）。" +
                "支持 ELF / PE / Mach-O / DOS MZ / ZIP 系容器；无头 DOS COM 需显式传 format=\"dos-com\"。");
    }

    static byte[] readHead(File f, int max) throws Exception {
        // Reads min(file length, max) bytes from offset 0. An empty file yields a zero-length
        // array, which classify rejects. readFully throws EOFException if the file shrinks between
        // the length call and the read.
        int n = (int) Math.min(f.length(), max);
        byte[] buf = new byte[n];
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(f, "r");
            raf.readFully(buf);
        } finally {
            try { if (raf != null) raf.close(); } catch (Exception ignore) {}
        }
        return buf;
    }

    // ================================================================
    // 会话状态(单例)
    // ================================================================

    static final class Target {
        /**
         * path is the absolute path open_binary stored, and sha256 is lowercase hex. format is one
         * of elf, pe, dos-mz, mach-o, zip or dos-com, kind is executable or archive, and
         * architecture may be null. open fills every field before the Target is published, and
         * nothing here changes them afterwards.
         */
        String path, sha256, format, kind, architecture;
        /**
         * File.length at open time; it drives the dos-com size check and is written into the close
         * snapshot.
         */
        long bytes;
        boolean archive;
        /**
         * -1 means no entry is known. Only ELF targets get a value, from ElfLayout.entryPoint, and
         * get_navigation_context treats any value <= 0 as absent.
         */
        long entry = -1;
    }

    /**
     * Guards current, openedAtMillis and both counters; readers copy them inside a synchronized
     * block.
     */
    private static final Object LOCK = new Object();
    /**
     * Null when no session exists. Every successful open replaces it, and close clears it only if
     * it still holds the same object.
     */
    private static Target current;
    /**
     * Epoch millis of the latest successful open. The value is kept after close, but
     * binary_session reports it only while a target is open.
     */
    private static long openedAtMillis;
    /**
     * Cumulative counters that are never reset, incremented once per successful open and once per
     * close.
     */
    private static int openCount;
    private static int closeCount;

    static Target open(File f, String path, String hint) throws Exception {
        // All reading, classifying and hashing happen before LOCK is taken. A failing open
        // (unrecognised magic, I/O error, ElfLayout error) therefore leaves the previous session,
        // timestamp and counters untouched.
        Target t = new Target();
        t.path = path;
        t.bytes = f.length();
        byte[] head = readHead(f, 4096);
        classify(t, head, head.length, hint);
        t.sha256 = sha256File(f);
        // Only ELF asks for an entry point; every other format keeps -1.
        if ("elf".equals(t.format)) {
            t.entry = ElfLayout.entryPoint(f);
        }
        // Target, timestamp and count are published in one locked block, so binary_session cannot
        // see a new target paired with the previous open time.
        synchronized (LOCK) {
            current = t;
            openedAtMillis = System.currentTimeMillis();
            openCount++;
        }
        return t;
    }

    static Target requireOpen() throws Exception {
        // Returns the shared Target reference itself. Callers read its fields without the lock,
        // relying on those fields not changing after open.
        synchronized (LOCK) {
            if (current == null) {
                throw new Exception("NoBinaryOpenError: 当前没有打开的二进制目标，请先调用 open_binary。");
            }
            return current;
        }
    }

    // ---------------- value 形状(与 REA 同字段) ----------------

    static JSONObject openValue(Target t) throws Exception {
        // A null architecture is mapped to JSONObject.NULL because org.json drops a key put with
        // Java null; this keeps all five keys present. The same shape serves the open_binary
        // response and the snapshot's target entry.
        return new JSONObject()
                .put("path", t.path)
                .put("format", t.format)
                .put("kind", t.kind)
                .put("sha256", t.sha256)
                .put("architecture", t.architecture == null ? JSONObject.NULL : t.architecture);
    }

    /** 证据记录:来源、时间戳、说明,推导方式固定为 direct。 */
    static JSONObject evidence(String source, String note) throws Exception {
        // time is System.currentTimeMillis at the moment the response is built. Every tool
        // response attaches a record of this shape under "evidence".
        return new JSONObject()
                .put("source", source)
                .put("time", System.currentTimeMillis())
                .put("note", note)
                .put("derivation", "direct");
    }

    // ================================================================
    // 共用小工具
    // ================================================================

    /** 0x 前缀或无前缀十六进制 → long;失败时再按十进制尝试。 */
    static long parseAddress(String s) throws Exception {
        // Strings without 0x are still parsed as hex first, so "10" gives 16 and "4011a0" gives
        // 0x4011a0. The decimal attempt runs only after the hex parse throws, for example on a
        // 19-digit decimal that overflows as hex. A 0x string with bad digits also fails the
        // decimal attempt and is reported as an invalid hex address.
        String t = s.trim();
        try {
            return (t.startsWith("0x") || t.startsWith("0X"))
                    ? Long.parseLong(t.substring(2), 16)
                    : Long.parseLong(t, 16);
        } catch (NumberFormatException e) {
            try { return Long.parseLong(t, 10); } catch (NumberFormatException e2) {
                throw new Exception("address 不是合法的十六进制地址: " + s);
            }
        }
    }

    static long hexVal(JSONObject o, String key) {
        // A missing key defaults to "0x0", and parseUnsignedLong accepts values up to
        // 0xffffffffffffffff, with those above 2^63 coming back negative. Anything unparsable
        // collapses to 0, which the loops in addressContext treat as no address or no size and
        // skip.
        String s = o.optString(key, "0x0");
        if (s.startsWith("0x") || s.startsWith("0X")) s = s.substring(2);
        try { return Long.parseUnsignedLong(s, 16); } catch (Exception e) { return 0; }
    }

    /**
     * toHexString prints the bits unsigned and without padding, so -1 becomes 0xffffffffffffffff
     * and 4198816 becomes 0x4011a0.
     */
    static String hexStr(long v) { return "0x" + Long.toHexString(v); }

    /** ElfLayout 产出 PT_* 为原始 uint32 十六进制串,
     *  REA 对齐字段要求规范名:未知值保持原样。 */
    static String segTypeName(String s) {
        // Strips an optional 0x and parses the rest as unsigned hex. Unparsable input and unlisted
        // codes come back exactly as given, prefix included: "0x1" gives PT_LOAD, but "0x9" stays
        // "0x9".
        String t = s;
        if (t.startsWith("0x") || t.startsWith("0X")) t = t.substring(2);
        long v;
        try { v = Long.parseUnsignedLong(t, 16); } catch (Exception e) { return s; }
        switch ((int) v) {
            case 0: return "PT_NULL";
            case 1: return "PT_LOAD";
            case 2: return "PT_DYNAMIC";
            case 3: return "PT_INTERP";
            case 4: return "PT_NOTE";
            case 5: return "PT_SHLIB";
            case 6: return "PT_PHDR";
            case 7: return "PT_TLS";
            case 0x6474e550: return "PT_GNU_EH_FRAME";
            case 0x6474e551: return "PT_GNU_STACK";
            case 0x6474e552: return "PT_GNU_RELRO";
            case 0x6474e553: return "PT_GNU_PROPERTY";
            default: return s;
        }
    }

    // ================================================================
    // address context 构造(对齐 REA 字段形状)
    // ================================================================

    static JSONObject unavailable(String reason, String remediation) throws Exception {
        // Pairs with available so that every context field carries a state discriminator; the
        // unavailable form holds a reason and a remediation instead of a value.
        return new JSONObject()
                .put("state", "unavailable")
                .put("reason", reason)
                .put("remediation", remediation);
    }

    static JSONObject available(Object value) throws Exception {
        // value may be any JSON value; bookmarks uses an empty JSONArray here.
        return new JSONObject().put("state", "available").put("value", value);
    }

    static JSONObject addressContext(Target t, long addr) throws Exception {
        // The format is checked before any file reading, so a non-ELF session fails without
        // touching the file.
        if (!"elf".equals(t.format)) {
            throw new Exception("inspect_address_context 在手机端仅支持 ELF 目标（当前 format="
                    + t.format + "）。请改用 inspect_binary_layout / inspect_pe_resources。");
        }
        // The file is re-parsed on every call and the report asks for at most 20000 symbols from
        // index 0, so symbols listed after those are never searched. Any ElfLayout failure
        // propagates to the caller.
        JSONObject layout = ElfLayout.inspect(new File(t.path), 20000, 0);

        // 区段归属(虚拟地址命中)
        JSONObject hitSec = null;
        // The first section whose [address, address + size) contains addr wins. For example, a
        // section at 0x401000 with size 0x200 contains 0x4011a0 at offset 0x1a0 but not 0x401200;
        // sections whose address or size parse as 0 are skipped.
        JSONArray secs = layout.optJSONArray("sections");
        if (secs != null) {
            for (int i = 0; i < secs.length(); i++) {
                JSONObject s = secs.optJSONObject(i);
                if (s == null) continue;
                long va = hexVal(s, "address");
                long sz = hexVal(s, "size");
                if (va == 0 || sz == 0) continue;
                if (addr >= va && addr < va + sz) { hitSec = s; break; }
            }
        }
        // 段归属(虚拟地址命中,用内存大小优先)
        JSONObject hitSeg = null;
        JSONArray segs = layout.optJSONArray("segments");
        if (segs != null) {
            for (int i = 0; i < segs.length(); i++) {
                JSONObject s = segs.optJSONObject(i);
                if (s == null) continue;
                // Unlike sections, a segment at virtual address 0 is allowed. The first listed
                // segment that contains addr wins, even when later ones also contain it.
                long va = hexVal(s, "virtual_address");
                long ms = hexVal(s, "memory_size");
                // When memory_size is zero, file_size sets the range instead; a segment with both
                // zero is skipped.
                if (ms == 0) ms = hexVal(s, "file_size");
                if (ms == 0) continue;
                if (addr >= va && addr < va + ms) { hitSeg = s; break; }
            }
        }
        // 最近前驱符号(只取链接虚拟地址或绝对值的符号)
        JSONObject best = null;
        // bestVal -1 with best null means nothing is chosen yet; bestSize > 0 marks that the
        // chosen symbol covers addr within its own size.
        long bestVal = -1;
        long bestSize = 0;
        JSONArray syms = layout.optJSONArray("symbols");
        if (syms != null) {
            for (int i = 0; i < syms.length(); i++) {
                JSONObject s = syms.optJSONObject(i);
                if (s == null) continue;
                String vm = s.optString("value_meaning", "");
                // Only linked virtual addresses and absolute values are compared with addr; every
                // other value_meaning is skipped.
                if (!"linked-virtual-address".equals(vm) && !"absolute-value".equals(vm)) continue;
                long v = hexVal(s, "value");
                long sz = hexVal(s, "size");
                // A symbol at 0 or above addr cannot precede it.
                if (v == 0 || v > addr) continue;
                // Two tiers apply: a symbol whose [v, v + sz) covers addr beats any non-covering
                // one regardless of start, and among covering symbols the highest start wins. Take
                // A = 0x1000 size 0x20, B = 0x1100 size 0. At addr 0x1010, A covers and B is
                // skipped as above addr. At addr 0x1200, A is taken as fallback, then B's higher
                // start replaces it, giving offset 0x100.
                if (sz > 0 && addr < v + sz) {
                    // 精确区间命中:优先级最高
                    if (bestSize == 0 || v > bestVal) {
                        best = s; bestVal = v; bestSize = sz;
                    }
                } else if (bestSize == 0 && (best == null || v > bestVal)) {
                    // A fallback pick always records size 0, even when the symbol had a nonzero
                    // size that ended before addr, so such picks report "0x0".
                    best = s; bestVal = v; bestSize = 0;
                }
            }
        }
        // The display name comes from the nested name object. A missing name object or an empty
        // display counts as no symbol, which makes name unavailable and procedure found=false.
        String symName = best == null ? null : best.optJSONObject("name") == null
                ? null : best.optJSONObject("name").optString("display", "");
        if (symName != null && symName.isEmpty()) symName = null;

        JSONObject out = new JSONObject();
        // The parsed value is echoed in 0x form, so input "4011a0" comes back as "0x4011a0".
        out.put("address", hexStr(addr));
        out.put("document", t.path);
        // name:手机端无独立 name 归属表,等同符号归属证据(证据缺失则 unavailable)
        if (symName == null) {
            out.put("name", unavailable(
                    "符号表内没有覆盖该地址的条目。",
                    "可直接调用 inspect_binary_layout 查看 symbols 全量清单。"));
        } else {
            // offset_from_symbol is addr - bestVal; for example, 0x4011a0 against a symbol at
            // 0x401190 gives 0x10.
            out.put("name", available(new JSONObject()
                    .put("display", symName)
                    .put("value", hexStr(bestVal))
                    .put("size", hexStr(bestSize))
                    .put("offset_from_symbol", hexStr(addr - bestVal))
                    .put("binding", best.optString("binding", ""))
                    .put("type", best.optString("type", ""))
                    .put("source", "elf-symbol-table")));
        }
        // procedure:手机端无函数自动归属工具,以覆盖该地址的最近函数符号
        // 近似(REA 同字段形状);无覆盖符号则 found=false + available
        if (symName == null) {
            // found=false is still wrapped in available, meaning the lookup ran and found nothing,
            // whereas name becomes unavailable in the same case.
            out.put("procedure", available(new JSONObject().put("found", false)));
        } else {
            // procedure reuses the very symbol chosen for name; the symbol's type is not checked
            // here.
            out.put("procedure", available(new JSONObject()
                    .put("found", true)
                    .put("query_address", hexStr(addr))
                    .put("procedure", new JSONObject()
                            .put("name", symName)
                            .put("start_address", hexStr(bestVal))
                            .put("size", hexStr(bestSize))
                            .put("derivation", "nearest-preceding-symbol"))));
        }
        // comment / inline_comment / bookmark:手机端未接入带注释的外部分析
        // provider(IDA/JADX/Hopper),无注释存储——不返回未验证标签,
        // 也不伪装端点存在。本地没有注释存储,一律 unavailable;书签为
        // 持久列表,空列表 available(无状态时即空)。
        final String noComment =
                "手机端未接入带注释存储的分析 provider（IDA/JADX/Hopper），无法读取或写入用户注释。";
        // comment and inline_comment are fixed as unavailable whatever the address.
        out.put("comment", unavailable(noComment,
                "如需注释请使用桌面端 REA 连接的 provider。"));
        out.put("inline_comment", unavailable(noComment,
                "如需内联注释请使用桌面端 REA 连接的 provider。"));
        // bookmarks is always an empty array.
        out.put("bookmarks", available(new JSONArray()));

        JSONObject loc = new JSONObject();
        // location.section is null when no section matched. offset_in_section is recomputed from
        // the parsed section address, and a missing name object yields "".
        loc.put("section", hitSec == null ? JSONObject.NULL : new JSONObject()
                .put("index", hitSec.optInt("index", -1))
                .put("name", hitSec.optJSONObject("name") == null
                        ? "" : hitSec.optJSONObject("name").optString("display", ""))
                .put("address", hitSec.optString("address", ""))
                .put("size", hitSec.optString("size", ""))
                .put("offset_in_section", hexStr(addr - hexVal(hitSec, "address"))));
        // The segment carries both the mapped name from segTypeName and the raw type string, with
        // the offset measured from virtual_address.
        loc.put("segment", hitSeg == null ? JSONObject.NULL : new JSONObject()
                .put("index", hitSeg.optInt("index", -1))
                .put("type", segTypeName(hitSeg.optString("type", "")))
                .put("type_raw", hitSeg.optString("type", ""))
                .put("virtual_address", hitSeg.optString("virtual_address", ""))
                .put("offset_in_segment", hexStr(addr - hexVal(hitSeg, "virtual_address"))));
        out.put("location", loc);
        return out;
    }

    // ================================================================
    // 工具注册
    // ================================================================

    private static McpServer.Tool tool(String name, String desc,
                                       JSONObject schema, McpServer.ToolHandler h) {
        // Only bundles the four values into McpServer.Tool; each tool helper below passes the
        // result straight to server.register.
        return new McpServer.Tool(name, desc, schema, h);
    }

    private static JSONObject schema(String... kv) {
        try {
            // Arguments are consumed in triples of (name, JSON type, description), and a leading
            // "!" marks the property required and is stripped. For example, schema("!path",
            // "string", "p", "format", "string", "f") gives properties path and format with
            // required ["path"]. The required key is omitted when nothing is required, and any
            // exception while building returns an empty object.
            JSONObject props = new JSONObject();
            JSONArray req = new JSONArray();
            for (int i = 0; i < kv.length; i += 3) {
                boolean required = kv[i].startsWith("!");
                String name = required ? kv[i].substring(1) : kv[i];
                props.put(name, new JSONObject()
                        .put("type", kv[i + 1])
                        .put("description", kv[i + 2]));
                if (required) req.put(name);
            }
            JSONObject s = new JSONObject().put("type", "object");
            s.put("properties", props);
            if (req.length() > 0) s.put("required", req);
            return s;
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    public static void register(McpServer server) {
        // Each helper adds exactly one tool, nine in all.
        openBinary(server);
        closeBinary(server);
        binarySession(server);
        navigationContext(server);
        addressContextTool(server);
        binaryLayoutTool(server);
        peResourcesTool(server);
        evmInterfaceTool(server);
        recordedCrashTool(server);
    }

    // ---------------- open_binary ----------------
    private static void openBinary(McpServer server) {
        server.register(tool("open_binary",
                "打开二进制目标并建立分析会话，返回 {ok:true, value:{path, format, kind, sha256, architecture}}，字段与 REA open_binary 一致。" +
                        "格式按头部魔数识别：ELF / PE / Mach-O / DOS MZ / ZIP 系容器；无头格式（DOS COM）必须显式传 format=\"dos-com\"（1..65280 字节）。" +
                        "会话为单例：再次 open 会替换当前目标。参数：path（必填，绝对路径），format（可选，仅 \"dos-com\"）。",
                schema("!path", "string", "目标文件路径（绝对路径）",
                        "format", "string", "显式格式提示，仅支持 \"dos-com\"（无头 DOS COM）；其余按头部魔数自动识别"),
                args -> {
                    // getString throws when path is missing. The existence and regular-file checks
                    // run before open, so directories and missing paths never reach readHead.
                    String path = args.getString("path");
                    File f = new File(path);
                    if (!f.exists()) throw new Exception("文件不存在: " + path);
                    if (!f.isFile()) throw new Exception("不是普通文件: " + path);
                    String hint = null;
                    // An explicit JSON null for format is treated as absent.
                    if (args.has("format") && !args.isNull("format")) {
                        hint = args.getString("format");
                    }
                    // Any other hint is rejected before the file is read, so magic detection can
                    // be overridden only toward dos-com.
                    if (hint != null && !hint.equals("dos-com")) {
                        throw new Exception("format 仅支持 \"dos-com\"（其余格式按头部魔数自动识别）: " + hint);
                    }
                    // The session stores the absolute path, and inspect_address_context later
                    // compares its document argument against that exact string.
                    Target t = open(f, f.getAbsolutePath(), hint);
                    JSONObject out = new JSONObject();
                    out.put("open_binary", new JSONObject()
                            .put("ok", true)
                            .put("value", openValue(t)));
                    // The response holds open_binary {ok, value} with evidence as a sibling key.
                    out.put("evidence", evidence("SessionTools.open",
                            "静态识别头部魔数并计算 SHA-256，未执行目标文件"));
                    return out.toString();
                }));
    }

    // ---------------- close_binary ----------------
    private static void closeBinary(McpServer server) {
        server.register(tool("close_binary",
                "关闭当前二进制会话（可选先写分析快照）。返回 {ok:true, value:...}：无 snapshot_path 时 value 为 null（与 REA session.close 一致）；" +
                        "指定 snapshot_path 时 value 为 {path, bytes, primitive_entries, workflow_entries, evidence_records}。" +
                        "手机端无外部分析 provider，快照只含会话身份与静态摘要，primitive/workflow 计数恒为 0。" +
                        "参数：snapshot_path（可选，绝对路径），overwrite（可选，默认 false）。",
                schema("snapshot_path", "string", "关闭前写入的分析快照绝对路径（可选）",
                        "overwrite", "boolean", "snapshot_path 已存在时是否覆盖，默认 false"),
                args -> {
                    Target t;
                    // current is copied under LOCK, and the rest of the handler works on that
                    // copy, so a concurrent open cannot change which target gets snapshotted.
                    synchronized (LOCK) { t = current; }
                    if (t == null) throw new Exception("NoBinaryOpenError: 当前没有打开的二进制目标。");
                    String snap = null;
                    if (args.has("snapshot_path") && !args.isNull("snapshot_path")) {
                        // The path is trimmed, and an empty or whitespace-only value is treated as
                        // absent, leaving value as JSON null.
                        snap = args.getString("snapshot_path").trim();
                    }
                    boolean overwrite = args.optBoolean("overwrite", false);
                    JSONObject out = new JSONObject();
                    Object value = JSONObject.NULL;
                    if (snap != null && !snap.isEmpty()) {
                        File sf = new File(snap);
                        // An existing file without overwrite=true throws before anything is
                        // written, so the session stays open.
                        if (sf.exists() && !overwrite) {
                            throw new Exception("快照已存在且 overwrite=false: " + snap);
                        }
                        File parent = sf.getParentFile();
                        // Missing parent directories are created. A bare file name has a null
                        // parent and is used as given.
                        if (parent != null && !parent.exists() && !parent.mkdirs()) {
                            throw new Exception("无法创建快照目录: " + parent);
                        }
                        // The snapshot holds openValue plus the target byte size; provider is null
                        // and all three counts are fixed at 0.
                        JSONObject snapshot = new JSONObject();
                        snapshot.put("snapshot_version", 1);
                        snapshot.put("created_at", System.currentTimeMillis());
                        snapshot.put("target", openValue(t));
                        snapshot.put("bytes", t.bytes);
                        snapshot.put("provider", JSONObject.NULL);
                        snapshot.put("primitive_entries", 0);
                        snapshot.put("workflow_entries", 0);
                        snapshot.put("evidence_records", 0);
                        // The snapshot is pretty-printed with indent 2 and encoded as UTF-8; the
                        // reported bytes is this encoded length, not the target size.
                        byte[] data = snapshot.toString(2).getBytes("UTF-8");
                        // FileOutputStream truncates an existing file. Any write failure
                        // propagates before the session is cleared, so a failed snapshot leaves
                        // the target open.
                        FileOutputStream fos = new FileOutputStream(sf);
                        try { fos.write(data); } finally { fos.close(); }
                        value = new JSONObject()
                                .put("path", sf.getAbsolutePath())
                                .put("bytes", data.length)
                                .put("primitive_entries", 0)
                                .put("workflow_entries", 0)
                                .put("evidence_records", 0);
                    }
                    // The session is cleared only while current is still the copy taken above; a
                    // target that another open installed meanwhile survives, yet closeCount still
                    // increments.
                    synchronized (LOCK) {
                        if (current == t) current = null;
                        closeCount++;
                    }
                    out.put("close_binary", new JSONObject()
                            .put("ok", true)
                            .put("value", value));
                    out.put("evidence", evidence("SessionTools.close",
                            "已释放会话状态；手机端无 provider 进程需要回收"));
                    return out.toString();
                }));
    }

    // ---------------- 能力清单(binary_session 补充字段用) ----------------

    /** 单项能力条目(对齐 REA binary_session 单项形状)。 */
    private static JSONObject capability(String operation, boolean available,
                                         String reason, String code,
                                         boolean mayWrite, JSONArray limitations) throws Exception {
        // Every effect is fixed false except may_write_filesystem. A null reason or code becomes
        // JSONObject.NULL so that both keys stay present.
        return new JSONObject()
                .put("operation", operation)
                .put("available", available)
                .put("reason", reason == null ? JSONObject.NULL : reason)
                .put("availability_code", code == null ? JSONObject.NULL : code)
                .put("effects", new JSONObject()
                        .put("mutates_artifact", false)
                        .put("launches_process", false)
                        .put("may_show_ui", false)
                        .put("may_access_network", false)
                        .put("may_write_filesystem", mayWrite)
                        .put("changes_permissions", false)
                        .put("requires_root", false))
                .put("limitations", limitations);
    }

    // ---------------- binary_session ----------------
    private static void binarySession(McpServer server) {
        server.register(tool("binary_session",
                "返回当前二进制会话状态：是否打开、目标身份(path/sha256/format/kind/architecture)、可用操作清单(capabilities，含 effects 与 limitations)。" +
                        "字段对齐 REA binary_session。REA 中由外部分析 provider（IDA/JADX/Hopper）填充的路由字段在手机端保留同名键并以 " +
                        "null 或 status=\"not_observed\" 明确表示未配置，不伪造 provider 数据。参数：expected_package_version / expected_catalog_digest / expected_server_path（均可选，用于一致性校验）。",
                schema("expected_package_version", "string", "期望的包版本；不一致时在 server_identity 中体现",
                        "expected_catalog_digest", "string", "期望的能力目录摘要（64 位小写十六进制）；手机端无目录摘要，恒不匹配",
                        "expected_server_path", "string", "期望的服务端绝对路径"),
                args -> {
                    Target t;
                    long since;
                    int oc, cc;
                    // State is copied in one locked block so that the open flag, timestamp and
                    // counters all describe the same moment.
                    synchronized (LOCK) {
                        t = current;
                        since = openedAtMillis;
                        oc = openCount;
                        cc = closeCount;
                    }
                    JSONObject out = new JSONObject();
                    out.put("open", t != null);
                    // The identity keys appear only when a target is open; a closed session
                    // returns open:false without them.
                    if (t != null) {
                        out.put("path", t.path);
                        out.put("sha256", t.sha256);
                        out.put("format", t.format);
                        out.put("kind", t.kind);
                        out.put("architecture", t.architecture == null ? JSONObject.NULL : t.architecture);
                    }
                    // These two flags gate which format-bound capabilities report available; with
                    // no target both are false.
                    boolean elf = t != null && "elf".equals(t.format);
                    boolean pe = t != null && "pe".equals(t.format);
                    JSONArray caps = new JSONArray();
                    // The reason and code shared with inspect_binary_layout; both are null for an
                    // ELF target.
                    String gate = elf ? null : (t == null ? "未打开目标" : "当前目标不是 ELF");
                    String gcode = elf ? null : "unsupported-format";
                    caps.put(capability("inspect_binary_layout", elf, gate, gcode, false,
                            new JSONArray().put("仅 ELF；PE/Mach-O 请用 inspect_pe_resources 或外部工具。")));
                    caps.put(capability("inspect_pe_resources", pe,
                            pe ? null : (t == null ? "未打开目标" : "当前目标不是 PE"),
                            pe ? null : "unsupported-format", false,
                            new JSONArray().put("仅 PE32/PE32+。")));
                    // The EVM and recorded-crash tools take their own path and ignore the session,
                    // so both are always listed as available.
                    caps.put(capability("inspect_evm_interface", true, null, "available", false,
                            new JSONArray()
                                    .put("目标无关：只读调用方显式指定的本地字节码载体（raw/hex）。")
                                    .put("实参类型与状态可变性需 EVMole 级推断，手机端不做，字段为 null。")));
                    caps.put(capability("inspect_recorded_crash", true, null, "available", false,
                            new JSONArray()
                                    .put("仅 Linux ELF64 x86_64 小端 core；不需活跃目标。")
                                    .put("手机端无 GDB/pwndbg，include_debugger_context 仅接受 false。")));
                    caps.put(capability("inspect_address_context", elf,
                            elf ? null : (t == null ? "未打开目标" : "地址上下文在手机端仅支持 ELF"),
                            elf ? null : "unsupported-format", false,
                            new JSONArray().put("注释/书签需外部分析 provider，手机端恒为空。")));
                    // Navigation is gated only on having an open target, whatever its format.
                    caps.put(capability("get_navigation_context", t != null,
                            t != null ? null : "未打开目标", t != null ? null : "no-open-target", false,
                            new JSONArray().put("address 取镜像入口点；procedure 取最近符号，非 provider 反汇编结果。")));
                    // close_binary is the only entry with may_write_filesystem true, since it can
                    // write a snapshot.
                    caps.put(capability("close_binary", t != null,
                            t != null ? null : "未打开目标", t != null ? null : "no-open-target", true,
                            new JSONArray()));
                    out.put("capabilities", caps);
                    out.put("analysis_provider_binding", JSONObject.NULL);
                    // The list holds a single candidate, and that candidate reuses the same caps
                    // array object.
                    JSONArray cands = new JSONArray();
                    cands.put(new JSONObject()
                            .put("provider", new JSONObject()
                                    .put("id", "builtin-static")
                                    .put("name", "Wuyou Static Analyzer")
                                    .put("version", "1"))
                            .put("availability", new JSONObject()
                                    .put("available", t != null)
                                    .put("reason", t != null ? JSONObject.NULL : "未打开目标"))
                            .put("target_support", new JSONObject()
                                    .put("supported", t != null)
                                    .put("formats", new JSONArray()
                                            .put("elf").put("pe").put("mach-o").put("dos-mz").put("dos-com").put("zip")))
                            .put("selected", t != null)
                            .put("capabilities", caps));
                    out.put("analysis_provider_candidates", cands);
                    out.put("analysis_run", JSONObject.NULL);
                    out.put("analysis_activity", new JSONObject()
                            .put("status", "not_observed")
                            .put("providers", new JSONArray()));
                    out.put("provider_operation_health", JSONObject.NULL);
                    // opened_at is null when no target is open, even though openedAtMillis keeps
                    // its last value; both counts are cumulative.
                    out.put("session", new JSONObject()
                            .put("opened_at", t == null ? JSONObject.NULL : since)
                            .put("open_count", oc)
                            .put("close_count", cc));
                    // The package version and server path are evaluated on every call, and each
                    // falls back to "" on failure.
                    JSONObject ident = new JSONObject()
                            .put("package_version", packageVersion())
                            .put("catalog_digest", JSONObject.NULL)
                            .put("server_path", serverPath());
                    // A *_matches key is added only when the matching expected_* argument is
                    // present and non-null. The comparison is exact string equality, so an empty
                    // packageVersion never matches a non-empty expectation.
                    if (args.has("expected_package_version") && !args.isNull("expected_package_version")) {
                        String exp = args.getString("expected_package_version");
                        ident.put("expected_package_version", exp);
                        ident.put("package_version_matches", exp.equals(packageVersion()));
                    }
                    if (args.has("expected_catalog_digest") && !args.isNull("expected_catalog_digest")) {
                        ident.put("expected_catalog_digest", args.getString("expected_catalog_digest"));
                        // 手机端无目录摘要,无法匹配任何期望值
                        ident.put("catalog_digest_matches", false);
                    }
                    if (args.has("expected_server_path") && !args.isNull("expected_server_path")) {
                        String exp = args.getString("expected_server_path");
                        ident.put("expected_server_path", exp);
                        ident.put("server_path_matches", exp.equals(serverPath()));
                    }
                    out.put("server_identity", ident);
                    out.put("evidence", evidence("SessionTools.status",
                            "会话状态来自内存中的单例目标，未额外探测文件系统"));
                    return out.toString();
                }));
    }

    // ---------------- get_navigation_context ----------------
    private static void navigationContext(McpServer server) {
        server.register(tool("get_navigation_context",
                "返回当前会话的导航上下文 {document, address, procedure}，字段对齐 REA get_navigation_context。" +
                        "手机端无外部分析 provider，address 取镜像入口点（无法确定时为 null），procedure 取覆盖入口的最近符号名（无符号时为 null）。参数：document（可选，默认当前目标路径）。",
                schema("document", "string", "文档标识，默认当前打开目标的路径"),
                args -> {
                    // Throws NoBinaryOpenError when no session exists.
                    Target t = requireOpen();
                    String doc = t.path;
                    // The document argument only replaces the echoed value and is not checked
                    // against the open target, unlike in inspect_address_context.
                    if (args.has("document") && !args.isNull("document")) {
                        String given = args.getString("document").trim();
                        if (!given.isEmpty()) doc = given;
                    }
                    JSONObject out = new JSONObject();
                    out.put("document", doc);
                    String proc = null;
                    // Only ELF targets get entry > 0, so every other format, and an ELF with
                    // e_entry 0, reports a null address.
                    if (t.entry > 0) {
                        out.put("address", hexStr(t.entry));
                        if ("elf".equals(t.format)) {
                            // The procedure is resolved through addressContext at the entry point.
                            // Any failure there is swallowed, leaving procedure null while the
                            // address is still reported.
                            try {
                                JSONObject ctx = addressContext(t, t.entry);
                                JSONObject p = ctx.optJSONObject("procedure");
                                JSONObject pv = p == null ? null : p.optJSONObject("value");
                                JSONObject pr = pv == null ? null : pv.optJSONObject("procedure");
                                if (pr != null) {
                                    // optString with a null default yields null when the name key
                                    // is missing.
                                    proc = pr.optString("name", null);
                                }
                            } catch (Exception ignore) {}
                        }
                    } else {
                        out.put("address", JSONObject.NULL);
                    }
                    out.put("procedure", proc == null ? JSONObject.NULL : proc);
                    out.put("evidence", evidence("SessionTools.navigation",
                            "address 为 ELF e_entry；procedure 为最近符号，非 provider 反汇编定位"));
                    return out.toString();
                }));
    }

    // ---------------- inspect_address_context ----------------
    private static void addressContextTool(McpServer server) {
        server.register(tool("inspect_address_context",
                "在一个明确的地址上检查可复现上下文：{address, document, name, procedure, comment, inline_comment, bookmarks}，" +
                        "每项为 {state:\"available\", value} 或 {state:\"unavailable\", reason, remediation}，字段对齐 REA。" +
                        "另附 location（所在节/段）作为手机端静态推断补充。手机端无分析 provider：name/procedure 由 ELF 符号表静态推断，" +
                        "comment/inline_comment 恒为 unavailable，bookmarks 恒为空数组。参数：address（必填，十六进制字符串），document（可选）。",
                schema("!address", "string", "目标地址，如 \"0x4011a0\"（按十六进制解析）",
                        "document", "string", "文档标识，默认当前打开目标的路径"),
                args -> {
                    Target t = requireOpen();
                    // The address is parsed first, so an invalid address throws before any file
                    // parsing.
                    long addr = parseAddress(args.getString("address"));
                    // The context is built before the document check, so a mismatched document
                    // still fails, but only after the file has been parsed.
                    JSONObject ctx = addressContext(t, addr);
                    if (args.has("document") && !args.isNull("document")) {
                        String given = args.getString("document").trim();
                        // The comparison is against the stored absolute path string, so a relative
                        // or differently spelled path to the same file is rejected.
                        if (!given.isEmpty() && !given.equals(t.path)) {
                            throw new Exception("document 与当前打开目标不一致: " + given
                                    + "（当前 " + t.path + "），请先 open_binary");
                        }
                    }
                    JSONObject out = new JSONObject();
                    out.put("context", ctx);
                    out.put("evidence", evidence("ElfLayout.symbolTable",
                            "地址归属由节表+符号表静态推断，未执行目标、未打开反汇编器"));
                    return out.toString();
                }));
    }

    // ---------------- inspect_binary_layout ----------------

    private static void binaryLayoutTool(McpServer server) {
        server.register(tool("inspect_binary_layout",
                "静态解析当前打开的 ELF 目标（ELF32/ELF64，大小端）的文件头、节表、段表与 .symtab/.dynsym 符号表，不执行目标、不打开反汇编器。" +
                        "返回 {ok:true, value:{class, data, type, machine, entry, sections, segments, symbols, symbol_count, symbol_offset, symbols_truncated}}：" +
                        "数值为 \"0x…\" 十六进制串，segments[].type 为原始 p_type，symbols[].value_meaning 区分 linked-virtual-address / absolute-value / " +
                        "section-relative-offset / undefined / common-alignment / tls-offset。符号按先 .symtab 后 .dynsym 连续编号（不含各表 0 号空符号）。" +
                        "任一表越界或畸形即整体失败，不返回部分结果。需先 open_binary。" +
                        "参数：max_symbols（可选，默认 20000，范围 0..100000），symbol_offset（可选，默认 0）。",
                schema("max_symbols", "integer", "最多列出的符号数，默认 20000，范围 0..100000",
                        "symbol_offset", "integer", "首个列出的符号序号（跨 .symtab、.dynsym 连续编号），默认 0"),
                args -> {
                    Target t = requireOpen();
                    if (!"elf".equals(t.format)) {
                        throw new Exception("inspect_binary_layout 仅支持 ELF 目标（当前 format="
                                + t.format + "）。PE 请改用 inspect_pe_resources。");
                    }
                    // An explicit null counts as absent and gives the default 20000; getInt throws
                    // on a non-numeric value.
                    int maxSymbols = (args.has("max_symbols") && !args.isNull("max_symbols"))
                            ? args.getInt("max_symbols") : 20000;
                    if (maxSymbols < 0 || maxSymbols > 100000) {
                        throw new Exception("max_symbols 必须在 0..100000 之间: " + maxSymbols);
                    }
                    int offset = (args.has("symbol_offset") && !args.isNull("symbol_offset"))
                            ? args.getInt("symbol_offset") : 0;
                    // Only a lower bound is checked here; an offset past the end is left to
                    // ElfLayout.inspect.
                    if (offset < 0) {
                        throw new Exception("symbol_offset 必须 ≥ 0: " + offset);
                    }
                    // The path stored at open is parsed as the file is now; sha256 is not
                    // recomputed here.
                    JSONObject report = ElfLayout.inspect(new File(t.path), maxSymbols, offset);
                    JSONObject out = new JSONObject();
                    out.put("inspect_binary_layout", new JSONObject().put("ok", true).put("value", report));
                    out.put("evidence", evidence("ElfLayout.inspect",
                            "只读解析 ELF 头、节表、段表与符号表，未执行目标、未打开反汇编器"));
                    return out.toString();
                }));
    }

    // ---------------- inspect_pe_resources ----------------

    private static void peResourcesTool(McpServer server) {
        server.register(tool("inspect_pe_resources",
                "解析一个显式指定的 PE32/PE32+ 镜像的完整有界 type/name/language 资源树，不执行目标、不打开反汇编器。" +
                        "返回 {ok:true, value:{artifact, format, machine, directory, directories, resources, icon_groups, coverage, limitations}}，" +
                        "字段与 REA inspect_pe_resources 一致：数字 ID 与原始 UTF-16 名称、目录/数据项的文件位置、payload 的 RVA/文件范围与完整 SHA-256、" +
                        "以及 RT_GROUP_ICON 的静态图标资源候选。畸形资源、歧义 RVA 映射、非同一的重叠范围与预算耗尽可能一律整体失败，不返回部分结果。" +
                        "参数：path（必填，绝对路径），max_file_bytes（可选，默认 64 MiB），max_entries（可选，默认 4096）。",
                schema("!path", "string", "PE 镜像的绝对路径",
                        "max_file_bytes", "integer", "最大稳定读取字节数，默认 67108864（64 MiB），范围 64..536870912",
                        "max_entries", "integer", "资源目录条目预算，默认 4096，范围 1..65536，超出即整体失败"),
                args -> {
                    // This tool never reads the session. The path must start with "/", so relative
                    // paths are rejected before the file is touched.
                    String path = args.getString("path");
                    if (!path.startsWith("/")) {
                        throw new Exception("path 必须是绝对路径: " + path);
                    }
                    // The default is 64L << 20 = 67108864; the upper bound comes from
                    // PeResources.MAX_FILE_BYTES_LIMIT.
                    long maxFile = (args.has("max_file_bytes") && !args.isNull("max_file_bytes"))
                            ? args.getLong("max_file_bytes") : (64L << 20);
                    if (maxFile < 64 || maxFile > PeResources.MAX_FILE_BYTES_LIMIT) {
                        throw new Exception("max_file_bytes 必须在 64..536870912 之间: " + maxFile);
                    }
                    int maxEntries = (args.has("max_entries") && !args.isNull("max_entries"))
                            ? args.getInt("max_entries") : 4096;
                    // The bounds are inclusive: 1 and 65536 pass, while 0 and 65537 throw.
                    if (maxEntries < 1 || maxEntries > 65536) {
                        throw new Exception("max_entries 必须在 1..65536 之间: " + maxEntries);
                    }
                    File f = new File(path);
                    if (!f.exists()) {
                        throw new Exception("文件不存在: " + path);
                    }
                    if (!f.isFile()) {
                        throw new Exception("不是普通文件: " + path);
                    }
                    // The absolute form of the path is passed alongside the File.
                    JSONObject report = PeResources.inspect(f, f.getAbsolutePath(), maxFile, maxEntries);
                    JSONObject out = new JSONObject();
                    out.put("inspect_pe_resources", new JSONObject().put("ok", true).put("value", report));
                    out.put("evidence", evidence("PeResources.parse",
                            "只读遍历 PE 资源表并计算 payload SHA-256，未执行目标、未解码图像"));
                    return out.toString();
                }));
    }

    // ---------------- 通用:包版本 / 服务端路径(server_identity 用) ----------------

    static String packageVersion() {
        try {
            // BuildConfig is looked up by reflection. A missing class or field, or any other
            // Throwable, gives "", and so does a null field value.
            Class<?> bc = Class.forName("com.torrivo.agent.BuildConfig");
            Object v = bc.getField("VERSION_NAME").get(null);
            return v != null ? String.valueOf(v) : "";
        } catch (Throwable e) {
            return "";
        }
    }

    static String serverPath() {
        try {
            // Resolves the location of the code source that holds this class. Any failure,
            // including a null code source, is caught and gives "".
            return new File(SessionTools.class.getProtectionDomain()
                    .getCodeSource().getLocation().toURI()).getAbsolutePath();
        } catch (Throwable e) {
            return "";
        }
    }

    // ---------------- inspect_evm_interface ----------------

    private static void evmInterfaceTool(McpServer server) {
        server.register(tool("inspect_evm_interface",
                "静态检查一份调用方显式指定的本地扁平 EVM 字节码载体，推断分派选择器与分派种类，不执行目标、不访问链或 RPC 端点。" +
                        "载体编码必须显式选择 raw 或 hex；hex 载体按严格 UTF-8、可选 0x 前缀与外围 ASCII 空白解码，内部分隔符与半字节一律拒绝。" +
                        "返回 {value:{artifact, bytecode, evidence_kind:\"inferred\", functions, discovery_completeness, runtime_execution, diagnostics, limitations}}，" +
                        "字段与 REA inspect_evm_interface 一致：artifact 为原始载体（path/sha256/bytes/encoding），bytecode 为解码后字节（sha256/bytes/完整 hex），" +
                        "functions 按静态结构给出selector（0x+8 位十六进制）、bytecode_offset、dispatch、inferred_arguments、inferred_state_mutability。" +
                        "字节码种类、硬分叉与部署真实性保持 unknown。实参类型与状态可变性需 EVMole 级推断，手机端不做推导，字段为 null 而非猜测；" +
                        "EOF 容器（EF00）不支持，载体超 4 MiB 整体失败。参数：path（必填，绝对路径），encoding（必填，raw 或 hex）。",
                schema("!path", "string", "调用方选定的本地字节码载体绝对路径",
                        "!encoding", "string", "载体编码，只能是 \"raw\"（原始字节）或 \"hex\"（可选 0x 前缀的十六进制文本）"),
                args -> {
                    // The path must start with "/", but existence is not checked here. The
                    // encoding string is passed through unchecked, along with the original path
                    // string.
                    String path = args.getString("path");
                    if (!path.startsWith("/")) {
                        throw new Exception("path 必须是绝对路径: " + path);
                    }
                    String encoding = args.getString("encoding");
                    File f = new File(path);
                    JSONObject value = EvmInterface.inspect(f, path, encoding);
                    JSONObject out = new JSONObject();
                    out.put("value", value);
                    out.put("evidence", evidence("EvmInterface.inspect",
                            "artifact.sha256 取自原始载体字节，bytecode.sha256 取自解码后字节；分派条目来自 PUSH4+EQ+PUSHn+JUMPI 静态结构，未执行字节码、未访问链或 RPC"));
                    return out.toString();
                }));
    }

    // ---------------- inspect_recorded_crash ----------------

    private static void recordedCrashTool(McpServer server) {
        server.register(tool("inspect_recorded_crash",
                "静态解析一份录制的 Linux ELF64 amd64 小端 core，不启动目标、不附加任何活动 PID。" +
                        "返回全部段（含 p_flags/p_filesz/p_memsz 与程序头文件范围）、PT_NOTE 内原始 note（owner 与描述符的原始字节 + base64 + 文件范围、段尾零填充）、" +
                        "每个 Linux CORE PRSTATUS线程/27 个寄存器（值 + 精确来源范围）与 SIGINFO 字段（number/code/errno/fault_address），并附 artifact SHA-256。" +
                        "字段与 REA inspect_recorded_crash 一致。历史 PID 只是录制元数据；当前进程/文件身份、note 覆盖完整性与信号-线程关联保持 unknown。" +
                        "note 布局、PT_NOTE 段覆盖或 PRSTATUS/SIGINFO 长度任一处无法精确对齐时整体失败，不返回部分清单。" +
                        "手机端无 GDB/pwndbg，include_debugger_context=true 会明确报错而不伪造映射候选。参数：path（必填，绝对路径），" +
                        "include_debugger_context（可选，默认 false，手机端仅支持 false）。",
                schema("!path", "string", "supplied Linux ELF64 x86_64 core 的绝对路径",
                        "include_debugger_context", "boolean", "是否追加 GDB/pwndbg 派生映射候选；手机端无调试器，仅接受 false"),
                args -> {
                    String path = args.getString("path");
                    // Only an explicit true enables the debugger context; a missing or null value
                    // means false.
                    boolean withDebugger = args.has("include_debugger_context")
                            && !args.isNull("include_debugger_context")
                            && args.getBoolean("include_debugger_context");
                    // The flag is rejected before any file check, so a true value fails even when
                    // the path does not exist.
                    if (withDebugger) {
                        throw new Exception("手机端不支持 GDB/pwndbg 调试器映射候选（include_debugger_context 需外部 pwndbg）。"
                                + "请置为 false；本工具不会伪造 debugger.status=available 的映射数据。");
                    }
                    // Only existence is checked here; unlike inspect_pe_resources there is no
                    // leading-slash or regular-file check.
                    File f = new File(path);
                    if (!f.exists()) {
                        throw new Exception("文件不存在: " + path);
                    }
                    // Passes the raw path string and 16L << 20 (16777216) as the third argument.
                    JSONObject value = CoreDump.inspect(f, path, 16L << 20);
                    JSONObject out = new JSONObject();
                    out.put("value", value);
                    out.put("evidence", evidence("CoreDump.inspect",
                            "段表/note 描述符/寄存器与 SIGINFO 全部取自 core 自身字节，artifact.sha256 由整文件流式计算；未启动目标、未附加活动进程"));
                    return out.toString();
                }));
    }
}
