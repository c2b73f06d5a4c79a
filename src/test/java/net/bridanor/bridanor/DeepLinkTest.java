package net.bridanor.bridanor;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import net.bridanor.bridanor.Activities.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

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
    public void aProfileLinkOpensThatProfileOnAColdStart() throws Exception {
        app.register("ann", "secret12");
        app.register("bob", "secret12");
        app.logIn("ann", "secret12");
        app.closeAll();

        Activity home = app.view("https://links.example/u/bob/net");
        assertTrue(home instanceof MainActivity);
        View card = home.findViewById(R.id.mainPageProfileView);
        assertTrue(app.waitFor(() -> card.isShown()
                && "bob".equals(((TextView) card.findViewById(R.id.pageProfileUsername)).getText().toString())));
    }
}
