package com.torrivo.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoreDumpTest {
    /** PT_NOTE 段的文件偏移：ELF 头 64 + 两个程序头 112。 */
    private static final int NOTES = 176;

    @Before
    public void setUp() throws Exception {
        Agent.start();
    }

    private static long reg(int thread, int index) {
        return 0x7f0000000000L + thread * 0x1000L + index;
    }

    /** CORE PRSTATUS ×2（中间夹一个 LINUX 所有者、type 1 的 note）、SIGSEGV SIGINFO、4 字节零尾；另有 16 字节 PT_LOAD。 */
    private static ByteBuffer core(int prBytes, int siBytes) {
        int notes = 2 * (20 + prBytes) + 24 + 20 + siBytes + 4;
        ByteBuffer b = ByteBuffer.allocate(NOTES + notes + 16).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(0x464c457f).put((byte) 2).put((byte) 1).put((byte) 1);
        b.putShort(16, (short) 4).putShort(18, (short) 0x3e).putInt(20, 1).putLong(32, 64)
            .putShort(52, (short) 64).putShort(54, (short) 56).putShort(56, (short) 2);
        b.putInt(64, 4).putInt(68, 4).putLong(72, NOTES).putLong(96, notes);
        b.putInt(120, 1).putInt(124, 5).putLong(128, NOTES + notes).putLong(136, 0x400000L)
            .putLong(152, 16).putLong(160, 0x1000);
        b.position(NOTES);
        for (int t = 0; t < 2; t++) {
            int d = note(b, "CORE", 1, prBytes);
            b.putShort(d + 12, (short) 11).putInt(d + 32, 4242 + t);
            for (int i = 0; i < 27; i++) b.putLong(d + 112 + 8 * i, reg(t, i));
            if (t == 0) note(b, "LINUX", 1, 4);
        }
        int d = note(b, "CORE", 0x53494749, siBytes);
        b.putInt(d, 11).putInt(d + 8, 1).putLong(d + 16, 0xdeadbeef000L);
        return b;
    }

    private static int note(ByteBuffer b, String owner, int type, int size) {
        byte[] name = (owner + "\0").getBytes(StandardCharsets.US_ASCII);
        b.putInt(name.length).putInt(size).putInt(type).put(name);
        int d = (b.position() + 3) & ~3;
        b.position(d + size);
        return d;
    }

    private static void at(JSONObject field, Object value, long offset, long bytes) throws Exception {
        assertEquals(String.valueOf(value), String.valueOf(field.get("value")));
        assertEquals(offset, field.getJSONObject("location").getLong("offset"));
        assertEquals(bytes, field.getJSONObject("location").getLong("bytes"));
    }

    private static String inspectFails(ByteBuffer b) throws Exception {
        File f = Agent.write(Agent.tempDir(), "core", b.array());
        return Agent.fail("inspect_recorded_crash", "path", f.getPath());
    }

    @Test
    public void readsThreadsRegistersAndSiginfoAtTheirRanges() throws Exception {
        byte[] bytes = core(336, 128).array();
        File f = Agent.write(Agent.tempDir(), "core", bytes);
        JSONObject v = Agent.ok("inspect_recorded_crash", "path", f.getPath()).getJSONObject("value");

        JSONObject artifact = v.getJSONObject("artifact");
        assertEquals(SessionTools.hex(MessageDigest.getInstance("SHA-256").digest(bytes)),
                artifact.getString("sha256"));
        assertEquals(bytes.length, artifact.getLong("bytes"));
        JSONArray segments = v.getJSONArray("segments");
        assertEquals(2, segments.length());
        JSONObject noteSegment = segments.getJSONObject(0);
        assertEquals("PT_NOTE", noteSegment.getString("type"));
        assertEquals(64, noteSegment.getJSONObject("header_location").getLong("offset"));
        assertEquals(bytes.length - 16 - 4, noteSegment.getJSONObject("tail_padding").getLong("offset"));
        assertEquals(4, noteSegment.getJSONObject("tail_padding").getLong("bytes"));
        assertEquals("0x400000", segments.getJSONObject(1).getString("virtual_address"));

        JSONArray notes = v.getJSONArray("notes");
        assertEquals(4, notes.length());
        assertEquals("Q09SRQA=", notes.getJSONObject(0).getJSONObject("owner").getString("base64"));
        // LINUX 所有者的 type 1 只列原始字节，不当作线程。
        assertEquals("TElOVVgA", notes.getJSONObject(1).getJSONObject("owner").getString("base64"));
        assertEquals(4, notes.getJSONObject(1).getJSONObject("descriptor").getJSONObject("location").getLong("bytes"));

        JSONArray threads = v.getJSONArray("threads");
        assertEquals(2, threads.length());
        for (int t = 0; t < 2; t++) {
            JSONObject thread = threads.getJSONObject(t);
            int d = NOTES + 20 + t * (356 + 24);
            assertEquals(t == 0 ? 0 : 2, thread.getInt("note_index"));
            at(thread.getJSONObject("recorded_pid"), 4242 + t, d + 32, 4);
            at(thread.getJSONObject("current_signal"), 11, d + 12, 2);
            JSONArray regs = thread.getJSONArray("registers");
            assertEquals(27, regs.length());
            assertEquals("rip", regs.getJSONObject(16).getString("name"));
            assertEquals("gs", regs.getJSONObject(26).getString("name"));
            for (int i = 0; i < 27; i++) {
                at(regs.getJSONObject(i), "0x" + Long.toHexString(reg(t, i)), d + 112 + 8 * i, 8);
            }
        }
        JSONArray signals = v.getJSONArray("siginfo");
        assertEquals(1, signals.length());
        JSONObject si = signals.getJSONObject(0);
        int d = NOTES + 2 * 356 + 24 + 20;
        at(si.getJSONObject("number"), 11, d, 4);
        at(si.getJSONObject("errno"), 0, d + 4, 4);
        at(si.getJSONObject("code"), 1, d + 8, 4);
        at(si.getJSONObject("fault_address"), "0xdeadbeef000", d + 16, 8);
        assertEquals("unknown", v.getString("signal_thread_association"));
        assertEquals("unknown", v.getString("current_process_identity"));
        assertEquals("unknown", v.getString("note_coverage"));
    }

    @Test
    public void failsWholeOnBrokenLayoutAndRefusesDebugger() throws Exception {
        int tail = NOTES + 2 * 356 + 24 + 148;
        String[][] cases = {
            {inspectFails(core(336, 128).putShort(16, (short) 2)), "ET_CORE"},
            {inspectFails(core(336, 128).putShort(18, (short) 0xb7)), "x86_64"},
            {inspectFails(core(336, 128).putLong(72, NOTES + 2)), "4 字节对齐"},
            {inspectFails(core(336, 128).putInt(NOTES + 4, 4096)), "越出段尾"},
            {inspectFails(core(336, 128).put(tail + 1, (byte) 1)), "不是零填充"},
            {inspectFails(core(340, 128)), "不是 336 字节"},
            {inspectFails(core(336, 132)), "不是 128 字节"},
            {inspectFails(core(336, 128).putLong(152, 4096)), "段 1 的文件范围越出文件"},
        };
        for (String[] c : cases) assertTrue(c[1] + " <- " + c[0], c[0].contains(c[1]));

        File big = new File(Agent.tempDir(), "big.core");
        try (RandomAccessFile r = new RandomAccessFile(big, "rw")) {
            r.setLength((16L << 20) + 1);
        }
        assertTrue(Agent.fail("inspect_recorded_crash", "path", big.getPath()).contains("超过上限"));

        File ok = Agent.write(Agent.tempDir(), "core", core(336, 128).array());
        assertTrue(Agent.fail("inspect_recorded_crash", "path", ok.getPath(),
                "include_debugger_context", true).contains("include_debugger_context"));
    }
}
