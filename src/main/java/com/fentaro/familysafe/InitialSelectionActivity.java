package com.fentaro.familysafe;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

/**
 * First start: the user says whether this is the guardian's phone or the protected one.
 */
public class InitialSelectionActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.initialselection);

		findViewById(R.id.buttonGuardian).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				select(LoginActivity.USER_TYPE_GUARDIAN);
			}
		});
		findViewById(R.id.buttonProtegido).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				select(LoginActivity.USER_TYPE_PROTEGIDO);
			}
		});
	}

	private void select(int userType) {
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt("USER_TYPE", userType).commit();
		startActivity(new Intent(this, LoginActivity.class));
		finish();
	}
}
