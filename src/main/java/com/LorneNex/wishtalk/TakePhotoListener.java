/*
 * Handles the take-photo choice. It closes the dialog, stores a new image file on the signup, then
 * starts the camera capture intent with that file as output and request code 199.
 */
package com.LorneNex.wishtalk;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

final class TakePhotoListener implements DialogInterface.OnClickListener{
	final NewUserSignup signup;

	TakePhotoListener(NewUserSignup newUserSignup) {
		signup = newUserSignup;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		dialog.cancel();
		signup.imageFile=NewUserSignup.createImageFile();
	    Intent chooserIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
	    chooserIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(signup.imageFile));
	    signup.startActivityForResult(chooserIntent, 199);	
	}
}
