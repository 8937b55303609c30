/*
 * Stateless string checks and conversions: blank, email and mobile-number tests on precompiled
 * patterns, millisecond durations to clock text, and regex-based removal of HTML tags and
 * extraction of the first image source.
 */
package cn.drasato.xxt.utils;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 字符串工具
 */
public class StringUtils {

    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
    /**
     * Eleven digits: a leading 1, then a digit from 3 to 9, then nine more.
     */
    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");
    /**
     * Captures the src value, quoted or not, up to the next quote, whitespace or '>'.
     */
    private static final Pattern IMG_SRC = Pattern.compile(
            "<img\\b[^>]*?\\bsrc\\s*=\\s*['\"]?([^'\"\\s>]+)", Pattern.CASE_INSENSITIVE);

    /**
     * null、空串或只有空白字符时为 true
     */
    public static boolean isBlank(String str) {
        return str == null || str.trim().length() == 0;
    }

    /**
     * 是否为邮箱地址
     */
    public static boolean isEmail(String str) {
        // Input is trimmed first, so surrounding spaces still match; null gives false.
        return str != null && EMAIL.matcher(str.trim()).matches();
    }

    /**
     * 是否为手机号（11 位，以 1 开头）
     */
    public static boolean isMobileNum(String str) {
        return str != null && MOBILE.matcher(str.trim()).matches();
    }

    /**
     * 毫秒转为 "mm:ss"，满一小时为 "hh:mm:ss"
     */
    public static String generateTime(long time) {
        // E.g. 3,725,000 ms is 3725 s, or 1 hour, 2 minutes and 5 seconds, giving "01:02:05";
        // 65,000 ms gives "01:05".
        long totalSeconds = time / 1000;
        long seconds = totalSeconds % 60;
        long minutes = (totalSeconds / 60) % 60;
        long hours = totalSeconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    /**
     * 毫秒转为 "mm:ss"（分钟不进位为小时），至少 5 个字符
     */
    public static String converLongTimeToStr(long time) {
        long totalSeconds = time / 1000;
        // Minutes keep counting past 59: 3,725,000 ms gives "62:05".
        return String.format(Locale.US, "%02d:%02d", totalSeconds / 60, totalSeconds % 60);
    }

    /**
     * 去掉 HTML 标签（以及 script、style 的内容），只留文字
     */
    public static String delHTMLTag(String html) {
        if (html == null) {
            return null;
        }
        // Script and style blocks are removed with their content before other tags, or their code
        // would be left as text; (?is) ignores case and lets . span line breaks. Entities such as
        // &amp; are left as written.
        String text = html.replaceAll("(?is)<script[^>]*?>.*?</script>", "");
        text = text.replaceAll("(?is)<style[^>]*?>.*?</style>", "");
        text = text.replaceAll("(?s)<[^>]+>", "");
        return text.trim();
    }

    /**
     * 取 HTML 中第一张图片（&lt;img&gt;）的 src，没有时为 null
     */
    public static String getImgUrl(String html) {
        if (html == null) {
            return null;
        }
        Matcher matcher = IMG_SRC.matcher(html);
        // Only the first match is used.
        return matcher.find() ? matcher.group(1) : null;
    }
}
