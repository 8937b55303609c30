/*
 * Holds process-wide state in public static fields: a list of selected image paths and a boolean
 * flag.
 */
package cn.drasato.xxt.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 已选图片的共享存放处（最多 9 张）
 */
public class Bimp {
    public static boolean act_bool = true;
    /** 已选图片的路径 */
    public static List<String> drr = new ArrayList<String>();
}
