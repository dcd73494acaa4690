package launch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the activity named by -Dlaunch as Android would, brings it to resumed and prints its
 * window's view tree and the activities it started. Run on demand only (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void launch() throws Exception {
        Class<? extends Activity> type = Class.forName(System.getProperty("launch")).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup();
        Activity activity = controller.get();
        System.out.println(type.getName() + (activity.isFinishing() ? " finishing" : " resumed"));
        print(activity.getWindow().getDecorView(), "");
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("started " + started);
        }
    }

    private static void print(View view, String indent) {
        System.out.println(indent + view.getClass().getName() + " " + view.getWidth() + "x" + view.getHeight());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
