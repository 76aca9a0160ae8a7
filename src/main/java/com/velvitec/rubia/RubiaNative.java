/*
 * Singleton JNI bridge: loading this class loads hyrax and then rubia_jni, and only then can init,
 * run, setEnv and shutdown be called.
 */
package com.velvitec.rubia;

public final class RubiaNative {
    public static final RubiaNative instance = new RubiaNative();

    static {
        System.loadLibrary("hyrax");
        System.loadLibrary("rubia_jni");
    }

    public final native int init(String configPath, String logOptionsJson);

    public final native int run(String tunFd);

    public final native void setEnv(String key, String value);

    public final native void shutdown();
}
