/*
 * Starts MainActivity through Robolectric's full setup without an intent, asserts that the bottom
 * navigation holds four tabs, and prints the app name and the four tab labels from the Lang table
 * to standard output.
 */
package com.selrelio.ibmscan;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app as its launcher does and prints what the main screen shows. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test public void mainActivityStartsWithItsFourTabs() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup root = (ViewGroup) a.findViewById(android.R.id.content);
        // Assumes the first child of the content root is the screen shell and that the shell's
        // second child is the navigation bar.
        LinearLayout shell = (LinearLayout) root.getChildAt(0);
        LinearLayout nav = (LinearLayout) shell.getChildAt(1);
        assertEquals(4, nav.getChildCount());
        System.out.println("MainActivity started: " + a.getString(R.string.app_name) + ", tabs "
                + Lang.t("tab.home") + " | " + Lang.t("tab.camera") + " | " + Lang.t("tab.tools")
                + " | " + Lang.t("tab.me"));
    }
}
