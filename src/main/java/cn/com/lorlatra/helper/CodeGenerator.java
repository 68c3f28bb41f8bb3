/*
 * Builds an 18-character code from a member id and a token. hashToken mixes the token with the
 * current zone-adjusted minute and a configured key through SHA-1, then takes the last seven
 * decimal digits of an int read from the hash bytes. generateCode interleaves those seven digits
 * with a nine-digit value derived from the member id. The same token and id give the same code
 * within one minute.
 */
package cn.com.lorlatra.helper;

import cn.com.pgy.bases.BaseHelper;
import cn.com.lorlatra.api.params.RequestSigner;
import cn.com.lorlatra.config.AppConfig;
import cn.com.lorlatra.s.datetime.TimeUtil;

public class CodeGenerator extends BaseHelper {

    private static final String CODE_PREFIX = "39";
    private static final int TOKEN_LENGTH = 7;
    private static final int MILLIS_PER_MINUTE = 1000 * 60;
    private static final String DEFAULT_DIGIT = "0";

    /**
     * Returns "39" plus 16 characters: seven hash digits interleaved with nine digits of p0 *
     * memberId. Example p0 3, id 1234 gives 000003702.
     */
    public static String generateCode(int memberId, String token) throws Exception {
        StringBuilder accountNoBuilder = new StringBuilder(CODE_PREFIX);
        String hashDigits = hashToken(token);
        char[] tokenChars = hashDigits.toCharArray();
        // p0 becomes the first non-zero hash digit; if all seven are zero it stays 0, and the
        // member part becomes all zeros.
        int p0 = 0;
        for (char tokenChar : tokenChars) {
            p0 = Integer.parseInt(String.valueOf(tokenChar));
            if (p0 != 0) break;
        }
        // Left-pads with "0" to nine characters; a product longer than nine digits is not padded,
        // and only its first nine characters are used.
        StringBuilder p1Builder = new StringBuilder(String.valueOf(p0 * memberId));
        int p1Len = p1Builder.length();
        for (int i = 0; i < 9 - p1Len; i++) {
            p1Builder.insert(0, DEFAULT_DIGIT);
        }
        char[] p1Chars = p1Builder.toString().toCharArray();
        // The output order is t0 t1 p0 t2 p1 t3 p2 p3 t4 p4 p5 t5 p6 p7 p8 t6, where t is a hash
        // digit and p is a member digit.
        accountNoBuilder.append(tokenChars[0])
                .append(tokenChars[1])
                .append(p1Chars[0])
                .append(tokenChars[2])
                .append(p1Chars[1])
                .append(tokenChars[3])
                .append(p1Chars[2])
                .append(p1Chars[3])
                .append(tokenChars[4])
                .append(p1Chars[4])
                .append(p1Chars[5])
                .append(tokenChars[5])
                .append(p1Chars[6])
                .append(p1Chars[7])
                .append(p1Chars[8])
                .append(tokenChars[6]);
        return accountNoBuilder.toString();
    }

    private static String hashToken(String token) throws Exception {
        // Dividing by 60000 makes the input, and so the digits, change once per minute.
        long minuteCount = TimeUtil.getZoneAdjustedMillis() / MILLIS_PER_MINUTE;
        String sha1 = RequestSigner.sha1(token + String.valueOf(minuteCount) + AppConfig.getDynamicCodeKey());
        byte[] bytes = sha1.getBytes("UTF-8");
        String decimal = String.valueOf(readIntLittleEndian(bytes, 0));
        // Takes the last seven characters; a decimal string shorter than seven characters throws
        // StringIndexOutOfBoundsException.
        return decimal.substring(decimal.length() - TOKEN_LENGTH);
    }

    private static int readIntLittleEndian(byte[] ackByte, int offset) {
        // Builds an int from four bytes starting at offset, with the lowest byte first; each byte
        // is masked so that sign extension does not spill into the higher bits.
        int n = ackByte[offset] & 0xFF;
        n |= ((int) ackByte[offset + 1] << 8) & 0xFF00;
        n |= ((int) ackByte[offset + 2] << 16) & 0xFF0000;
        n |= ((int) ackByte[offset + 3] << 24) & 0xFF000000;
        return n;
    }

}
