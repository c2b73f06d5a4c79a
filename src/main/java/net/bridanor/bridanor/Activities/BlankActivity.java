/*
 * Activity that ends itself in onCreate, right after the base class setup has run.
 */
package net.bridanor.bridanor.Activities;

import android.os.Bundle;

import net.bridanor.bridanor.ui.BaseActivity;

public class BlankActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState)  {
        super.onCreate(savedInstanceState);
        finish();
    }


}
