package com.google.android.gles_jni;

/**
 * Test class path only. The platform's GLImpl sets itself up with native GL, which Robolectric
 * lacks, and EGL10.EGL_NO_CONTEXT makes one when EGL10 loads.
 */
public class GLImpl {
}
