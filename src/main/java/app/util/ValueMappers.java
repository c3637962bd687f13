/*
 * Static helpers that turn small 1-based codes into names, signs or other numeric codes, turn
 * names back into codes, and build strings. Most mappers accept only a closed range of inputs. For
 * anything outside it they use throw null, which raises a NullPointerException. cameraFacingName
 * and constraintName are the exceptions: they return the text "null" instead. The helpers keep no
 * state, and the only one that calls another is getSign, which forwards to getSignFromIndication.
 */
package app.util;

import androidx.fragment.app.Fragment;


import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import math.MathUtils;
import app.date.PrefsUtils;
import unit.GlucoseUnit;

public final class ValueMappers {

    /**
     * Holds 1 to 4 with each adjacent pair exchanged: 1 and 2 become 2, 1, and 3 and 4 become 4,
     * 3.
     */
    public static final int[] SWAP_ORDER = {2, 1, 4, 3};

    /**
     * Each step up doubles the factor: 1 gives 0.5, 2 gives 1.0 and 3 gives 2.0. Any other index
     * throws.
     */
    public static float scaleFactor(int sizeIndex) {
        if (sizeIndex == 1) return 0.5f;
        if (sizeIndex == 2) return 1.0f;
        if (sizeIndex != 3) throw null;
        return 2.0f;
    }

    /**
     * The builder itself is changed and its whole content is returned. For example, a builder
     * holding "x" with value 5 returns "x5" and keeps "x5".
     */
    public static String appendValueString(int value, StringBuilder sb) {
        sb.append(String.valueOf(value));
        return sb.toString();
    }

    /**
     * The stored preference goes through toString and Boolean.valueOf, which yields true only for
     * "true" in any letter case. Any other stored text gives false.
     */
    public static boolean convertBoolean(android.content.Context pContext, String pKey, Boolean pDefVal) {
        return Boolean.valueOf(PrefsUtils.getPreference(pContext, pKey, pDefVal).toString());
    }

    public static StringBuilder newStringBuilder(String str) {
        return new StringBuilder().append(str);
    }

    /**
     * 1 to 4 map to "L", "M", "Q" and "H" in that order.
     */
    public static String errorCorrectionLevelName(int level) {
        if (level == 1) return "L";
        if (level == 2) return "M";
        if (level == 3) return "Q";
        if (level != 4) throw null;
        return "H";
    }

    /**
     * Returns its input unchanged, so it only checks that the level lies in 1 to 5.
     */
    public static int getErrorLevelCode(int level) {
        if (level == 1) return 1;
        if (level == 2) return 2;
        if (level == 3) return 3;
        if (level == 4) return 4;
        if (level != 5) throw null;
        return 5;
    }

    public static String genderName(int gender) {
        if (gender == 1) return "Female";
        if (gender == 2) return "Male";
        if (gender != 3) throw null;
        return "NotDefined";
    }

    /**
     * An unknown value returns the four-letter string "null", not a null reference, so a check
     * against null will not catch it.
     */
    public static String cameraFacingName(int facing) {
        if (facing == 1) return "BACK";
        if (facing == 2) return "FRONT";
        return "null";
    }

    /**
     * 1 to 8 map to the eight names in order. Anything else returns the string "null".
     */
    public static String constraintName(int which) {
        if (which == 1) return "UNKNOWN";
        if (which == 2) return "HORIZONTAL_DIMENSION";
        if (which == 3) return "VERTICAL_DIMENSION";
        if (which == 4) return "LEFT";
        if (which == 5) return "RIGHT";
        if (which == 6) return "TOP";
        if (which == 7) return "BOTTOM";
        if (which == 8) return "BASELINE";
        return "null";
    }

    /**
     * The list holds the given array itself as its only row, so later writes to table show through
     * the matrix.
     */
    public static ArrayList<int[]> buildMatrix(int[] table) {
        ArrayList<int[]> matrix = new ArrayList<int[]>();
        matrix.add(table);
        return matrix;
    }

    /**
     * A null name fails with a NullPointerException carrying "Name is null". Matching is exact and
     * case-sensitive, so "on" is rejected with an IllegalArgumentException whose message ends with
     * the name.
     */
    public static int parseFrontLightMode(String name) {
        if (Objects.requireNonNull(name, "Name is null").equals("ON")) return 1;
        if (name.equals("AUTO")) return 2;
        if (!name.equals("OFF")) throw new IllegalArgumentException(
                "No enum constant com.google.zxing.client.android.camera.FrontLightMode.".concat(name));
        return 3;
    }

    /**
     * The 39 accepted names are numbered 1 to 39 in the order they are tested; for example,
     * "TD3252" gives 2. A null or unmatched name fails the same way as in parseFrontLightMode.
     */
    public static int parseMeterModel(String name) {
        if (Objects.requireNonNull(name, "Name is null").equals("TD3223")) return 1;
        if (name.equals("TD3252")) return 2;
        if (name.equals("TD3258")) return 3;
        if (name.equals("TD3261")) return 4;
        if (name.equals("TD3250")) return 5;
        if (name.equals("TD4140")) return 6;
        if (name.equals("TD4143")) return 7;
        if (name.equals("TD4256")) return 8;
        if (name.equals("TD4257")) return 9;
        if (name.equals("TD4272")) return 10;
        if (name.equals("TD4127")) return 11;
        if (name.equals("TD4282")) return 12;
        if (name.equals("TD4283")) return 13;
        if (name.equals("TD4279")) return 14;
        if (name.equals("TD4183")) return 15;
        if (name.equals("TD4216")) return 16;
        if (name.equals("TD4172")) return 17;
        if (name.equals("TD4255")) return 18;
        if (name.equals("TD4240")) return 19;
        if (name.equals("TD4230")) return 20;
        if (name.equals("TD3132")) return 21;
        if (name.equals("TD3128")) return 22;
        if (name.equals("TD3129")) return 23;
        if (name.equals("TD3140")) return 24;
        if (name.equals("TD3280")) return 25;
        if (name.equals("TD1261")) return 26;
        if (name.equals("TD1035")) return 27;
        if (name.equals("TD8002")) return 28;
        if (name.equals("TD8201")) return 29;
        if (name.equals("TD8255")) return 30;
        if (name.equals("TD2500")) return 31;
        if (name.equals("TD2501")) return 32;
        if (name.equals("TD2551")) return 33;
        if (name.equals("TD2552")) return 34;
        if (name.equals("TD2555")) return 35;
        if (name.equals("TD2599")) return 36;
        if (name.equals("TD2560")) return 37;
        if (name.equals("TD7015")) return 38;
        if (!name.equals("TD7301")) throw new IllegalArgumentException(
                "No enum constant com.taidoc.pclinklibrary.constant.PCLinkLibraryEnum.MeterModel.".concat(name));
        return 39;
    }

    /**
     * Appends the four strings in argument order. StringBuilder writes a null string as "null".
     */
    public static void appendFourArgs(StringBuilder sb,
    String a, String b, String c, String d) {
        sb.append(a);
        sb.append(b);
        sb.append(c);
        sb.append(d);
    }

    /**
     * a0 and a1 are joined first, so the builder ends up with a0, a1, a2, a3 in that order.
     */
    public static void appendPairTo(String a0, String a1, StringBuilder sb, String a2, String a3) {
        sb.append(a0 + a1);
        sb.append(a2);
        sb.append(a3);
    }

    // Converts a 1-based value to its 0-based ordinal.
    public static int ordinalOf(int n) {
        // Zero is the only value rejected here; for example, 3 gives 2.
        if (n == 0) {
            throw null;
        }
        return n - 1;
    }

    /**
     * A measure slot, 2 to 9 (before/after breakfast, lunch, dinner, bedtime, night); anything
     * else is no slot and fails fast.
     */
    public static int normalizeLevel(int slot) {
        // Both bounds are inclusive: 2 and 9 come back unchanged, while 1 and 10 throw.
        if (slot < 2 || slot > 9) {
            throw null;
        }
        return slot;
    }

    /**
     * Same conversion as ordinalOf: zero throws, otherwise it returns one less.
     */
    public static int indexOf(int i) {
        if (i == 0) {
            throw null;
        }
        return i - 1;
    }

    /**
     * Same conversion as ordinalOf.
     */
    public static int zeroBasedIndex(int n) {
        if (n == 0) {
            throw null;
        }
        return n - 1;
    }

    public static int getSign(int i) {
        return getSignFromIndication(i);
    }

    /**
     * Same conversion as ordinalOf.
     */
    public static int positionOf(int i) {
        if (i == 0) {
            throw null;
        }
        return i - 1;
    }

    /**
     * Returns whatever GlucoseUnit.values gives for 2, exactly as twoStateValues does.
     */
    public static int[] getFakeInteger() {
        return GlucoseUnit.values(2);
    }

    public static int[] twoStateValues() {
        return GlucoseUnit.values(2);
    }

    /**
     * Same call as fiveLevelValues, with 5.
     */
    public static int[] fiveStateValues() {
        return GlucoseUnit.values(5);
    }

    public static int[] fiveLevelValues() {
        return GlucoseUnit.values(5);
    }

    /**
     * Returns its input unchanged, so it acts only as a range check on 1 to 9.
     */
    public static int checkedValue(int value) {
        if (value == 1) return 1;
        if (value == 2) return 2;
        if (value == 3) return 3;
        if (value == 4) return 4;
        if (value == 5) return 5;
        if (value == 6) return 6;
        if (value == 7) return 7;
        if (value == 8) return 8;
        if (value != 9) throw null;
        return 9;
    }

    /**
     * Works out to indication minus 2: 1 gives -1, 2 gives 0 and 3 gives 1.
     */
    public static int getSignFromIndication(int indication) {
        if (indication == 1) return -1;
        if (indication == 2) return 0;
        if (indication != 3) throw null;
        return 1;
    }

    /**
     * 1 to 4 map to 0 to 3, 5 and 6 to 6 and 7, 7 to 11 to 10 to 14, and 12 to 99. The codes 4, 5,
     * 8 and 9 are never produced.
     */
    public static int toTypeCode(int type) {
        if (type == 1) return 0;
        if (type == 2) return 1;
        if (type == 3) return 2;
        if (type == 4) return 3;
        if (type == 5) return 6;
        if (type == 6) return 7;
        if (type == 7) return 10;
        if (type == 8) return 11;
        if (type == 9) return 12;
        if (type == 10) return 13;
        if (type == 11) return 14;
        if (type != 12) throw null;
        return 99;
    }

    /**
     * 1 and 2 map to themselves, 3 and 4 to 60 and 61, and 5 and 6 to 63 and 62 (note the reversed
     * order). 7 to 9 map to 64 to 66, 10 to 12 to 7 to 9, and 13 to 19 to 90 to 96.
     */
    public static int toKindCode(int kind) {
        if (kind == 1) return 1;
        if (kind == 2) return 2;
        if (kind == 3) return 60;
        if (kind == 4) return 61;
        if (kind == 5) return 63;
        if (kind == 6) return 62;
        if (kind == 7) return 64;
        if (kind == 8) return 65;
        if (kind == 9) return 66;
        if (kind == 10) return 7;
        if (kind == 11) return 8;
        if (kind == 12) return 9;
        if (kind == 13) return 90;
        if (kind == 14) return 91;
        if (kind == 15) return 92;
        if (kind == 16) return 93;
        if (kind == 17) return 94;
        if (kind == 18) return 95;
        if (kind != 19) throw null;
        return 96;
    }

    /**
     * 1 to 3 map to 0 to 2, while 4 maps to 4, so code 3 is never produced.
     */
    public static int toModeCode(int mode) {
        if (mode == 1) return 0;
        if (mode == 2) return 1;
        if (mode == 3) return 2;
        if (mode != 4) throw null;
        return 4;
    }

    /**
     * Parses whatever text the view currently shows through MathUtils.parseDouble.
     */
    public static double parseButtonValue(android.widget.TextView button) {
        return MathUtils.parseDouble(button.getText().toString());
    }

    /**
     * An offset of 1 returns the last element. An offset of 0, or one larger than the size, makes
     * List.get throw IndexOutOfBoundsException.
     */
    public static Object getFromEnd(List list, int offset) {
        return list.get(list.size() - offset);
    }

    public static String concatInt(String str, int i) {
        return str + i;
    }

    /**
     * The fragment is inserted through its toString text.
     */
    public static String concatFragment(String str, Fragment fragment, String str2) {
        return str + fragment + str2;
    }

    /** The m_type a record kind is stored under: 1 glucose, 2 scale. */
    public static int getStatusCode(int kind) {
        // No check is made, so values other than 1 and 2 pass through as they are.
        return kind;
    }

    /** The meter's meal marker as stored in value_4; the record queries leave out marker 3. */
    public static int getTableIndex(int marker) {
        // Returns the marker unchanged, including 3.
        return marker;
    }

    public static String concat(String str, String str2) {
        return str + str2;
    }

}
