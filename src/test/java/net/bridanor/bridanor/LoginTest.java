package net.bridanor.bridanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import net.bridanor.bridanor.Activities.LoginActivity;
import net.bridanor.bridanor.Activities.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private AppDriver app;

    @Before
    public void startServer() throws Exception {
        app = new AppDriver();
    }

    @After
    public void stopServer() {
        app.stop();
    }

    @Test
    public void loginFieldsRefuseAWrongPasswordAndLetTheRightOneIn() throws Exception {
        app.register("bob", "secret12");
        app.launch();
        app.type(R.id.loginUsername, "bob");
        app.type(R.id.loginPassword, "wrong");
        assertTrue(app.tap(R.id.loginLogin) instanceof LoginActivity);
        app.type(R.id.loginPassword, "secret12");
        assertTrue(app.tap(R.id.loginLogin) instanceof MainActivity);
        assertEquals("bob", ((TextView) app.current().findViewById(R.id.navMenuUsername)).getText().toString());
    }
}
