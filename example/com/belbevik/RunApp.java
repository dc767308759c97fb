/*
 * Starts the app's launcher activity under Robolectric with native graphics, lets the main looper
 * run so the splash can finish, then draws the activity's decor view into a bitmap and writes it
 * as a PNG under target/screens. The single test method does these steps in this order and prints
 * where the file went. The screenshot is taken from the activity that was launched.
 */
package com.belbevik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * The host's part of running the app on this machine, where Robolectric stands in for the phone:
 * start the manifest's launcher activity, let the splash pass, save the screen as a PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

	@Test
	public void run() throws Exception {
		// The launch intent comes from the manifest through the package manager. The class named
		// by its component is loaded by name, so any launcher activity works. With no launcher
		// declared the intent is null and the next line throws.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		// setup() takes the activity through create, start and resume, and visible() attaches its
		// window, so the decor view has a laid-out size to draw.
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().visible().get();

		// the splash shows for a second
		for (int i = 0; i < 40; i++) {
			// Each pass sleeps 50 ms of real time, letting other threads progress, then advances
			// the paused main looper by 50 ms; 40 passes give 2000 ms of looper time, enough to
			// cover the splash delay.
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}

		View screen = activity.getWindow().getDecorView();
		// The width and height are the laid-out size of the decor view; createBitmap throws if
		// either is zero.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		// The file is named after the activity's simple class name, so each run overwrites the
		// same PNG; PNG is lossless, so the quality argument 100 has no effect.
		try (OutputStream out = new FileOutputStream(new File(dir, activity.getClass().getSimpleName() + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen saved: " + new File(dir, activity.getClass().getSimpleName() + ".png").getAbsolutePath());
	}
}
