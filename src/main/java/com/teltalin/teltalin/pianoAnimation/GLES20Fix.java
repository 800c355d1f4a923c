package com.teltalin.teltalin.pianoAnimation;

/**
 * Native replacements for GLES20 buffer, attribute and draw calls,
 * provided by the "fix-GLES20" library.
 */
public class GLES20Fix {

    // Prevent this class from being instantiated
    private GLES20Fix() {}

    static {
        // The native library loads once, when the class is first used. If loading fails, an
        // UnsatisfiedLinkError is thrown and no method here is usable.
        System.loadLibrary("fix-GLES20");
    }

    public static native void glBufferData(int target, float[] data, int dataOffset, int size, int usage);

    public static native void glBufferDataDiscard(int target, int size, int usage);

    public static native void glBufferSubData(int target, int offset, float[] data, int dataOffset, int size);

    /**
     * The last argument is an int offset into the bound buffer, not a client-side Buffer.
     */
    public static native void glVertexAttribPointer(int attributeId, int size, int type, boolean normalized, int stride, int offset);

    public static native void glDrawElements(int mode, int count, int type, int offset);

    public static native void glByteBufferData(int target, byte[] data, int dataOffset, int size, int usage);

    public static native void glByteBufferSubData(int target, int offset, byte[] data, int dataOffset, int size);
}
