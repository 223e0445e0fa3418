// Stand-in for the WebRTC media engine, called members only. The engine is not rebuilt here.
package org.webrtc;

public class EglBase {
    public interface Context {
    }

    private final Context context = new Context() {};

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }

    public void release() {
    }
}
