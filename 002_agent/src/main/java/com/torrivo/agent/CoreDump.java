package com.torrivo.agent;

import android.util.Base64;

import java.io.File;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 静态解析录制的 Linux ELF64 x86_64 小端 core：程序头、PT_NOTE 内原始 note、
 * CORE PRSTATUS 线程寄存器与 SIGINFO。note 无法精确铺满其段时整体失败。
 */
public final class CoreDump {
    private static final long NT_PRSTATUS = 1L;
    private static final long NT_SIGINFO = 0x53494749L;
    private static final int PRSTATUS_BYTES = 336;
    private static final int SIGINFO_BYTES = 128;
    private static final byte[] CORE = {'C', 'O', 'R', 'E', 0};
    /** user_regs_struct 顺序，位于 elf_prstatus.pr_reg（描述符偏移 112）。 */
    private static final String[] REGS = {
        "r15", "r14", "r13", "r12", "rbp", "rbx", "r11", "r10", "r9", "r8",
        "rax", "rcx", "rdx", "rsi", "rdi", "orig_rax", "rip", "cs", "eflags",
        "rsp", "ss", "fs_base", "gs_base", "ds", "es", "fs", "gs"
    };

    private final byte[] bytes;
    private final JSONArray notes = new JSONArray();
    private final JSONArray threads = new JSONArray();
    private final JSONArray signals = new JSONArray();

    private CoreDump(byte[] bytes) {
        this.bytes = bytes;
    }

    public static JSONObject inspect(File file, String display, long maxBytes) throws Exception {
        if (!file.isFile()) throw new Exception("文件不存在或不是普通文件: " + display);
        long size = file.length();
        if (size > maxBytes) throw new Exception(
            "文件大小 " + size + " 字节超过上限 " + maxBytes + " 字节，拒绝读取。"
        );
        byte[] data = new byte[(int) size];
        try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
            input.readFully(data);
        }
        // 哈希取自被解析的同一份字节。
        String sha256 = SessionTools.hex(MessageDigest.getInstance("SHA-256").digest(data));
        return new CoreDump(data).parse(display, sha256);
    }

    private static void fail(String reason) throws Exception {
        throw new Exception("core 解析失败：" + reason);
    }

    private void range(long offset, long length) throws Exception {
        if (offset < 0 || length < 0 || offset > bytes.length - length) {
            fail("范围 " + Long.toUnsignedString(offset) + " + " + Long.toUnsignedString(length)
                + " 越出文件（文件 " + bytes.length + " 字节）。");
        }
    }

    /** 小端无符号读取；8 字节值按位保留在 long 中。 */
    private long le(long offset, int width) throws Exception {
        range(offset, width);
        long value = 0;
        for (int index = width - 1; index >= 0; index--) {
            value = (value << 8) | (bytes[(int) offset + index] & 0xffL);
        }
        return value;
    }

    private byte[] slice(long offset, long length) {
        return Arrays.copyOfRange(bytes, (int) offset, (int) (offset + length));
    }

    private static JSONObject field(Object value, long offset, long length) throws Exception {
        return new JSONObject().put("value", value).put("location", PeResources.rangeObject(offset, length));
    }

    private JSONObject parse(String display, String sha256) throws Exception {
        range(0, 64);
        if (le(0, 4) != 0x464c457fL) fail("缺少 ELF 魔数。");
        if (bytes[4] != 2 || bytes[5] != 1) fail("仅支持 ELF64 小端 core。");
        if (le(16, 2) != 4) fail("e_type 不是 ET_CORE。");
        if (le(18, 2) != 0x3e) fail("e_machine 不是 x86_64。");
        long phoff = le(32, 8);
        long entrySize = le(54, 2);
        int count = (int) le(56, 2);
        if (count == 0xffff) fail("不支持 PN_XNUM 扩展程序头计数。");
        if (count > 0 && entrySize != 56) fail("e_phentsize 不是 56。");
        range(phoff, count * 56L);

        JSONArray segments = new JSONArray();
        for (int index = 0; index < count; index++) {
            long header = phoff + index * 56L;
            long type = le(header, 4);
            long offset = le(header + 8, 8);
            long fileSize = le(header + 32, 8);
            if (offset < 0 || fileSize < 0 || offset > bytes.length - fileSize) {
                fail("段 " + index + " 的文件范围越出文件（文件 " + bytes.length + " 字节）。");
            }
            JSONObject segment = new JSONObject()
                .put("index", index)
                .put("type", SessionTools.segTypeName(SessionTools.hexStr(type)))
                .put("flags", SessionTools.hexStr(le(header + 4, 4)))
                .put("offset", SessionTools.hexStr(offset))
                .put("virtual_address", SessionTools.hexStr(le(header + 16, 8)))
                .put("file_size", SessionTools.hexStr(fileSize))
                .put("memory_size", SessionTools.hexStr(le(header + 40, 8)))
                .put("header_location", PeResources.rangeObject(header, 56));
            if (type == 4) segment.put("tail_padding", readNotes(index, offset, fileSize));
            segments.put(segment);
        }

        return new JSONObject()
            .put("artifact", new JSONObject().put("path", display)
                .put("sha256", sha256).put("bytes", bytes.length))
            .put("format", "elf64-core")
            .put("architecture", "x86_64")
            .put("segments", segments)
            .put("notes", notes)
            .put("threads", threads)
            .put("siginfo", signals)
            .put("current_process_identity", "unknown")
            .put("current_file_identity", "unknown")
            .put("note_coverage", "unknown")
            .put("signal_thread_association", "unknown");
    }

    /** 逐个读取 note，直到段内只剩零字节；返回段尾零填充的范围。 */
    private JSONObject readNotes(int segment, long start, long size) throws Exception {
        if (start % 4 != 0) fail("PT_NOTE 段 " + segment + " 的文件偏移未按 4 字节对齐。");
        long end = start + size;
        long last = end;
        while (last > start && bytes[(int) last - 1] == 0) last--;
        long at = start;
        while (at < last) {
            if (end - at < 12) {
                fail("PT_NOTE 段 " + segment + " 的段尾 " + (end - at) + " 字节不是零填充。");
            }
            long nameSize = le(at, 4);
            long descSize = le(at + 4, 4);
            long type = le(at + 8, 4);
            long name = at + 12;
            long desc = name + ((nameSize + 3) & ~3L);
            long next = desc + ((descSize + 3) & ~3L);
            if (next > end) {
                fail("PT_NOTE 段 " + segment + " 中偏移 " + at + " 的 note 长度越出段尾。");
            }
            byte[] owner = slice(name, nameSize);
            int index = notes.length();
            notes.put(new JSONObject()
                .put("index", index)
                .put("segment_index", segment)
                .put("location", PeResources.rangeObject(at, next - at))
                .put("owner", new JSONObject()
                    .put("hex", SessionTools.hex(owner))
                    .put("base64", Base64.encodeToString(owner, Base64.NO_WRAP))
                    .put("location", PeResources.rangeObject(name, nameSize)))
                .put("type", type)
                .put("descriptor", new JSONObject()
                    .put("base64", Base64.encodeToString(slice(desc, descSize), Base64.NO_WRAP))
                    .put("location", PeResources.rangeObject(desc, descSize))));
            if (Arrays.equals(owner, CORE)) {
                if (type == NT_PRSTATUS) threads.put(thread(index, desc, descSize));
                if (type == NT_SIGINFO) signals.put(siginfo(index, desc, descSize));
            }
            at = next;
        }
        return PeResources.rangeObject(at, end - at);
    }

    private JSONObject thread(int note, long desc, long size) throws Exception {
        if (size != PRSTATUS_BYTES) {
            fail("NT_PRSTATUS 描述符为 " + size + " 字节，不是 " + PRSTATUS_BYTES + " 字节。");
        }
        JSONArray registers = new JSONArray();
        for (int index = 0; index < REGS.length; index++) {
            long at = desc + 112 + index * 8L;
            registers.put(field(SessionTools.hexStr(le(at, 8)), at, 8).put("name", REGS[index]));
        }
        return new JSONObject()
            .put("note_index", note)
            .put("recorded_pid", field((int) le(desc + 32, 4), desc + 32, 4))
            .put("current_signal", field((short) le(desc + 12, 2), desc + 12, 2))
            .put("registers", registers);
    }

    private JSONObject siginfo(int note, long desc, long size) throws Exception {
        if (size != SIGINFO_BYTES) {
            fail("NT_SIGINFO 描述符为 " + size + " 字节，不是 " + SIGINFO_BYTES + " 字节。");
        }
        int number = (int) le(desc, 4);
        // 仅 SIGILL/SIGTRAP/SIGBUS/SIGFPE/SIGSEGV 在偏移 16 处携带 si_addr。
        boolean fault = number == 4 || number == 5 || number == 7 || number == 8 || number == 11;
        return new JSONObject()
            .put("note_index", note)
            .put("location", PeResources.rangeObject(desc, size))
            .put("number", field(number, desc, 4))
            .put("errno", field((int) le(desc + 4, 4), desc + 4, 4))
            .put("code", field((int) le(desc + 8, 4), desc + 8, 4))
            .put("fault_address", fault
                ? field(SessionTools.hexStr(le(desc + 16, 8)), desc + 16, 8) : JSONObject.NULL);
    }
}
