/*
 * Builds GLES 2 programs from shader source and supplies the vertex and texture-coordinate arrays
 * for a full-surface quad. loadProgram compiles both shaders through loadShader and links them,
 * throwing with the GL info log on failure. toBuffer copies float arrays into direct, native-order
 * buffers that GLES20 attribute pointers can read. FULL_RECT and each getCoordinates array list
 * corners in the same order, so the i-th texture pair is sampled at the i-th corner of the strip.
 * Every call needs a GL context current on the calling thread.
 */
package com.pelvalix.recorder.videorecorder.screenshot.media.glutils;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * GLES 2 helpers for drawing a texture on a full-surface quad.
 */
public class GL2DHelper {

    /**
     * The shaders stay attached to the returned program. A compile error throws from loadShader
     * before linking, and a link error throws here.
     */
    public static int loadProgram(String vertexSource, String fragmentSource) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, vertexSource));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource));
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            throw new RuntimeException("link failed: " + GLES20.glGetProgramInfoLog(program));
        }
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        // A failed compile reports status 0, so any nonzero status is taken as success.
        if (status[0] == 0) {
            throw new RuntimeException("compile failed: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    public static FloatBuffer toBuffer(float[] values) {
        // Four bytes per float, so 8 values give a 32-byte buffer. The buffer is direct and in
        // native byte order, as GLES20 pointer calls need.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // Rewinding to 0 makes GL read from the first value rather than from where put stopped.
        buffer.put(values).position(0);
        return buffer;
    }

    /**
     * The quad's corners: bottom left, bottom right, top left, top right.
     */
    public static class VertexHelper {
        /**
         * Clip-space x,y pairs in triangle-strip order: (-1,-1), (1,-1), (-1,1), (1,1). The strip
         * makes two triangles that cover the whole viewport.
         */
        public static final float[] FULL_RECT = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};

        public enum ImageFillMode {
            kFillModeStretch
        }
    }

    /**
     * Texture coordinates for the quad's corners, turned by a rotation of the picture.
     */
    public static class TextureCoordinateHelper {

        public enum RotationMode {
            kNoRotation, kRotateLeft, kRotateRight, kRotate180
        }

        /**
         * Each array gives u,v for the four FULL_RECT corners in the same order. For kRotate180,
         * bottom left gets (1,1) and top right gets (0,0). For kRotateLeft, bottom left gets
         * (1,0). kNoRotation maps the corners straight to (0,0)..(1,1).
         */
        public static float[] getCoordinates(RotationMode mode) {
            switch (mode) {
                case kRotateLeft:
                    return new float[]{1f, 0f, 1f, 1f, 0f, 0f, 0f, 1f};
                case kRotateRight:
                    return new float[]{0f, 1f, 0f, 0f, 1f, 1f, 1f, 0f};
                case kRotate180:
                    return new float[]{1f, 1f, 0f, 1f, 1f, 0f, 0f, 0f};
                default:
                    return new float[]{0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};
            }
        }
    }
}
