/*
 * Prints one screen as text: it finds the activity among the package's launcher activities and
 * starts it with AppHost installed and its services run. It then walks the view tree from the
 * content root. The walk skips hidden views together with their children. It prints a text view's
 * text, or else a content description in brackets, and indents a list's contents by two more
 * spaces.
 */
package com.mivorio.dev681525.app832862;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The README's start: launches a screen (-Dscreen=..., Audio366039 by default) as the launcher
 * does, by its launcher intent from the manifest, and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "Audio366039");
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
        Intent intent = null;
        for (ResolveInfo info : found) {
            // Matching the name's end after a dot keeps one screen name from matching a longer one
            // that ends with it; if several match, the last one wins.
            if (info.activityInfo.name.endsWith("." + screen)) {
                intent = new Intent(launcher).setClassName(info.activityInfo.packageName, info.activityInfo.name);
            }
        }
        // An unknown screen name fails the run with an AssertionError.
        if (intent == null) {
            throw new AssertionError("No launcher activity " + screen);
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        AppHost.install(RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        AppHost.runStartedServices(RuntimeEnvironment.getApplication());
        System.out.println("== " + screen + " ==");
        System.out.println("Toolbar: " + activity.getTitle());
        View content = activity.findViewById(android.R.id.content);
        print(content, "");
    }

    private static void print(View view, String indent) {
        // A view that is invisible or gone is skipped along with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof RecyclerView) {
            System.out.println(indent + "List:");
            // Only the list's own subtree gets the deeper indent, because indent is a local copy
            // in each call.
            indent += "  ";
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            System.out.println(indent + text);
        } else if (view.getContentDescription() != null) {
            System.out.println(indent + "[" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }
}
