/*
 * Reports the device's maximum OpenGL ES texture size without needing a window.
 * getMaxTextureSizeOffscreen initializes the default EGL display and picks an RGBA8888,
 * ES2-renderable config. It then creates a context and a 1x1 pbuffer surface and makes them
 * current, so that a GL query can run on this thread. After calling getMaxTextureSize, it unbinds
 * and releases everything. Each failed EGL step logs the EGL error code and throws a
 * RuntimeException.
 */
package com.melsadex.join.homed.stb.util;

import android.opengl.EGL14;
import android.opengl.GLES20;
import android.util.Log;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class TextureSizeDetector {
    private static final String TAG = "TextureSizeDetector";

    /**
     * Needs a current GL context on the calling thread, which getMaxTextureSizeOffscreen sets up
     * first.
     */
    private static int getMaxTextureSize() {
        // Starts at 0, so if the query writes nothing the method returns 0.
        int[] maxTextureSize = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            // The error is only logged; the value is still returned.
            Log.e(TAG, "OpenGL ES error: " + error);
        }
        return maxTextureSize[0];
    }

    public static int getMaxTextureSizeOffscreen() {
        EGL10 egl = (EGL10) EGLContext.getEGL();
        EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

        // 初始化EGL
        int[] version = new int[2];
        if (!egl.eglInitialize(display, version)) {
            int error = egl.eglGetError();
            Log.e(TAG, "EGL initialization failed: " + error);
            throw new RuntimeException("EGL initialization failed");
        } else {
            Log.d(TAG, "EGL initialized: " + version[0] + "." + version[1]);
        }

        // 选择EGL配置
        int[] configAttribs = {
                EGL10.EGL_RED_SIZE, 8,
                EGL10.EGL_GREEN_SIZE, 8,
                EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_ALPHA_SIZE, 8,
                EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL10.EGL_NONE
        };
        // Only the first matching config is requested and used.
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        if (!egl.eglChooseConfig(display, configAttribs, configs, 1, numConfigs)) {
            int error = egl.eglGetError();
            Log.e(TAG, "EGL config selection failed: " + error);
            throw new RuntimeException("EGL config selection failed");
        }
        EGLConfig config = configs[0];

        // 创建EGL上下文
        int[] contextAttribs = {EGL10.EGL_NONE};
        EGLContext context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT,
                contextAttribs);
        if (context == EGL10.EGL_NO_CONTEXT) {
            int error = egl.eglGetError();
            Log.e(TAG, "EGL context creation failed: " + error);
            throw new RuntimeException("EGL context creation failed");
        } else {
            Log.d(TAG, "EGL context created");
        }

        // 创建EGL surface
        int[] surfaceAttribs = {EGL10.EGL_WIDTH, 1, EGL10.EGL_HEIGHT, 1, EGL10.EGL_NONE};
        EGLSurface surface = egl.eglCreatePbufferSurface(display, config, surfaceAttribs);
        if (surface == EGL10.EGL_NO_SURFACE) {
            int error = egl.eglGetError();
            Log.e(TAG, "EGL surface creation failed: " + error);
            throw new RuntimeException("EGL surface creation failed");
        } else {
            Log.d(TAG, "EGL surface created");
        }

        // 使能当前上下文
        if (!egl.eglMakeCurrent(display, surface, surface, context)) {
            int error = egl.eglGetError();
            Log.e(TAG, "EGL make current failed: " + error);
            throw new RuntimeException("EGL make current failed");
        } else {
            Log.d(TAG, "EGL context made current");
        }

        // 查询最大纹理尺寸
        int maxTextureSize = getMaxTextureSize();
        Log.d(TAG, "Max texture size: " + maxTextureSize);

        // 释放资源
        egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE,
                EGL10.EGL_NO_CONTEXT);
        egl.eglDestroySurface(display, surface);
        egl.eglDestroyContext(display, context);
        egl.eglTerminate(display);

        return maxTextureSize;
    }
}
