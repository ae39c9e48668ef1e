// Stand-in for the TV launcher and its viewer: starts the app and answers the agreement as told.
package cn.veldera.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.veldera.player.simple.R;
import cn.veldera.testkit.ExitGuard;
import cn.veldera.testkit.MainLoop;
import cn.veldera.testkit.TestState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command, not a test (its name keeps it out of surefire's default run):
 * mvn -q test -Dtest=LaunchWelcome [-Dagree=yes|no]. It brings the server stand-in up, launches the
 * MAIN/LAUNCHER activity, prints the screen and, when told, presses 同意 or 不同意 and prints the
 * screen again once start-up settles.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchWelcome {

    @Test
    public void launch() throws Exception {
        TestState.reset();
        CastServerStub.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            System.out.println("== launcher: " + intent.getAction() + " " + intent.getCategories()
                    + " -> " + intent.getComponent().flattenToShortString());
            Class<? extends Activity> screen =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // Robolectric's setup() drives the activity through create, start, resume and visible
            // on this thread before returning, in place of the system starting the launcher's
            // target in the app's own process.
            Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            print(activity);

            String agree = System.getProperty("agree", "");
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (agree.isEmpty() || dialog == null || !dialog.isShowing()) {
                return;
            }
            if (agree.equals("yes")) {
                Button yes = dialog.findViewById(R.id.positive);
                System.out.println("== press " + yes.getText());
                TextView tips = activity.findViewById(R.id.splash_tips);
                CharSequence before = tips.getText().toString();
                yes.performClick();
                MainLoop.until(() -> !before.equals(tips.getText().toString())
                        || shadowOf(activity).peekNextStartedActivity() != null, 15000);
                print(activity);
            } else if (agree.equals("no")) {
                Button no = dialog.findViewById(R.id.negtive);
                System.out.println("== press " + no.getText());
                // On a device any System.exit here ends the app's process; in this run the process
                // keeps going, and the exit status is printed below instead.
                ExitGuard guard = ExitGuard.install();
                try {
                    no.performClick();
                } catch (SecurityException e) {
                    // System.exit, caught by the guard
                } finally {
                    guard.uninstall();
                }
                System.out.println(guard.status() == null ? "process keeps running"
                        : "process ends: System.exit(" + guard.status() + ")");
            } else {
                System.out.println("agree must be yes or no, not " + agree);
            }
        } finally {
            CastServerStub.stop();
        }
    }

    private static void print(Activity activity) {
        TextView tips = activity.findViewById(R.id.splash_tips);
        System.out.println("[" + activity.getClass().getSimpleName() + "] "
                + (activity.isFinishing() ? "(finishing) " : "")
                + "tip: " + tips.getText() + "  " + colour(tips.getCurrentTextColor()));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            TextView title = dialog.findViewById(R.id.title);
            TextView message = dialog.findViewById(R.id.message);
            System.out.println("[dialog] title: " + title.getText());
            System.out.println("[dialog] message: " + message.getText());
            if (message.getText() instanceof Spanned) {
                Spanned text = (Spanned) message.getText();
                for (ClickableSpan link : text.getSpans(0, text.length(), ClickableSpan.class)) {
                    System.out.println("[dialog] link: "
                            + text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)));
                }
            }
            StringBuilder buttons = new StringBuilder();
            for (int id : new int[] {R.id.negtive, R.id.positive}) {
                Button button = dialog.findViewById(id);
                if (button.getVisibility() == View.VISIBLE) {
                    buttons.append(" [").append(button.getText()).append(']');
                }
            }
            System.out.println("[dialog] buttons:" + buttons);
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
        }
        Intent next = shadowOf(activity).peekNextStartedActivity();
        if (next != null) {
            System.out.println("[next screen] " + next.getComponent().flattenToShortString());
        }
    }

    private static String colour(int argb) {
        return String.format("#%06X", argb & 0xFFFFFF);
    }
}
