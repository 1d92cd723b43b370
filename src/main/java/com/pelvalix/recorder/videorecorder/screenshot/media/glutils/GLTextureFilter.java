/*
 * Compiles a shader pair for either an external OES texture or a plain 2D texture, then draws that
 * texture over the current viewport as a four-vertex strip. The constructor picks the target,
 * fills the fragment shader's placeholders and caches the attribute and uniform locations. draw
 * binds these on each call and unbinds them afterwards, so it leaves no program or texture bound.
 * Rotation is applied by swapping the texture-coordinate buffer, and texMatrix is applied on top
 * of it in the vertex shader. Every call, release included, needs this context or one sharing with
 * it to be current.
 */
package com.pelvalix.recorder.videorecorder.screenshot.media.glutils;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.pelvalix.recorder.videorecorder.screenshot.media.glutils.GL2DHelper.TextureCoordinateHelper;
import com.pelvalix.recorder.videorecorder.screenshot.media.glutils.GL2DHelper.VertexHelper;

import java.nio.FloatBuffer;

/**
 * Draws a texture (an external OES one, such as a SurfaceTexture's, or a plain 2D one) over the
 * whole current surface, turned by its rotation mode.
 */
public class GLTextureFilter {
    /**
     * Only x,y are fed for each attribute, so GL fills them out to (x,y,0,1) and (u,v,0,1) before
     * uTexMatrix multiplies the texture pair.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uTexMatrix;\n"
                    + "attribute vec4 aPosition;\n"
                    + "attribute vec4 aTextureCoord;\n"
                    + "varying vec2 vTextureCoord;\n"
                    + "void main() {\n"
                    + "    gl_Position = aPosition;\n"
                    + "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n"
                    + "}\n";
    /**
     * The first %s takes the extension line, which must come before other statements; the second
     * takes the sampler type. The 2D form leaves the first empty and uses sampler2D.
     */
    private static final String FRAGMENT_SHADER =
            "%s"
                    + "precision mediump float;\n"
                    + "varying vec2 vTextureCoord;\n"
                    + "uniform %s sTexture;\n"
                    + "void main() {\n"
                    + "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
                    + "}\n";

    /**
     * Every bind and parameter call uses this target, so the textures drawn must be of the kind
     * chosen at construction.
     */
    private final int target;
    private final int program;
    private final int positionLocation;
    private final int textureCoordLocation;
    private final int texMatrixLocation;
    /**
     * The positions stay fixed for the object's life; only textureCoords changes, with the
     * rotation mode.
     */
    private final FloatBuffer vertices = GL2DHelper.toBuffer(VertexHelper.FULL_RECT);
    private FloatBuffer textureCoords = GL2DHelper.toBuffer(
            TextureCoordinateHelper.getCoordinates(TextureCoordinateHelper.RotationMode.kNoRotation));

    public GLTextureFilter(boolean isOES) {
        target = isOES ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GLES20.GL_TEXTURE_2D;
        program = GL2DHelper.loadProgram(VERTEX_SHADER, isOES
                ? String.format(FRAGMENT_SHADER, "#extension GL_OES_EGL_image_external : require\n", "samplerExternalOES")
                : String.format(FRAGMENT_SHADER, "", "sampler2D"));
        positionLocation = GLES20.glGetAttribLocation(program, "aPosition");
        textureCoordLocation = GLES20.glGetAttribLocation(program, "aTextureCoord");
        texMatrixLocation = GLES20.glGetUniformLocation(program, "uTexMatrix");
    }

    /**
     * Uses this filter's target with linear filtering and edge clamping. No image storage is
     * allocated here, so the caller must fill the texture, and it is left bound.
     */
    public int createTexture() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(target, textures[0]);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return textures[0];
    }

    public void draw(int textureId, float[] texMatrix, int offset) {
        GLES20.glUseProgram(program);
        // Reads 16 floats starting at offset, column-major since transpose is false.
        GLES20.glUniformMatrix4fv(texMatrixLocation, 1, false, texMatrix, offset);
        GLES20.glEnableVertexAttribArray(positionLocation);
        // A stride of 8 bytes is two 4-byte floats per vertex, matching the x,y and u,v pairs.
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 8, vertices);
        GLES20.glEnableVertexAttribArray(textureCoordLocation);
        GLES20.glVertexAttribPointer(textureCoordLocation, 2, GLES20.GL_FLOAT, false, 8, textureCoords);
        // Unit 0 is used because sTexture is never set, and sampler uniforms start at 0.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(target, textureId);
        // Four vertices drawn as a strip make the triangles BL-BR-TL and BR-TL-TR.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(textureCoordLocation);
        GLES20.glBindTexture(target, 0);
        GLES20.glUseProgram(0);
    }

    /**
     * Only stretching is done, so the picture always fills the surface.
     */
    public VertexHelper.ImageFillMode getFillMode() {
        return VertexHelper.ImageFillMode.kFillModeStretch;
    }

    /**
     * Stretching fills a surface of any size, so the size is not needed.
     */
    public void setDisplaySize(int width, int height) {
    }

    /**
     * Builds a new direct buffer on each call, which the next draw reads.
     */
    public void setRotationMode(TextureCoordinateHelper.RotationMode mode) {
        textureCoords = GL2DHelper.toBuffer(TextureCoordinateHelper.getCoordinates(mode));
    }

    /**
     * Only the program is deleted; textures from createTexture are left for the caller to delete.
     */
    public void release() {
        GLES20.glDeleteProgram(program);
    }
}
