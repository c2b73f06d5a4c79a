/*
 * Displays the new account's username and the password passed in through the launching intent. The
 * continue button and the back key both leave through openMainActivity, so the screen has a single
 * exit that clears LockActivity's locked flag and replaces itself with MainActivity.
 */
package net.bridanor.bridanor.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import net.bridanor.bridanor.AccountManager;
import net.bridanor.bridanor.R;
import net.bridanor.bridanor.ui.BaseActivity;

/**
 * Shown once after registration (LoginActivity puts the typed password in the extra "p"). It shows
 * the new username and password so they can be noted, then continues to MainActivity.
 */
public class RegisteredActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registered);

        String password = getIntent().getStringExtra("p");

        TextView usernameView = findViewById(R.id.registeredUsernameTextView);
        usernameView.setText(AccountManager.getUsername());

        final TextView passwordView = findViewById(R.id.registeredPasswordTextView);
        // A missing extra shows an empty field, so the screen still opens if it is launched
        // without the password.
        passwordView.setText(password == null ? "" : password);

        Button continueButton = findViewById(R.id.registeredContinueButton);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMainActivity();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back doesn't return to the registration form; it takes the same exit as the continue
        // button.
        openMainActivity();
    }

    private void openMainActivity() {
        LockActivity.clearLockedFlag();

        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        // Finishing removes this screen from the back stack, so the password isn't shown again
        // when the user backs out of MainActivity.
        finish();
    }
}
