package com.calbera.turkvod.parser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Unpacks a video site's script packed as eval(function(p,a,c,k,e,d){…}('payload',radix,count,
 * 'w0|w1|…'.split('|'),…)): each word of the payload, read as a number in the radix, is the index of
 * its keyword.
 */
public class JsUnpacker {

    private static final Pattern PACKED = Pattern.compile(
            "eval\\(function\\(p,a,c,k,e,[rd]\\).*?\\}\\s*\\(\\s*'(.*?)'\\s*,\\s*(\\d+)\\s*,\\s*(\\d+)\\s*,\\s*'(.*?)'\\.split\\('\\|'\\)",
            Pattern.DOTALL);
    private static final String DIGITS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

    private final String packedJS;

    public JsUnpacker(String packedJS) {
        this.packedJS = packedJS;
    }

    public boolean detect() {
        return packedJS != null && PACKED.matcher(packedJS).find();
    }

    /**
     * Returns the unpacked script, or null when the text is not in the packed form.
     */
    public String unpack() {
        if (packedJS == null) {
            return null;
        }
        Matcher packed = PACKED.matcher(packedJS);
        if (!packed.find()) {
            return null;
        }
        String payload = packed.group(1).replace("\\'", "'");
        int radix = Integer.parseInt(packed.group(2));
        String[] keywords = packed.group(4).split("\\|", -1);
        Matcher word = Pattern.compile("\\b\\w+\\b").matcher(payload);
        StringBuffer unpacked = new StringBuffer();
        while (word.find()) {
            int index = toIndex(word.group(), radix);
            String keyword = index >= 0 && index < keywords.length && !keywords[index].isEmpty() ? keywords[index] : word.group();
            word.appendReplacement(unpacked, Matcher.quoteReplacement(keyword));
        }
        word.appendTail(unpacked);
        return unpacked.toString();
    }

    /**
     * The word's value in the radix (digits 0-9, a-z, then A-Z), or -1 when it is not a number there.
     */
    private static int toIndex(String word, int radix) {
        try {
            if (radix <= 36) {
                return Integer.parseInt(word, radix);
            }
            int value = 0;
            for (char c : word.toCharArray()) {
                int digit = DIGITS.indexOf(c);
                if (digit < 0 || digit >= radix || value > (Integer.MAX_VALUE - digit) / radix) {
                    return -1;
                }
                value = value * radix + digit;
            }
            return value;
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
