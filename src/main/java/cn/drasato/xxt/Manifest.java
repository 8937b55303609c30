package cn.drasato.xxt;

/**
  * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    /**
     * Name of the custom push-message permission; it has to match the name declared for the app.
     */
    public static final class permission {
        public static final String JPUSH_MESSAGE="cn.drasato.xxt.permission.JPUSH_MESSAGE";
    }
}
