/*
 * Reads a DEX image held in memory and answers queries about it: listing and searching class
 * names, one class's flags, supertypes, fields and methods, one method's register counts and raw
 * bytecode as hex, the invoke call sites of a named method, and keyword search over the string
 * pool. The constructor reads the id-table sizes and offsets from the header once, and they do not
 * change afterwards. Every query then walks the class_def table and decodes class_data with the
 * shared uleb, u16 and u32 readers. Names come back in dotted Java form through typeName and
 * descriptorToName, so callers may pass class names dotted, slashed or as descriptors.
 */
package com.torrivo.agent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 纯 Java DEX 解析器。提供类枚举、类详情、方法字节码、
 * 方法级交叉引用（invoke 扫描）、字符串扫描。
 */
public final class DexParser {

    /**
     * The raw image is read in place; every offset below indexes into this array.
     */
    private final byte[] dexBytes;
    /**
     * Each pair is an id table's entry count and file offset, taken from the header in the
     * constructor.
     */
    private int stringIdsSize, stringIdsOff;
    private int typeIdsSize, typeIdsOff;
    private int protoIdsSize, protoIdsOff;
    private int fieldIdsSize, fieldIdsOff;
    private int methodIdsSize, methodIdsOff;
    private int classDefsSize, classDefsOff;

    public DexParser(byte[] dex) {
        this.dexBytes = dex;
        // 0x70 is the DEX header length, so a shorter array cannot hold the fields read below;
        // only the three magic letters are checked, not the version digits.
        if (dex.length < 0x70 || (dex[0] & 0xff) != 'd' || (dex[1] & 0xff) != 'e' || (dex[2] & 0xff) != 'x') {
            throw new IllegalArgumentException("not a DEX file");
        }
        // Header fields come in count/offset pairs at consecutive positions starting at 0x38.
        stringIdsSize  = i32(0x38); stringIdsOff  = i32(0x3c);
        typeIdsSize    = i32(0x40); typeIdsOff    = i32(0x44);
        protoIdsSize   = i32(0x48); protoIdsOff   = i32(0x4c);
        fieldIdsSize   = i32(0x50); fieldIdsOff   = i32(0x54);
        methodIdsSize  = i32(0x58); methodIdsOff  = i32(0x5c);
        classDefsSize  = i32(0x60); classDefsOff  = i32(0x64);
    }

    // ========== 类 ==========

    public List<String> allClasses() {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < classDefsSize; i++) {
            // class_def_item entries are 32 bytes, and the first word is the class's type index.
            int cd = classDefsOff + i * 32;
            int typeIdx = i32(cd);
            out.add(typeName(typeIdx));
        }
        return out;
    }

    public List<String> searchClasses(String q) {
        List<String> out = new ArrayList<>();
        // Case-insensitive substring match over every class name; an empty query matches all of
        // them.
        String lower = q.toLowerCase();
        for (String c : allClasses()) {
            if (c.toLowerCase().contains(lower)) out.add(c);
        }
        return out;
    }

    /** 类的元数据：字段、方法签名、接口、superClass。 */
    public JSONObject classDetail(String className) throws Exception {
        // Normalizes the argument so "a/b/C", "La/b/C;" and "a.b.C" all compare as "a.b.C"; the
        // raw argument is also compared in case it already equals a decoded name.
        String want = descriptorToName(toDescriptor(className));
        for (int i = 0; i < classDefsSize; i++) {
            int cd = classDefsOff + i * 32;
            int typeIdx = i32(cd);
            String tn = typeName(typeIdx);
            if (!tn.equals(className) && !tn.equals(want)) continue;

            JSONObject o = new JSONObject();
            o.put("class", className);
            int superIdx = i32(cd + 8);
            // NO_INDEX (0xffffffff) reads as -1 through i32, which marks a class with no
            // superclass.
            if (superIdx != -1) o.put("super", typeName(superIdx));
            int access = i32(cd + 4);
            o.put("access", accessFlags(access, true));

            // interfaces_off points to a type_list: a 32-bit count followed by 16-bit type
            // indices.
            int interfacesOff = i32(cd + 12);
            if (interfacesOff > 0) {
                int n = u32(interfacesOff);
                JSONArray ifs = new JSONArray();
                for (int k = 0; k < n; k++) ifs.put(typeName(u16(interfacesOff + 4 + k * 2)));
                o.put("interfaces", ifs);
            }

            // A zero offset means the class has no class_data, so both arrays stay empty.
            int classDataOff = i32(cd + 24);
            JSONArray fields = new JSONArray();
            JSONArray methods = new JSONArray();
            if (classDataOff > 0) {
                parseClassData(classDataOff, typeIdx, fields, methods);
            }
            o.put("fields", fields);
            o.put("methods", methods);
            return o;
        }
        throw new Exception("class not found in DEX: " + className);
    }

    // ========== 方法字节码 ==========

    /**
     * 返回某方法的字节码（hex）+ 元数据。maxBytes 控制 insns 输出上限。
     */
    public JSONObject methodDetail(String className, String methodName, int maxBytes) throws Exception {
        String want = descriptorToName(toDescriptor(className));
        for (int i = 0; i < classDefsSize; i++) {
            int cd = classDefsOff + i * 32;
            int typeIdx = i32(cd);
            String tn = typeName(typeIdx);
            if (!tn.equals(className) && !tn.equals(want)) continue;

            int classDataOff = i32(cd + 24);
            if (classDataOff <= 0) throw new Exception("no class data: " + className);

            // class_data starts with four ULEB128 counts: static fields, instance fields, direct
            // methods, virtual methods.
            int[] sizes = new int[4];
            int pos = classDataOff;
            for (int j = 0; j < 4; j++) { long[] res = uleb(pos); sizes[j] = (int) res[0]; pos = (int) res[1]; }
            // Each encoded field is two ULEB128 values, skipped here only to reach the method
            // lists.
            for (int j = 0; j < sizes[0] + sizes[1]; j++) { pos = (int) uleb(pos)[1]; pos = (int) uleb(pos)[1]; }
            int idx = 0;
            for (int j = 0; j < sizes[2] + sizes[3]; j++) {
                long[] res1 = uleb(pos); pos = (int) res1[1];
                long[] res2 = uleb(pos); pos = (int) res2[1];
                long[] res3 = uleb(pos); pos = (int) res3[1];
                // method_idx is delta-encoded and restarts at the first direct and first virtual
                // method; e.g. direct deltas 5 and 2 give indices 5 and 7, and a first virtual
                // entry of 3 means index 3.
                idx = (j == 0 || j == sizes[2]) ? (int) res1[0] : idx + (int) res1[0];

                JSONObject mi = methodInfo(idx, (int) res2[0]);
                // Only the name is compared, so among overloads the first in class_data order is
                // returned.
                if (!mi.getString("name").equals(methodName)) continue;

                JSONObject o = new JSONObject();
                o.put("class", className);
                o.put("method", mi);
                int codeOff = (int) res3[0];
                if (codeOff <= 0) { o.put("code", "abstract or native (no code item)"); return o; }
                // code_item holds registers, ins, outs and tries as 16-bit values, then a
                // debug-info offset, insns_size at +12 and the instructions at +0x10.
                int regs = u16(codeOff);
                int ins  = u16(codeOff + 2);
                int outs = u16(codeOff + 4);
                int insnsSize = u32(codeOff + 12);
                o.put("registers", regs);
                o.put("ins", ins);
                o.put("outs", outs);
                o.put("insnsSize", insnsSize + " units (16-bit each)");

                // insns_size counts 16-bit units, so the byte length is twice that; e.g. 50 units
                // with maxBytes 64 prints 64 bytes as 128 hex digits and sets truncated.
                int byteLen = Math.min(insnsSize * 2, maxBytes);
                StringBuilder hex = new StringBuilder();
                for (int b = 0; b < byteLen; b++) {
                    hex.append(String.format("%02x", dexBytes[codeOff + 0x10 + b] & 0xff));
                }
                o.put("bytecodeHex", hex.toString());
                if (insnsSize * 2 > maxBytes) o.put("truncated", true);
                return o;
            }
            // Only the first class_def whose name matches is searched; a missing method there ends
            // the lookup.
            throw new Exception("method not found: " + methodName + " in " + className);
        }
        throw new Exception("class not found: " + className);
    }

    // ========== 方法级交叉引用（invoke 扫描） ==========

    /**
     * 扫描所有方法的字节码，找出 invoke 类指令中目标为 targetClass.targetMethod 的调用点。
     * 这是比较暴力的"方法级 xref"：不做数据流分析，只做 opcode 扫描。
     */
    public JSONArray xref(String targetClass, String targetMethod, int limit) throws Exception {
        JSONArray out = new JSONArray();
        Set<Integer> set = new HashSet<>();
        String wantName = descriptorToName(toDescriptor(targetClass));

        // 先收集所有目标方法的 method_idx
        for (int i = 0; i < methodIdsSize; i++) {
            // method_id_item is 8 bytes: 16-bit class type index, 16-bit proto index, 32-bit name
            // string index; every overload with the matching name goes into the set.
            int mid = methodIdsOff + i * 8;
            int clsIdx = u16(mid);
            int nameIdx = i32(mid + 4);
            String cn = typeName(clsIdx);
            if ((cn.equals(targetClass) || cn.equals(wantName)) && str(nameIdx).equals(targetMethod)) {
                set.add(i);
            }
        }
        // With no method_id carrying that class and name, no invoke can match, so the bytecode
        // scan is skipped.
        if (set.isEmpty()) return out;

        // limit is tested at each loop level because the inner break only leaves one method's
        // instruction scan.
        for (int c = 0; c < classDefsSize && out.length() < limit; c++) {
            int cd = classDefsOff + c * 32;
            int dataOff = i32(cd + 24);
            if (dataOff == 0) continue;
            String clsName = typeName(i32(cd));

            int[] sizes = new int[4];
            int pos = dataOff;
            for (int i = 0; i < 4; i++) { long[] res = uleb(pos); sizes[i] = (int) res[0]; pos = (int) res[1]; }
            for (int k = 0; k < sizes[0] + sizes[1]; k++) { pos = (int) uleb(pos)[1]; pos = (int) uleb(pos)[1]; }
            int mIdx = 0;
            for (int k = 0; k < sizes[2] + sizes[3] && out.length() < limit; k++) {
                long[] res1 = uleb(pos); pos = (int) res1[1];
                long[] res2 = uleb(pos); pos = (int) res2[1];
                long[] res3 = uleb(pos); pos = (int) res3[1];
                // Same per-list delta reset as in methodDetail.
                mIdx = (k == 0 || k == sizes[2]) ? (int) res1[0] : mIdx + (int) res1[0];
                int codeOff = (int) res3[0];
                if (codeOff <= 0) continue;

                // Only the caller's name is recorded; its class is clsName and no signature is
                // kept.
                String mName = str(i32(methodIdsOff + mIdx * 8 + 4));
                int insnsSize = u32(codeOff + 12);
                int insns = codeOff + 0x10;
                int pc = 0;
                // pc counts 16-bit units from the start of insns and is the value reported for
                // each hit.
                while (pc < insnsSize) {
                    int unit = u16(insns + pc * 2);
                    int op = unit & 0xff;
                    // Opcode 0 with high byte 1, 2 or 3 marks switch or array payloads inside the
                    // instruction stream; their lengths are computed so the scan jumps over data
                    // that would otherwise be read as opcodes.
                    if (op == 0) {
                        // NOP or data payload — skip
                        int hi = (unit >> 8) & 0xff;
                        if (hi == 0x01) { // packed-switch
                            int sz = u16(insns + pc * 2 + 2);
                            // packed-switch payload: ident, size, a 2-unit first key, then size
                            // 2-unit targets, so 4 + 2*size units.
                            pc += sz * 2 + 4;
                        } else if (hi == 0x02) { // sparse-switch
                            int sz = u16(insns + pc * 2 + 2);
                            // sparse-switch payload: ident, size, then size keys and size targets
                            // of 2 units each, so 2 + 4*size units.
                            pc += sz * 4 + 2;
                        } else if (hi == 0x03) { // fill-array-data
                            int ew = u16(insns + pc * 2 + 2);
                            int elems = u32(insns + (pc + 2) * 2);
                            // fill-array-data payload: ident, element width, 2-unit count, then
                            // elems*ew bytes rounded up to whole units; e.g. 3 four-byte elements
                            // give (12+1)/2 = 6 data units, 10 in all.
                            pc += (elems * ew + 1) / 2 + 4;
                        } else {
                            pc += 1;
                        }
                        continue;
                    }
                    int w = opcodeUnits(op);
                    // 0x6e-0x72 are invoke-virtual, super, direct, static and interface, and
                    // 0x74-0x78 their range forms; all carry the method index in their second
                    // unit.
                    if ((op >= 0x6e && op <= 0x72) || (op >= 0x74 && op <= 0x78)) {
                        int midx = u16(insns + pc * 2 + 2);
                        if (set.contains(midx)) {
                            JSONObject hit = new JSONObject();
                            hit.put("caller_class", clsName);
                            hit.put("caller_method", mName);
                            hit.put("opcode", String.format("0x%02x", op));
                            hit.put("pc", pc);
                            out.put(hit);
                            if (out.length() >= limit) break;
                        }
                    }
                    pc += w;
                }
            }
        }
        return out;
    }

    // ========== 字符串 ==========

    public JSONArray scanStrings(String keyword, int max) throws JSONException {
        JSONArray out = new JSONArray();
        // A null keyword makes every non-empty string match.
        String lower = keyword == null ? null : keyword.toLowerCase();
        for (int i = 0; i < stringIdsSize; i++) {
            // Checked before each string, so at most max entries come back, and a max of 0 or less
            // returns none.
            if (out.length() >= max) break;
            int off = stringDataOff(i);
            String s = mutf8(off);
            // Empty strings are skipped, including the empty result mutf8 gives on a decode
            // failure.
            if (s.isEmpty()) continue;
            if (lower == null || s.toLowerCase().contains(lower)) {
                JSONObject o = new JSONObject();
                o.put("index", i);
                // Values longer than 300 chars are cut to 300 plus an ellipsis; index is the
                // string_id position.
                o.put("value", s.length() > 300 ? s.substring(0, 300) + "\u2026" : s);
                out.put(o);
            }
        }
        return out;
    }

    public int stringCount() { return stringIdsSize; }

    // ========== 字节码工具 ==========

    /** 返回指令占用的 16-bit units 数。 */
    private static int opcodeUnits(int op) {
        // Widths are tested as ascending ranges, so each test relies on earlier ones having
        // returned; e.g. 0x18 returns 5, and 0x6e reaches the op <= 0x72 test and returns 3;
        // opcode 0 is handled by the caller.
        if (op <= 0x01) return 1;
        if (op == 0x02 || op == 0x05 || op == 0x08) return 2;
        if (op == 0x03 || op == 0x06 || op == 0x09) return 3;
        if (op <= 0x12) return 1;
        if (op == 0x13 || op == 0x15 || op == 0x16 || op == 0x19) return 2;
        if (op == 0x14 || op == 0x17) return 3;
        if (op == 0x18) return 5;
        if (op == 0x1a || op == 0x1b) return (op == 0x1a) ? 2 : 3;
        if (op == 0x1d || op == 0x1e) return 1;
        if (op == 0x21) return 1;
        if (op <= 0x23) return 2;
        if (op <= 0x26) return 3;
        if (op == 0x27 || op == 0x28) return 1;
        if (op == 0x29) return 2;
        if (op <= 0x2c) return 3;
        if (op <= 0x31) return 2;
        if (op <= 0x3d) return 2;
        if (op <= 0x51) return 2;
        if (op <= 0x6d) return 2;
        if (op <= 0x72) return 3;
        if (op <= 0x78) return 3;
        if (op <= 0x8f) return 1;
        if (op <= 0xaf) return 2;
        if (op <= 0xcf) return 1;
        if (op <= 0xe2) return 2;
        if (op == 0xfa || op == 0xfb) return 4;
        if (op <= 0xfd) return 3;
        // Any opcode above 0xfd falls through to a width of 2.
        return 2;
    }

    // ========== 内部 ==========

    private void parseClassData(int off, int typeIdx, JSONArray fields, JSONArray methods) throws Exception {
        int[] sizes = new int[4];
        int pos = off;
        for (int i = 0; i < 4; i++) { long[] res = uleb(pos); sizes[i] = (int) res[0]; pos = (int) res[1]; }

        int idx = 0;
        for (int k = 0; k < sizes[0] + sizes[1]; k++) {
            long[] res1 = uleb(pos); pos = (int) res1[1];
            long[] res2 = uleb(pos); pos = (int) res2[1];
            // Field indices also restart at the first instance field, mirroring the method lists.
            idx = (k == 0 || k == sizes[0]) ? (int) res1[0] : idx + (int) res1[0];
            if (fields.length() >= 400) continue; // still parse to advance pos
            JSONObject f = new JSONObject();
            f.put("name", fieldName(idx));
            f.put("access", accessFlags((int) res2[0], false));
            fields.put(f);
        }
        idx = 0;
        for (int k = 0; k < sizes[2] + sizes[3]; k++) {
            long[] res1 = uleb(pos); pos = (int) res1[1];
            long[] res2 = uleb(pos); pos = (int) res2[1];
            long[] res3 = uleb(pos); pos = (int) res3[1];
            idx = (k == 0 || k == sizes[2]) ? (int) res1[0] : idx + (int) res1[0];
            // Output is capped at 600 methods; later entries are still decoded but dropped.
            if (methods.length() >= 600) continue;
            JSONObject m = methodInfo(idx, (int) res2[0]);
            // The raw code_off in hex, 0x0 for a method without a code item.
            m.put("codeOffset", "0x" + Integer.toHexString((int) res3[0]));
            methods.put(m);
        }
    }

    private JSONObject methodInfo(int methodIdx, int access) throws JSONException {
        int mid = methodIdsOff + methodIdx * 8;
        int clsIdx   = u16(mid);
        int protoIdx = u16(mid + 2);
        int nameIdx  = i32(mid + 4);
        JSONObject m = new JSONObject();
        m.put("name", str(nameIdx));
        m.put("access", accessFlags(access, false));
        // The shorty is the proto's compact signature string, return type first.
        m.put("shorty", protoShorty(protoIdx));
        // proto_id_item is 12 bytes: shorty string index, return type index, and parameters
        // type_list offset, which is 0 when there are no parameters.
        int pid = protoIdsOff + protoIdx * 12;
        int paramsOff = i32(pid + 8);
        JSONArray params = new JSONArray();
        if (paramsOff > 0) {
            int n = u32(paramsOff);
            for (int k = 0; k < n; k++) params.put(typeName(u16(paramsOff + 4 + k * 2)));
        }
        m.put("params", params);
        m.put("return", typeName(u16(pid + 4)));
        return m;
    }

    private String protoShorty(int protoIdx) {
        int pid = protoIdsOff + protoIdx * 12;
        return str(i32(pid));
    }

    private String fieldName(int fieldIdx) {
        int fid = fieldIdsOff + fieldIdx * 8;
        int classIdx = u16(fid);
        int nameIdx  = i32(fid + 4);
        // Yields "owner.name"; the field's own type is not included.
        return typeName(classIdx) + "." + str(nameIdx);
    }

    /**
     * Only the listed bits are decoded, and abstract and interface only for classes; e.g. 0x0011
     * gives "public final", and a class with 0x0601 gives "public abstract interface".
     */
    private String accessFlags(int f, boolean isClass) {
        StringBuilder sb = new StringBuilder();
        if ((f & 0x0001) != 0) sb.append("public ");
        if ((f & 0x0002) != 0) sb.append("private ");
        if ((f & 0x0004) != 0) sb.append("protected ");
        if ((f & 0x0008) != 0) sb.append("static ");
        if ((f & 0x0010) != 0) sb.append("final ");
        if (isClass && (f & 0x0400) != 0) sb.append("abstract ");
        if (isClass && (f & 0x0200) != 0) sb.append("interface ");
        return sb.toString().trim();
    }

    private String typeName(int typeIdx) {
        // Out-of-range indices, including NO_INDEX read as -1, yield "?" instead of reading
        // outside the table.
        if (typeIdx < 0 || typeIdx >= typeIdsSize) return "?";
        int descIdx = i32(typeIdsOff + typeIdx * 4);
        String desc = str(descIdx);
        return descriptorToName(desc);
    }

    static String descriptorToName(String desc) {
        if (desc == null || desc.isEmpty()) return "?";
        // "Ljava/lang/String;" becomes "java.lang.String"; array descriptors such as "[I" hit the
        // default and come back unchanged.
        if (desc.startsWith("L") && desc.endsWith(";")) {
            return desc.substring(1, desc.length() - 1).replace('/', '.');
        }
        switch (desc) {
            case "V": return "void";
            case "Z": return "boolean";
            case "B": return "byte";
            case "S": return "short";
            case "C": return "char";
            case "I": return "int";
            case "J": return "long";
            case "F": return "float";
            case "D": return "double";
            default:  return desc;
        }
    }

    static String toDescriptor(String className) {
        // Names that already end with ';' pass through unchanged. Otherwise "a.b.C" and "a/b/C"
        // become "La/b/C;".
        if (className.endsWith(";")) return className;
        return "L" + className.replace('.', '/') + ";";
    }

    /**
     * A string_id_item is a single 32-bit offset to its string_data.
     */
    private int stringDataOff(int idx) { return i32(stringIdsOff + idx * 4); }

    private String str(int idx) {
        // Out-of-range indices give "" rather than throwing.
        if (idx < 0 || idx >= stringIdsSize) return "";
        return mutf8(stringDataOff(idx));
    }

    private String mutf8(int off) {
        // Any exception while decoding, such as reading past the array, makes the whole result
        // empty.
        try {
            // Only the end position of the ULEB128 prefix is used; its value is ignored.
            long[] res = uleb(off);
            int pos = (int) res[1];
            // 前缀是 UTF-16 长度而非字节数，数据以 0 字节结尾
            int end = pos;
            while (end < dexBytes.length && dexBytes[end] != 0) end++;
            // MUTF-8: NUL is C0 80 and a supplementary character is two 3-byte surrogates, each
            // decoded as one char.
            StringBuilder sb = new StringBuilder();
            // The lead byte selects a 1-, 2- or 3-byte form; e.g. E4 B8 AD gives (4<<12) |
            // (0x38<<6) | 0x2d = U+4E2D.
            for (int i = pos; i < end; ) {
                int b = dexBytes[i++] & 0xff;
                if (b < 0x80) sb.append((char) b);
                else if (b < 0xe0) sb.append((char) (((b & 0x1f) << 6) | (dexBytes[i++] & 0x3f)));
                else sb.append((char) (((b & 0x0f) << 12) | ((dexBytes[i++] & 0x3f) << 6) | (dexBytes[i++] & 0x3f)));
            }
            return sb.toString();
        } catch (Exception e) { return ""; }
    }

    private long[] uleb(int off) {
        // Little-endian base 128: each byte adds its low 7 bits and a set high bit means another
        // byte follows; e.g. E5 8E 26 gives 0x65 + (0x0e<<7) + (0x26<<14) = 624485, with a next
        // offset of off+3.
        int result = 0; int shift = 0;
        while (true) {
            int b = dexBytes[off++] & 0xff;
            result |= (b & 0x7f) << shift;
            if ((b & 0x80) == 0) break;
            shift += 7;
        }
        // The value and the position just past its last byte, which callers chain into the next
        // read.
        return new long[]{result, off};
    }

    /**
     * Little-endian, so bytes 34 12 read as 0x1234.
     */
    private int u16(int off) { return (dexBytes[off] & 0xff) | ((dexBytes[off + 1] & 0xff) << 8); }
    private int u32(int off) {
        return (dexBytes[off] & 0xff) | ((dexBytes[off + 1] & 0xff) << 8)
             | ((dexBytes[off + 2] & 0xff) << 16) | ((dexBytes[off + 3] & 0xff) << 24);
    }
    /**
     * Same bits as u32; the results are treated as signed, so NO_INDEX reads as -1.
     */
    private int i32(int off) { return u32(off); }
}
