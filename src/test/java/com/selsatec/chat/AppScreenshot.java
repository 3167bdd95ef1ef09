/*
 * Renders app screens to PNG files with native graphics. It binds GeniusService in-process, opens
 * the login screen and saves it. When an account property is given, it also fills the form, taps
 * login, builds the activity the login started, and saves that screen too. save gives the window a
 * fixed 720x1280 frame, so the picture does not depend on a display.
 */
package com.selsatec.chat;

import static com.selsatec.chat.testutil.AppTestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import com.selsatec.chat.logic.main.LoginActivity;
import com.selsatec.chat.service.GeniusService;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not a test: the README's start command. Starts the app (MyApplication and the launcher screen)
 * against the server that -Dchat.server names, saves target/screens/login.png, and with
 * -Daccount= and -Dpassword= logs in and saves a picture of the next screen too.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppScreenshot {

    private static void save(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // EXACTLY measure specs plus a layout at the same size give the decor view the same
        // 720x1280 frame as the bitmap it is drawn into.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        // Creates target/screens on the first run; the path is resolved against the working
        // folder.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file.getAbsolutePath());
    }

    @Test
    public void startTheApp() throws Exception {
        // Robolectric does not start services for bindService on its own; registering the binder
        // of a created GeniusService makes a bind to that component connect to it.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), GeniusService.class),
                Robolectric.buildService(GeniusService.class).create().get().onBind(null));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        save(login, "login");
        String account = System.getProperty("account");
        // Without -Daccount, the run ends after the login picture.
        if (account == null) {
            return;
        }
        ((EditText) login.findViewById(R.id.login_form_accountEdit)).setText(account);
        ((EditText) login.findViewById(R.id.login_form_passwordEdit)).setText(System.getProperty("password", ""));
        // The password defaults to an empty string when -Dpassword is not given.
        login.findViewById(R.id.login_form_loginBtn).performClick();
        // peekNextStartedActivity leaves the intent in place, so getNextStartedActivity can then
        // take it.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        // Robolectric records started activities but does not launch them, so the next screen is
        // built from the class named in the intent.
        Activity screen = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        // Lets the new screen's posted work run before it is drawn.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        save(screen, "main");
    }
}
