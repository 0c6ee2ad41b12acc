// The start command, as the Android host would start the app: it starts the web API stand-in,
// launches the launcher activity under Robolectric and prints the screen that shows. With
// -Dlogin=... -Dpassword=... it also signs in on the login screen and prints the next screen.
// Run: mvn -B test -Dtest=StartApp [-Dlogin=demo -Dpassword=demo123]
package standin;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.obnonex.ttclive.LaunchActivity;
import com.obnonex.ttclive.LoginActivity;
import com.obnonex.ttclive.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        TrackingApi api = TrackingApi.start();
        try {
            final Host host = new Host();
            Activity screen = host.launch(LaunchActivity.class);
            show(screen, "target/start-screen.png");
            String login = System.getProperty("login");
            if (login != null && screen instanceof LoginActivity) {
                ((TextView) screen.findViewById(R.id.login_name_field)).setText(login);
                ((TextView) screen.findViewById(R.id.login_password_field)).setText(System.getProperty("password", ""));
                screen.findViewById(R.id.login_button).performClick();
                final Activity loginScreen = screen;
                final String loginText = Host.screenText(screen);
                host.waitFor(new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        return host.top() != loginScreen || !Host.screenText(loginScreen).equals(loginText);
                    }
                });
                // Let the answers that follow the sign-in arrive.
                final long settled = System.currentTimeMillis() + 2000;
                screen = host.waitFor(new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        return System.currentTimeMillis() > settled;
                    }
                });
                show(screen, "target/signed-in-screen.png");
            }
        } finally {
            api.shutdown();
        }
    }

    private static void show(Activity activity, String png) {
        System.out.println("== Screen: " + activity.getClass().getSimpleName());
        System.out.print(Host.screenText(activity));
        View view = activity.getWindow().getDecorView();
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            System.out.println("== Picture: " + png);
        } catch (Exception | LinkageError e) {
            System.out.println("== No picture: " + e);
        }
    }
}
