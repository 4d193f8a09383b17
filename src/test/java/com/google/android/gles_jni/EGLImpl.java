package com.google.android.gles_jni;

/**
 * Test class path only. The platform's EGLImpl sets itself up with native EGL, which Robolectric
 * lacks, and EGLContext makes one when its class loads. The EGL tests hand in their own EGL10.
 */
public class EGLImpl {
}
