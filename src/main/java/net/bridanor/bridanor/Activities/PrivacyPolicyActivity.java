/*
 * Shows the privacy policy by inflating its layout, and the activity has no other behaviour.
 */
package net.bridanor.bridanor.Activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import net.bridanor.bridanor.R;

public class PrivacyPolicyActivity extends AppCompatActivity
{
    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);

        setContentView (R.layout.activity_privacypolicy);
    }
}
