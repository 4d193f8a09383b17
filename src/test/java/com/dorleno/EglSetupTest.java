/*
 * Calls the surface view's EGL config chooser and context factory with an EGL10 built as a dynamic
 * proxy, so no native EGL is needed. The proxy records the calls it cares about as strings in
 * calls and answers attribute queries from each Config's map. On eglGetError it returns the codes
 * queued in errors, then success. The chooser and factory are read by reflection from a set-up
 * activity's surface view.
 */
package com.dorleno;

import static com.dorleno.GameActivityTest.field;
import static org.junit.Assert.*;

import android.opengl.GLSurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Proxy;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

/** Plays the GL thread's part: calls the surface view's chooser and factory with a fake EGL. */
@RunWith(RobolectricTestRunner.class)
public class EglSetupTest {
	private final List<String> calls = new ArrayList<>();
	private final ArrayDeque<Integer> errors = new ArrayDeque<>();
	private final EGLDisplay display = new EGLDisplay() {};
	/**
	 * The factory's result and destroyContext's argument are compared with this object by
	 * identity.
	 */
	private final EGLContext context = new EGLContext() {
		@Override
		public javax.microedition.khronos.opengles.GL getGL() { return null; }
	};

	private static final class Config extends EGLConfig {
		/**
		 * Attributes missing from the map read as 0 through getOrDefault in the proxy.
		 */
		final Map<Integer, Integer> attribs;

		Config(int r, int g, int b, int a) {
			attribs = Map.of(EGL10.EGL_RED_SIZE, r, EGL10.EGL_GREEN_SIZE, g, EGL10.EGL_BLUE_SIZE, b,
					EGL10.EGL_ALPHA_SIZE, a);
		}
	}

	private EGL10 egl(EGLConfig... configs) {
		return (EGL10) Proxy.newProxyInstance(EGL10.class.getClassLoader(), new Class<?>[] {EGL10.class},
				(proxy, m, args) -> {
					switch (m.getName()) {
					case "eglChooseConfig":
						// Here args[1] is the requested attribute list, args[2] the config array
						// and args[4] the count out-parameter.
						calls.add("choose " + Arrays.toString((int[]) args[1]));
						((int[]) args[4])[0] = configs.length;
						// A null array asks only for the count, so the copy is skipped and just
						// the count is written.
						if (args[2] != null) System.arraycopy(configs, 0, args[2], 0, configs.length);
						return true;
					case "eglGetConfigAttrib":
						((int[]) args[3])[0] = ((Config) args[1]).attribs.getOrDefault((Integer) args[2], 0);
						return true;
					case "eglGetError":
						// Each queued code is returned once; after that EGL_SUCCESS.
						return errors.isEmpty() ? EGL10.EGL_SUCCESS : errors.poll();
					case "eglCreateContext":
						calls.add("create " + Arrays.toString((int[]) args[3]));
						return context;
					case "eglDestroyContext":
						calls.add("destroy " + (args[1] == context));
						return true;
					}
					// Any other EGL method fails the test, so an unexpected call shows up at once.
					throw new AssertionError(m.getName());
				});
	}

	private static Object fromSurfaceView(String name) throws Exception {
		GameActivity a = Robolectric.buildActivity(GameActivity.class).setup().get();
		return field(a.surfaceView, name);
	}

	@Test
	public void configChooserPicksFirstExactRgb565AndFailsWithoutConfigs() throws Exception {
		GLSurfaceView.EGLConfigChooser chooser = (GLSurfaceView.EGLConfigChooser) fromSurfaceView("mEGLConfigChooser");
		Config rgb565 = new Config(5, 6, 5, 0);
		EGL10 egl = egl(new Config(8, 8, 8, 8), new Config(5, 6, 5, 8), rgb565, new Config(5, 6, 5, 0));
		// Two candidates are exact 5-6-5 with alpha 0. assertSame proves the earlier one wins over
		// 8-8-8-8, over 5-6-5 with alpha, and over the later duplicate.
		assertSame(rgb565, chooser.chooseConfig(egl, display));
		// R4 G4 B4 at least, with EGL_RENDERABLE_TYPE ES 2.
		assertEquals("choose [12324, 4, 12323, 4, 12322, 4, 12352, 4, 12344]", calls.get(0));
		// A lone 8-8-8-0 config matches nothing and gives null. With no configs at all the chooser
		// throws.
		assertNull(chooser.chooseConfig(egl(new Config(8, 8, 8, 0)), display));
		assertThrows(IllegalArgumentException.class, () -> chooser.chooseConfig(egl(), display));
	}

	@Test
	public void contextFactoryCreatesEs2ContextAndLogsEglErrors() throws Exception {
		GLSurfaceView.EGLContextFactory factory = (GLSurfaceView.EGLContextFactory) fromSurfaceView("mEGLContextFactory");
		// The factory checks for errors before creating the context. This queued code must reach
		// the error log under tag 2400, once.
		errors.add(0x3001);
		EGL10 egl = egl();
		EGLContext created = factory.createContext(egl, display, new Config(5, 6, 5, 0));
		assertSame(context, created);
		assertEquals("create [12440, 2, 12344]", calls.get(0));
		List<String> logged = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("2400"))
			if (item.type == android.util.Log.ERROR) logged.add(item.msg);
		assertEquals(List.of("Before eglCreateContext: EGL error: 0x3001"), logged);

		// destroyContext must hand the very context it created to eglDestroyContext.
		factory.destroyContext(egl, display, created);
		assertEquals("destroy true", calls.get(1));
	}
}
