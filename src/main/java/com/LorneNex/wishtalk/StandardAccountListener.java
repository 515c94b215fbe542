package com.LorneNex.wishtalk;

import android.app.AlertDialog;
import android.view.View;

import com.lanmelio.mizudroid.sipstack.PhoneCore;

/**
 * Standard account choice. Fills COUNT in the PhoneCore.newUserDidUri template with "1" and queues the request under
 * the "newuserdid" tag.
 */
final class StandardAccountListener implements View.OnClickListener{
	final NewUserSignup signup;
	private final AlertDialog dlg;

	StandardAccountListener(NewUserSignup newUserSignup,
			AlertDialog alertDialog) {
		signup = newUserSignup;
		dlg = alertDialog;
	}

	@Override
	public void onClick(View v) {
		dlg.cancel();
		CommonGui.getInstance().log(5, "EVENT, newusersignup ChooseAccountType standard onclick");
		String request=PhoneCore.newUserDidUri;
		request=request.replace("COUNT","1");
		CommonGui.getInstance().queueHttpRequest(request, "", "", "","", "newuserdid");
	}
}
