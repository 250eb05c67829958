/*
 * Builds the list of needed permissions once in onCreate. At start and on each bt_allow tap, it
 * checks which ones are not granted and, if any are missing, asks the system for just those. When
 * none are missing, or when CommHelper.hasAllPermin agrees after the system's answer, it opens
 * AppActivity and finishes.
 */
package com.example.renrenstep;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Process;
import android.view.View;

import bean.Permin;

import comm.CommHelper;
import comm.PermissionHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Explains why the app needs its permissions and asks for the missing ones (again on bt_allow);
 * goes on to AppActivity once all are granted.
 */
public class HintActivity extends Activity implements View.OnClickListener {
	private List<Permin> permins;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hint);
		permins = new PermissionHelper(this).getPermin();
		findViewById(R.id.bt_allow).setOnClickListener(this);
		ask();
	}

	@Override
	public void onClick(View v) {
		ask();
	}

	private void ask() {
		List<String> missing = new ArrayList<String>();
		for (Permin permin : permins) {
			// Checked for this process's own pid and uid, that is, whether the app itself holds
			// the permission.
			if (checkPermission(permin.getName(), Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
				missing.add(permin.getName());
			}
		}
		if (missing.isEmpty()) {
			goOn();
		} else {
			requestPermissions(missing.toArray(new String[0]), 1);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// requestCode and grantResults are not read; if the check fails, the hint screen stays up
		// until bt_allow asks again.
		if (CommHelper.hasAllPermin(permins, this)) {
			goOn();
		}
	}

	private void goOn() {
		startActivity(new Intent(this, AppActivity.class));
		// Finishing removes the hint screen, so going back from AppActivity does not return to it.
		finish();
	}
}
