// Stand-in for the Android host's part, under Robolectric: it starts the activities and services
// that the app asks for, delivers single-top intents, and runs the main looper while the app waits
// for the stand-in web API. Used by the start command and the tests.
package standin;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

public final class Host {
    private static final long WAIT_MILLIS = 20000;

    private ActivityController<? extends Activity> top;

    /** Starts the app from its launcher activity and follows it until it waits for nothing. */
    public Activity launch(Class<? extends Activity> launcher) {
        start(new Intent(RuntimeEnvironment.getApplication(), launcher));
        return settle();
    }

    /** The activity on top, the one the user sees. */
    public Activity top() {
        return top == null ? null : top.get();
    }

    /** Starts what the app has asked for and runs the main looper until the condition holds. */
    public Activity waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + WAIT_MILLIS;
        try {
            while (true) {
                step();
                if (condition.call()) {
                    return top();
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("the app did not get there in time; on top: " + top());
                }
                Thread.sleep(10);
            }
        } catch (AssertionError | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Runs until the top activity is resumed, not finishing, and nothing is left to start. */
    public Activity settle() {
        return waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
                return top() != null && !top().isFinishing() && ownComponent(app.peekNextStartedActivity()) == null
                        && ownComponent(app.peekNextStartedService()) == null;
            }
        });
    }

    private void step() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Application application = RuntimeEnvironment.getApplication();
        ShadowApplication app = shadowOf(application);
        ComponentName service = ownComponent(app.peekNextStartedService());
        if (service != null) {
            Intent intent = app.getNextStartedService();
            Class<? extends Service> type = Class.forName(service.getClassName()).asSubclass(Service.class);
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
        }
        if (ownComponent(app.peekNextStartedActivity()) != null) {
            start(app.getNextStartedActivity());
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void start(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            if (top != null && !top.get().isFinishing() && type.isInstance(top.get())
                    && (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                top.newIntent(intent);
                return;
            }
            ActivityController<? extends Activity> previous = top;
            top = Robolectric.buildActivity(type, intent).setup();
            if (previous != null) {
                if (previous.get().isFinishing()) {
                    previous.pause().stop().destroy();
                } else {
                    previous.pause().stop();
                }
            }
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The text a user sees on the activity's screen, one shown text view a line. */
    public static String screenText(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static ComponentName ownComponent(Intent intent) {
        if (intent == null || intent.getComponent() == null) {
            return null;
        }
        ComponentName component = intent.getComponent();
        return component.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName()) ? component : null;
    }
}
