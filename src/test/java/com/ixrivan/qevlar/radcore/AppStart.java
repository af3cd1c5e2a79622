/*
 * Robolectric run of the launcher screen with native graphics. It starts a QuizServer, marks
 * external storage as mounted and builds SessionListActivity. It waits until the list has rows,
 * then measures, lays out and draws the window's decor view into a 720 by 1280 ARGB bitmap. The
 * bitmap is saved as a PNG, and the printTexts walk prints every visible text view's text.
 */
package com.ixrivan.qevlar.radcore;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Environment;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixrivan.library.qevlar.SessionListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.FileOutputStream;

import quizserver.QuizServer;

/**
 * The start: the manifest's application, then the launcher screen, against the stand-in server.
 * Writes the screen to target/start-screen.png and prints its texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		QuizServer server = AppRun.startServer();
		// Storage is marked mounted before the activity is built, so any check made while the
		// activity is created already sees it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Activity activity = Robolectric.buildActivity(SessionListActivity.class).setup().get();
		AppRun.waitFor(() -> ((SessionListActivity) activity).getListView().getCount() > 0);
		View screen = activity.getWindow().getDecorView();
		// Exact measure specs force the decor view to 720 by 1280, the same size as the bitmap, so
		// the drawing fills the bitmap without scaling.
		screen.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 720, 1280);
		Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and the target folder must already exist,
		// or FileOutputStream throws and the test fails.
		try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		printTexts(screen);
		server.stop();
	}

	/**
	 * Depth-first walk that prints a parent before its children. isShown skips text views that are
	 * hidden themselves or through an ancestor.
	 */
	private static void printTexts(View view) {
		if (view instanceof TextView && view.isShown()) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
