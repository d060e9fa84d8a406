/*
 * Static forwarding methods: each passes its arguments unchanged to a static method of the same
 * name on another class and returns that result, adding no logic of its own.
 */
package kotlin.text;

import java.io.IOException;

import kotlin.jvm.functions.Function1;

/**
 * The members shown are all static and keep no state of their own.
 */
public final class OooOOOO_2 extends o0ooOOo {
    public static boolean OooO(CharSequence sequence, CharSequence other, boolean flag, int mask, Object marker) {
        return oo000o.OooO(sequence, other, flag, mask, marker);
    }

    /**
     * The checked IOException is passed through to the caller; nothing here catches it.
     */
    public static void OooO00o(Appendable appendable, Object value, Function1 function) throws IOException {
        OooOo00_2.OooO00o(appendable, value, function);
    }

    public static String OooO0Oo(CharSequence sequence, int count) {
        return o00Ooo_2.OooO0Oo(sequence, count);
    }

    public static String OooO0o(String input, String first, String second, boolean flag, int mask, Object marker) {
        return o00Ooo_2.OooO0o(input, first, second, flag, mask, marker);
    }

    public static int OooOOo0(CharSequence sequence, char c, int start, boolean flag, int mask, Object marker) {
        return oo000o.OooOOo0(sequence, c, start, flag, mask, marker);
    }

    public static String OooOoo(String input, char c, String other, int mask, Object marker) {
        return oo000o.OooOoo(input, c, other, mask, marker);
    }
}
