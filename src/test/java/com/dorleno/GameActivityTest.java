/*
 * Drives GameActivity under Robolectric and plays the GL thread's part by calling the renderer
 * directly with proxy GL10 objects. Each call reaching l is read back from the log under the tag
 * engine, so tests assert the exact sequence of calls. Messages on the main looper run only when a
 * test idles it, which lets tests check state before and after messages 2 and 3. Statics on
 * GameActivity and the renderer outlive each activity, so they are reset before every test.
 */
package com.dorleno;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.microedition.khronos.opengles.GL10;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
	private ActivityController<GameActivity> controller;

	@Before
	public void reset() {
		// Without this, a SurfaceTexture or layout type left by an earlier test in the same class
		// loader would carry into the next.
		GameSurfaceView.GameRenderer.surfaceTexture = null;
		GameActivity.handler = null;
		GameActivity.keyLayoutType = 0;
	}

	private GameActivity start() {
		controller = Robolectric.buildActivity(GameActivity.class).setup();
		return controller.get();
	}

	/** The engine stand-in's calls whose text matches regex, in order. */
	static List<String> engine(String regex) {
		List<String> calls = new ArrayList<>();
		// Collects every matching line logged so far in the test, so lists only grow and callers
		// compare sizes or indices.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("engine"))
			if (item.msg.matches(regex)) calls.add(item.msg);
		return calls;
	}

	static Object field(Object o, String name) throws Exception {
		// Walks up from the runtime class so private fields of GLSurfaceView or SurfaceTexture are
		// found. A name missing everywhere rethrows NoSuchFieldException once Object is reached.
		for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				if (c.getSuperclass() == null) throw e;
			}
		}
	}

	/** A GL10 whose glGenTextures hands out the given id. */
	static GL10 gl(int texture) {
		return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
				(proxy, m, args) -> {
					// All other GL calls do nothing and return null.
					if (m.getName().equals("glGenTextures")) ((int[]) args[1])[0] = texture;
					return null;
				});
	}

	private static GameSurfaceView.GameRenderer renderer(GameActivity a) throws Exception {
		return (GameSurfaceView.GameRenderer) field(a.surfaceView, "mRenderer");
	}

	/** Plays the GL thread's onSurfaceCreated, then lets the handler answer message 3. */
	private static void surfaceReady(GameActivity a) throws Exception {
		renderer(a).onSurfaceCreated(gl(7), null);
		shadowOf(getMainLooper()).idle();
	}

	private static MotionEvent touch(int action, View... keys) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[keys.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[keys.length];
		for (int i = 0; i < keys.length; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			// Each pointer sits at its key's centre in container coordinates, so dispatching
			// through the container hits that key.
			coords[i].x = keys[i].getLeft() + keys[i].getWidth() / 2f;
			coords[i].y = keys[i].getTop() + keys[i].getHeight() / 2f;
		}
		return MotionEvent.obtain(0, 0, action, keys.length, props, coords, 0, 0, 1, 1, 0, 0,
				InputDevice.SOURCE_TOUCHSCREEN, 0);
	}

	@Test
	public void launcherStartsGameScreen() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.champion.archer");
		assertEquals(GameActivity.class.getName(), launch.getComponent().getClassName());
		controller = Robolectric.buildActivity(GameActivity.class, launch).setup();
		GameActivity a = controller.get();

		FrameLayout content = a.findViewById(android.R.id.content);
		FrameLayout container = (FrameLayout) content.getChildAt(0);
		assertSame(a.surfaceView, container.getChildAt(0));
		assertNotNull(GameActivity.handler);
		// The surface view draws only on request, and the chooser and factory are the game's own
		// classes, checked by simple name.
		assertEquals(GLSurfaceView.RENDERMODE_WHEN_DIRTY, a.surfaceView.getRenderMode());
		assertTrue(renderer(a) instanceof GameSurfaceView.GameRenderer);
		assertEquals("ConfigChooser", field(a.surfaceView, "mEGLConfigChooser").getClass().getSimpleName());
		assertEquals("ContextFactory", field(a.surfaceView, "mEGLContextFactory").getClass().getSimpleName());
		// No surface was created, so there is no SurfaceTexture to release.
		controller.pause().stop().destroy();
	}

	@Test
	public void surfaceReadyHandsTextureToEngineThenShowsKeys() throws Exception {
		GameActivity a = start();
		renderer(a).onSurfaceCreated(gl(7), null);
		SurfaceTexture st = GameSurfaceView.GameRenderer.surfaceTexture;
		// e receives null, texture id 7 from gl(7), and the new SurfaceTexture. The keys wait,
		// because message 3 is still queued.
		assertEquals(List.of("e(null, 7, " + st + ")"), engine("e\\(.*"));
		assertTrue(a.keyPad.keyLayouts.isEmpty());
		shadowOf(getMainLooper()).idle();
		assertEquals(6, a.keyPad.keyLayouts.size());

		// Paused, the keys go; the re-created surface keeps its SurfaceTexture and shows them again.
		controller.pause();
		assertTrue(a.keyPad.keyLayouts.isEmpty());
		controller.resume();
		surfaceReady(a);
		assertSame(st, GameSurfaceView.GameRenderer.surfaceTexture);
		// On re-creation the texture argument is 0, not a new id, even though gl(7) would hand out
		// 7.
		assertEquals("e(null, 0, " + st + ")", engine("e\\(.*").get(1));
		assertEquals(6, a.keyPad.keyLayouts.size());
	}

	@Test
	@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
	public void layoutZeroPlacesSixKeysScaledToScreen() throws Exception {
		GameActivity a = start();
		surfaceReady(a);
		// keySize 160 and keyOffset 40 at 1280 px give 240 and 60 at 1920 px.
		int left = Gravity.BOTTOM | Gravity.LEFT, right = Gravity.BOTTOM | Gravity.RIGHT;
		// The first four form a cross on the left: the centre column at 300 (offset 60 plus one
		// 240 key), with arms at 60 and 540. On the right, key 51 sits 360 up (60 + 240 + 60)
		// above key 47.
		int[][] expected = { // keyCode, gravity, side margin, bottom margin
				{97, left, 60, 300}, {100, left, 540, 300}, {119, left, 300, 540}, {115, left, 300, 60},
				{51, right, 60, 360}, {47, right, 60, 60}};
		FrameLayout container = (FrameLayout) a.surfaceView.getParent();
		assertEquals(expected.length, a.keyPad.keyLayouts.size());
		for (int i = 0; i < expected.length; i++) {
			KeyPad.KeyLayout key = a.keyPad.keyLayouts.get(i);
			FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) key.getLayoutParams();
			assertSame(container, key.getParent());
			assertEquals(expected[i][0], key.keyCode);
			assertEquals(expected[i][1], p.gravity);
			assertEquals(expected[i][2], p.gravity == left ? p.leftMargin : p.rightMargin);
			assertEquals(expected[i][3], p.bottomMargin);
			assertEquals(240, p.width);
			assertEquals(240, p.height);
		}
	}

	@Test
	public void eachLayoutTypePlacesItsKeysAfterHide() throws Exception {
		GameActivity a = start();
		surfaceReady(a);
		FrameLayout container = (FrameLayout) a.surfaceView.getParent();
		// Key counts for layout types 0 to 10. Type 10 places no keys.
		int[] counts = {6, 6, 4, 4, 4, 4, 3, 3, 5, 2, 0};
		for (int type = 0; type < counts.length; type++) {
			a.keyPad.hideKeys();
			// Only the surface view is left after hideKeys.
			assertEquals(1, container.getChildCount());
			GameActivity.keyLayoutType = type;
			a.keyPad.showKeys();
			assertEquals("type " + type, counts[type], a.keyPad.keyLayouts.size());
			assertEquals(1 + counts[type], container.getChildCount());
		}
		// The pad stays laid out until hideKeys, even with no keys.
		GameActivity.keyLayoutType = 0;
		a.keyPad.showKeys();
		assertEquals(1, container.getChildCount());
	}

	@Test
	public void touchPressesThenReleasesKeyAheadOfWaitingMessages() throws Exception {
		GameActivity a = start();
		surfaceReady(a);
		FrameLayout container = (FrameLayout) a.surfaceView.getParent();
		KeyPad.KeyLayout left = a.keyPad.keyLayouts.get(0);
		int size = left.getLayoutParams().width;
		int[] keyCallsBefore = new int[1];
		// Queued before the touch, this records how many k lines came before it; 1 means the press
		// message jumped ahead of it.
		GameActivity.handler.post(() -> keyCallsBefore[0] = engine("k.*").size());

		container.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, left));
		// A pressed key shrinks by 4 px each way and regains its size on release, before the
		// looper runs.
		assertEquals(size - 4, left.getLayoutParams().width);
		assertEquals(size - 4, left.getLayoutParams().height);
		shadowOf(getMainLooper()).idle();
		assertEquals(1, keyCallsBefore[0]);

		container.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, left));
		assertEquals(size, left.getLayoutParams().width);
		shadowOf(getMainLooper()).idle();
		// Key 97 is the first key of layout 0, sent with pressed 1, then 0.
		assertEquals(List.of("k(0, 0, 97, 1, 1)", "k(0, 0, 97, 1, 0)"), engine("k.*"));
	}

	@Test
	public void severalKeysPressAtOnceAndCancelReleasesThem() throws Exception {
		GameActivity a = start();
		surfaceReady(a);
		FrameLayout container = (FrameLayout) a.surfaceView.getParent();
		// Index 4 in layout 0 is key code 51, on the right.
		KeyPad.KeyLayout left = a.keyPad.keyLayouts.get(0), test0 = a.keyPad.keyLayouts.get(4);
		int size = left.getLayoutParams().width;

		container.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, left));
		shadowOf(getMainLooper()).idle();
		// The second finger's down carries pointer index 1 in the action's index bits.
		container.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN
				| (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), left, test0));
		container.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, left, test0));
		shadowOf(getMainLooper()).idle();
		assertEquals(size - 4, left.getLayoutParams().width);
		assertEquals(size - 4, test0.getLayoutParams().width);
		// The MOVE adds no repeat presses; each held key is sent once.
		assertEquals(List.of("k(0, 0, 97, 1, 1)", "k(0, 0, 51, 1, 1)"), engine("k.*"));

		container.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, left, test0));
		assertEquals(size, left.getLayoutParams().width);
		assertEquals(size, test0.getLayoutParams().width);
		shadowOf(getMainLooper()).idle();
		// Cancel releases both keys; compared as a set, so their order is not checked.
		assertEquals(Set.of("k(0, 0, 97, 1, 0)", "k(0, 0, 51, 1, 0)"), Set.copyOf(engine("k.*0\\)")));
	}

	@Test
	public void framesDrawOnceArrivedAndDestroyReleasesSurfaceTexture() throws Exception {
		GameActivity a = start();
		GameSurfaceView.GameRenderer r = renderer(a);
		r.onSurfaceCreated(gl(7), null);
		r.onDrawFrame(gl(0));
		// Before any frame has arrived, drawing calls nothing.
		assertTrue(engine("p.*").isEmpty());

		SurfaceTexture st = GameSurfaceView.GameRenderer.surfaceTexture;
		r.onFrameAvailable(st);
		r.onDrawFrame(gl(0));
		r.onDrawFrame(gl(0));
		// One onFrameAvailable gives one n, after which every draw calls p.
		assertEquals(List.of("n()", "p()", "p()"), engine("[np].*"));

		// The SurfaceTexture's frame handler is set while the surface lives. Destroy clears it
		// along with the static field.
		assertNotNull(field(st, "mOnFrameAvailableHandler"));
		controller.pause().stop().destroy();
		assertNull(GameSurfaceView.GameRenderer.surfaceTexture);
		assertNull(field(st, "mOnFrameAvailableHandler"));
	}
}
