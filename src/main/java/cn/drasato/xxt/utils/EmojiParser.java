/*
 * Round-trips emoji through an ASCII form: emojiText walks the text by code point and replaces
 * each emoji with "[e]hex[/e]", and demojizedText finds those markers and turns them back into
 * characters. Null input gives null from both.
 */
package cn.drasato.xxt.utils;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 表情与文字形式的互转：发送前把表情字符写成 "[e]1f604[/e]"（码点的十六进制），显示时再转回表情字符
 */
public class EmojiParser {

    private static final Pattern CODE = Pattern.compile("\\[e\\]([0-9a-fA-F]{1,6})\\[/e\\]");

    /**
     * 把文字中的表情字符转为 "[e]码点[/e]"
     */
    public static String emojiText(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        int i = 0;
        // Steps by code point, so a surrogate pair is read as one character; e.g. U+1F604 spans
        // two chars and becomes "[e]1f604[/e]".
        while (i < text.length()) {
            int codePoint = text.codePointAt(i);
            if (isEmoji(codePoint)) {
                sb.append("[e]").append(Integer.toHexString(codePoint).toLowerCase(Locale.US)).append("[/e]");
            } else {
                sb.appendCodePoint(codePoint);
            }
            i += Character.charCount(codePoint);
        }
        return sb.toString();
    }

    /**
     * 把 "[e]码点[/e]" 转回表情字符
     */
    public static String demojizedText(String text) {
        if (text == null) {
            return null;
        }
        Matcher matcher = CODE.matcher(text);
        StringBuffer sb = new StringBuffer(text.length());
        while (matcher.find()) {
            // At most six hex digits, so parseInt cannot overflow; values above U+10FFFF fail
            // isValidCodePoint and the marker is kept as written.
            int codePoint = Integer.parseInt(matcher.group(1), 16);
            String replacement = Character.isValidCodePoint(codePoint)
                    ? new String(Character.toChars(codePoint)) : matcher.group();
            // quoteReplacement keeps a "$" or "\" in the replacement from being read as a group
            // reference.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    /**
     * 表情：补充平面的符号（如 U+1F604），以及杂项符号和装饰符号（U+2600-U+27BF）
     */
    private static boolean isEmoji(int codePoint) {
        if (codePoint >= 0x2600 && codePoint <= 0x27BF) {
            return true;
        }
        // Above U+FFFF, only OTHER_SYMBOL characters count, so supplementary letters and digits
        // are left alone.
        return codePoint > 0xFFFF && Character.getType(codePoint) == Character.OTHER_SYMBOL;
    }
}
