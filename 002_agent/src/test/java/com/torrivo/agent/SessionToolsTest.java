package com.torrivo.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionToolsTest {

    @Before
    public void setUp() throws Exception {
        Agent.start();
        Agent.call("close_binary");
    }

    private static void word(ByteBuffer b, boolean wide, long v) {
        if (wide) b.putLong(v); else b.putInt((int) v);
    }

    private static void sym(ByteBuffer b, boolean wide, int name, long value, long size, int info, int shndx) {
        b.putInt(name);
        if (wide) b.put((byte) info).put((byte) 0).putShort((short) shndx);
        word(b, wide, value);
        word(b, wide, size);
        if (!wide) b.put((byte) info).put((byte) 0).putShort((short) shndx);
    }

    private static void shdr(ByteBuffer b, boolean wide, int name, int type, long flags, long addr,
                             long off, long size, int link, int info, long entsize) {
        b.putInt(name).putInt(type);
        word(b, wide, flags);
        word(b, wide, addr);
        word(b, wide, off);
        word(b, wide, size);
        b.putInt(link).putInt(info);
        word(b, wide, 1);
        word(b, wide, entsize);
    }

    /** ET_EXEC: PT_LOAD + .text at 0x401000 (0x20 bytes, file 0x100), .symtab {main FUNC 0x401000/0x20, ABSVAL SHN_ABS 0x1234, puts undefined}. */
    static byte[] elf(boolean wide, boolean le) {
        int eh = wide ? 64 : 52, ph = wide ? 56 : 32, se = wide ? 24 : 16, sh = wide ? 64 : 40;
        byte[] str = "\0main\0ABSVAL\0puts\0".getBytes(StandardCharsets.US_ASCII);
        byte[] shstr = "\0.text\0.symtab\0.strtab\0.shstrtab\0".getBytes(StandardCharsets.US_ASCII);
        int symtab = 0x120, strtab = symtab + 4 * se, shstrtab = strtab + str.length;
        int shoff = (shstrtab + shstr.length + 7) & ~7;
        ByteBuffer b = ByteBuffer.allocate(shoff + 5 * sh).order(le ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
        b.put(new byte[] {0x7f, 'E', 'L', 'F', (byte) (wide ? 2 : 1), (byte) (le ? 1 : 2), 1});
        b.position(16);
        b.putShort((short) 2).putShort((short) (wide ? 0x3e : 3)).putInt(1);
        word(b, wide, 0x401000);
        word(b, wide, eh);
        word(b, wide, shoff);
        b.putInt(0).putShort((short) eh).putShort((short) ph).putShort((short) 1)
                .putShort((short) sh).putShort((short) 5).putShort((short) 4);
        b.putInt(1);
        if (wide) b.putInt(5);
        for (long v : new long[] {0x100, 0x401000, 0x401000, 0x20, 0x20}) word(b, wide, v);
        if (!wide) b.putInt(5);
        word(b, wide, 0x10);
        b.position(symtab + se);
        sym(b, wide, 1, 0x401000, 0x20, 0x12, 1);
        sym(b, wide, 6, 0x1234, 0, 0x10, 0xfff1);
        sym(b, wide, 13, 0, 0, 0x12, 0);
        b.put(str).put(shstr);
        b.position(shoff + sh);
        shdr(b, wide, 1, 1, 6, 0x401000, 0x100, 0x20, 0, 0, 0);
        shdr(b, wide, 7, 2, 0, 0, symtab, 4 * se, 3, 1, se);
        shdr(b, wide, 15, 3, 0, 0, strtab, str.length, 0, 0, 0);
        shdr(b, wide, 23, 3, 0, 0, shstrtab, shstr.length, 0, 0, 0);
        return b.array();
    }

    private static JSONObject open(File f) throws Exception {
        return Agent.ok("open_binary", "path", f.getPath()).getJSONObject("open_binary").getJSONObject("value");
    }

    private static JSONObject layout(Object... kv) throws Exception {
        JSONObject r = Agent.ok("inspect_binary_layout", kv).getJSONObject("inspect_binary_layout");
        assertTrue(r.getBoolean("ok"));
        return r.getJSONObject("value");
    }

    private static String display(JSONObject o) throws Exception {
        return o.getJSONObject("name").getString("display");
    }

    @Test
    public void elfSessionNavigatesBySymbols() throws Exception {
        File f = Agent.write(Agent.tempDir(), "demo.elf", elf(true, true));
        JSONObject v = open(f);
        assertEquals("elf", v.getString("format"));
        assertEquals("x86_64", v.getString("architecture"));

        JSONObject s = Agent.ok("binary_session");
        assertTrue(s.getBoolean("open"));
        JSONArray caps = s.getJSONArray("capabilities");
        assertEquals("inspect_binary_layout", caps.getJSONObject(0).getString("operation"));
        assertTrue(caps.getJSONObject(0).getBoolean("available"));

        JSONObject nav = Agent.ok("get_navigation_context");
        assertEquals("0x401000", nav.getString("address"));
        assertEquals("main", nav.getString("procedure"));

        JSONObject ctx = Agent.ok("inspect_address_context", "address", "0x401010").getJSONObject("context");
        JSONObject name = ctx.getJSONObject("name").getJSONObject("value");
        assertEquals("main", name.getString("display"));
        assertEquals("0x10", name.getString("offset_from_symbol"));
        assertEquals(".text", ctx.getJSONObject("location").getJSONObject("section").getString("name"));
        assertEquals("PT_LOAD", ctx.getJSONObject("location").getJSONObject("segment").getString("type"));

        JSONObject l = layout();
        assertEquals("0x401000", l.getString("entry"));
        JSONArray secs = l.getJSONArray("sections");
        assertEquals(5, secs.length());
        assertEquals(".text", display(secs.getJSONObject(1)));
        assertEquals("0x20", secs.getJSONObject(1).getString("size"));
        JSONObject seg = l.getJSONArray("segments").getJSONObject(0);
        assertEquals("0x1", seg.getString("type"));
        assertEquals("0x401000", seg.getString("virtual_address"));
        JSONArray syms = l.getJSONArray("symbols");
        assertEquals(3, syms.length());
        String[][] want = {{"main", "0x401000", "STB_GLOBAL", "STT_FUNC", "linked-virtual-address"},
                {"ABSVAL", "0x1234", "STB_GLOBAL", "STT_NOTYPE", "absolute-value"},
                {"puts", "0x0", "STB_GLOBAL", "STT_FUNC", "undefined"}};
        for (int i = 0; i < 3; i++) {
            JSONObject y = syms.getJSONObject(i);
            assertEquals(Arrays.asList(want[i]), Arrays.asList(display(y), y.getString("value"),
                    y.getString("binding"), y.getString("type"), y.getString("value_meaning")));
        }
        assertFalse(l.getBoolean("symbols_truncated"));
    }

    /** ELF32 big-endian reads as its ELF64 twin; budget/offset pick symbols; bad targets fail whole. */
    @Test
    public void layoutClassesBudgetAndFailures() throws Exception {
        assertTrue(Agent.fail("inspect_binary_layout").contains("NoBinaryOpenError"));
        File dir = Agent.tempDir();
        open(Agent.write(dir, "be32.elf", elf(false, false)));
        JSONObject l = layout("max_symbols", 1, "symbol_offset", 1);
        assertEquals("elf32", l.getString("class"));
        assertEquals("big-endian", l.getString("data"));
        assertEquals("0x401000", l.getString("entry"));
        assertEquals("0x401000", l.getJSONArray("sections").getJSONObject(1).getString("address"));
        assertEquals("0x20", l.getJSONArray("segments").getJSONObject(0).getString("memory_size"));
        JSONArray syms = l.getJSONArray("symbols");
        assertEquals(1, syms.length());
        assertEquals("ABSVAL", display(syms.getJSONObject(0)));
        assertEquals(1, syms.getJSONObject(0).getInt("index"));
        assertEquals(3, l.getInt("symbol_count"));
        assertTrue(l.getBoolean("symbols_truncated"));
        assertTrue(Agent.fail("inspect_binary_layout", "max_symbols", -1).contains("max_symbols"));

        // The header is intact, so the target opens, but the section table lies past the end.
        byte[] whole = elf(true, true);
        open(Agent.write(dir, "cut.elf", Arrays.copyOf(whole, whole.length - 8)));
        assertTrue(Agent.fail("inspect_binary_layout").contains("越出文件"));
        // A symbol name offset past .strtab fails the whole report, not just that symbol.
        byte[] badName = elf(true, true);
        badName[0x120 + 24 * 3] = 0x7f;
        open(Agent.write(dir, "name.elf", badName));
        assertTrue(Agent.fail("inspect_binary_layout").contains("越出字符串表"));

        open(Agent.write(dir, "a.zip", new byte[] {'P', 'K', 3, 4}));
        assertTrue(Agent.fail("inspect_binary_layout").contains("仅支持 ELF"));
    }

    @Test
    public void closeWritesSnapshotOnce() throws Exception {
        File dir = Agent.tempDir();
        File f = Agent.write(dir, "demo.elf", elf(true, true));
        File snap = new File(dir, "out/snap.json");
        open(f);
        JSONObject v = Agent.ok("close_binary", "snapshot_path", snap.getPath())
                .getJSONObject("close_binary").getJSONObject("value");
        assertEquals(snap.getPath(), v.getString("path"));
        assertEquals(snap.length(), v.getLong("bytes"));
        String saved = new String(java.nio.file.Files.readAllBytes(snap.toPath()), StandardCharsets.UTF_8);
        assertEquals(f.getPath(), new JSONObject(saved).getJSONObject("target").getString("path"));
        assertFalse(Agent.ok("binary_session").getBoolean("open"));

        open(f);
        assertTrue(Agent.fail("close_binary", "snapshot_path", snap.getPath(), "overwrite", false).contains("overwrite=false"));
        assertTrue(Agent.ok("binary_session").getBoolean("open"));
    }

    @Test
    public void openFormatRules() throws Exception {
        File dir = Agent.tempDir();
        File com = Agent.write(dir, "a.com", new byte[0xFF00]);
        assertTrue(Agent.fail("open_binary", "path", com.getPath()).contains("无法识别"));
        assertEquals("dos-com", Agent.ok("open_binary", "path", com.getPath(), "format", "dos-com")
                .getJSONObject("open_binary").getJSONObject("value").getString("format"));
        File big = Agent.write(dir, "b.com", new byte[0xFF01]);
        assertTrue(Agent.fail("open_binary", "path", big.getPath(), "format", "dos-com").contains("65280"));
        File empty = Agent.write(dir, "c.com", new byte[0]);
        assertTrue(Agent.fail("open_binary", "path", empty.getPath(), "format", "dos-com").contains("65280"));
        assertTrue(Agent.fail("open_binary", "path", com.getPath(), "format", "elf").contains("dos-com"));

        JSONObject zip = open(Agent.write(dir, "a.zip", new byte[] {'P', 'K', 3, 4}));
        assertEquals("zip", zip.getString("format"));
        assertEquals("archive", zip.getString("kind"));

        File cut = Agent.write(dir, "cut.elf", Arrays.copyOf(elf(true, true), 40));
        assertTrue(Agent.fail("open_binary", "path", cut.getPath()).contains("截断"));
    }

    /** PE32: one .rsrc section (RVA 0x1000, file 0x200) holding type 10 / id 1 / lang 0x409 → "abcd". */
    static byte[] pe() {
        ByteBuffer b = ByteBuffer.allocate(0x300).order(ByteOrder.LITTLE_ENDIAN);
        b.putShort(0, (short) 0x5a4d).putInt(0x3c, 0x40);
        b.putInt(0x40, 0x4550).putShort(0x44, (short) 0x14c).putShort(0x46, (short) 1).putShort(0x54, (short) 0xe0);
        int opt = 0x58;
        b.putShort(opt, (short) 0x10b).putInt(opt + 60, 0x200).putInt(opt + 92, 16);
        b.putInt(opt + 96 + 16, 0x1000).putInt(opt + 96 + 20, 0x5c);
        int sec = opt + 0xe0;
        b.putInt(sec + 8, 0x100).putInt(sec + 12, 0x1000).putInt(sec + 16, 0x100).putInt(sec + 20, 0x200);
        int r = 0x200;
        b.putShort(r + 14, (short) 1).putInt(r + 16, 10).putInt(r + 20, 0x80000018);
        b.putShort(r + 0x18 + 14, (short) 1).putInt(r + 0x28, 1).putInt(r + 0x2c, 0x80000030);
        b.putShort(r + 0x30 + 14, (short) 1).putInt(r + 0x40, 0x409).putInt(r + 0x44, 0x48);
        b.putInt(r + 0x48, 0x1058).putInt(r + 0x4c, 4);
        b.position(r + 0x58);
        b.put("abcd".getBytes(StandardCharsets.US_ASCII));
        return b.array();
    }

    @Test
    public void peResourcesTreeAndBudget() throws Exception {
        File f = Agent.write(Agent.tempDir(), "res.exe", pe());
        JSONObject r = Agent.ok("inspect_pe_resources", "path", f.getPath()).getJSONObject("inspect_pe_resources");
        assertTrue(r.getBoolean("ok"));
        JSONObject v = r.getJSONObject("value");
        assertEquals("pe32", v.getString("format"));
        JSONArray res = v.getJSONArray("resources");
        assertEquals(1, res.length());
        JSONObject one = res.getJSONObject(0);
        assertEquals(10, one.getJSONObject("type").getInt("id"));
        assertEquals(0x409, one.getJSONObject("language").getInt("id"));
        JSONObject payload = one.getJSONObject("payload");
        assertEquals(0x258, payload.getJSONObject("location").getInt("offset"));
        assertEquals("88d4266fd4e6338d13b845fcf289579d209c897823b9217da3e161936f031589", payload.getString("sha256"));
        // Three entries against a budget of two: the whole tree is refused.
        assertTrue(Agent.fail("inspect_pe_resources", "path", f.getPath(), "max_entries", 2).contains("max_entries"));
    }
}
