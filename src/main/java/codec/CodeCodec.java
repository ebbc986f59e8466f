package codec;

/**
 * Writes a row of pegs as two decimal digits per peg ("0105" = {1, 5}) and reads it back.
 */
public final class CodeCodec {
    // Peg values: 0 blank, 1-10 palette, 11 extra colour.
    private static final int MAX_VALUE = 11;

    private CodeCodec() {
    }

    public static String encode(int[] code) {
        StringBuilder sb = new StringBuilder(code.length * 2);
        for (int value : code) {
            sb.append((char) ('0' + value / 10)).append((char) ('0' + value % 10));
        }
        return sb.toString();
    }

    /**
     * Returns null unless s holds exactly length pegs, each two digits with a value 0..11.
     */
    public static int[] decode(int length, String s) {
        if (s.length() != length * 2) {
            return null;
        }
        int[] code = new int[length];
        for (int i = 0; i < length; i++) {
            char hi = s.charAt(2 * i);
            char lo = s.charAt(2 * i + 1);
            if (hi < '0' || hi > '9' || lo < '0' || lo > '9') {
                return null;
            }
            code[i] = (hi - '0') * 10 + (lo - '0');
            if (code[i] > MAX_VALUE) {
                return null;
            }
        }
        return code;
    }
}
