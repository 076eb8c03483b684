package com.dalrelio.puzzlecats;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowUiAutomation;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.WindowConstants;

/**
 * Starts the app in a window, with Robolectric as its host, until the window is closed: on Java 21
 * or newer and a display, see README. The window shows all of the app's windows, dialogs too; the
 * mouse's press, drag and release reach the app as touches. Like the system, it starts the
 * activities that the app asks for and closes those that finish. Not run with the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Queue<int[]> touches = new ConcurrentLinkedQueue<>();
    private long downTime;

    @Test
    public void start() throws Exception {
        System.setProperty("java.awt.headless", "false");
        stack.push(AppHost.launch(MainActivity.class, null));

        JFrame frame = new JFrame("Puzzle Cats");
        JLabel screen = new JLabel();
        MouseAdapter mouse = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                touches.add(new int[]{MotionEvent.ACTION_DOWN, e.getX(), e.getY()});
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                touches.add(new int[]{MotionEvent.ACTION_MOVE, e.getX(), e.getY()});
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                touches.add(new int[]{MotionEvent.ACTION_UP, e.getX(), e.getY()});
            }
        };
        screen.addMouseListener(mouse);
        screen.addMouseMotionListener(mouse);
        frame.add(screen);
        frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        screen.setIcon(new ImageIcon(screenshot()));
        frame.pack();
        frame.setVisible(true);

        long last = System.currentTimeMillis();
        while (frame.isDisplayable()) {
            for (int[] touch; (touch = touches.poll()) != null; ) {
                if (touch[0] == MotionEvent.ACTION_DOWN)
                    downTime = SystemClock.uptimeMillis();
                ShadowUiAutomation.injectInputEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), touch[0], touch[1], touch[2], 0));
            }
            long now = System.currentTimeMillis();
            AppHost.idle(now - last);
            last = now;
            follow();
            screen.setIcon(new ImageIcon(screenshot()));
            Thread.sleep(30);
        }
    }

    /** All of the app's windows as they are drawn now. */
    private static BufferedImage screenshot() {
        Bitmap shot = ShadowInstrumentation.getInstrumentation().getUiAutomation().takeScreenshot();
        BufferedImage image = new BufferedImage(shot.getWidth(), shot.getHeight(), BufferedImage.TYPE_INT_ARGB);
        int[] pixels = new int[shot.getWidth() * shot.getHeight()];
        shot.getPixels(pixels, 0, shot.getWidth(), 0, 0, shot.getWidth(), shot.getHeight());
        image.setRGB(0, 0, shot.getWidth(), shot.getHeight(), pixels, 0, shot.getWidth());
        return image;
    }

    /** Starts what the top activity asked for, then closes the activities that finish. */
    private void follow() throws Exception {
        Intent intent = shadowOf(stack.peek().get()).getNextStartedActivity();
        // A chooser has no app to show here.
        if (intent != null && intent.getComponent() != null) {
            stack.peek().pause().stop();
            stack.push(AppHost.launch(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent));
        }
        for (ActivityController<? extends Activity> controller : new ArrayList<>(stack)) {
            if (controller.get().isFinishing() && stack.size() > 1) {
                boolean top = controller == stack.peek();
                if (top)
                    controller.pause().stop();
                controller.destroy();
                stack.remove(controller);
                if (top)
                    stack.peek().restart().start().resume();
            }
        }
    }
}
