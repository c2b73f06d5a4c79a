/*
 * Screen that hosts the username-change view, hands that view a reference to this activity, and
 * sets the toolbar label to black localized text in Barlow regular.
 */
package net.bridanor.bridanor.Activities;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.TextView;

import net.bridanor.bridanor.AppStorage;
import net.bridanor.bridanor.ChangeUsernameView;
import net.bridanor.bridanor.BridaNor;
import net.bridanor.bridanor.R;

import net.bridanor.bridanor.ui.BaseActivity;

public class ChangeUsernameActivity extends BaseActivity {
	private int toolbarColor;
	private TextView toolbarLogo;
	private ChangeUsernameView changeUsernameView;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_changeusername);

		// This lookup only works after setContentView has inflated the layout above.
		changeUsernameView = (ChangeUsernameView) findViewById(R.id.changeUsernameChangeUsernameRootView);
		// The view gets this activity through its public field, so this has to follow the lookup.
		changeUsernameView.activity = this;
		setupToolbar();
	}

	public void setupToolbar(){
		toolbarLogo = (TextView) findViewById(R.id.bridaNorToolbarLogo);
		toolbarColor = Color.BLACK;
		toolbarLogo.setTextColor(Color.BLACK);
		// Define toolbar text
		toolbarLogo.setText(AppStorage.getStringRes(this, R.string.text_change_username));
		// Size is in density-independent units, so it scales with screen density.
		toolbarLogo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		// Finally, apply font
		toolbarLogo.setTypeface(BridaNor.getBarlowRegular());
	}
}
