/*
 * Handles the premium account choice. It marks the signup busy, closes the dialog, then queues a
 * request built from PhoneCore.newUserDidUri with COUNT replaced by "3", tagged "newuserdid".
 */
package com.LorneNex.wishtalk;

import android.app.AlertDialog;
import android.view.View;

import com.lanmelio.mizudroid.sipstack.PhoneCore;

final class PremiumAccountListener implements View.OnClickListener{
	final NewUserSignup signup;
	private final AlertDialog dlg;

	PremiumAccountListener(NewUserSignup newUserSignup,
			AlertDialog alertDialog) {
		signup = newUserSignup;
		dlg = alertDialog;
	}

	@Override
	public void onClick(View v) {
		signup.busy=true;
		dlg.cancel();
		CommonGui.getInstance().log(5, "EVENT, newusersignup ChooseAccountType premium onclick");
		String request=PhoneCore.newUserDidUri;
		request=request.replace("COUNT","3");
		CommonGui.getInstance().queueHttpRequest(request, "", "", "","", "newuserdid");
	}
}
