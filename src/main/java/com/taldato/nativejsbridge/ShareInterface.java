/*
 * Exposes one JavaScript-callable method that passes a subject and content straight to the shared
 * dialog helper's share dialog; the class holds no state.
 */
package com.taldato.nativejsbridge;

import android.webkit.JavascriptInterface;

import com.taldato.utilities.GDDialogHelper;

public class ShareInterface {

	public ShareInterface() {

	}

	/* ************************************************************************ */
	/* Share Interface Methods */
	/* ************************************************************************ */
	@JavascriptInterface
	public void shareDialog(String subject, String content) {
		GDDialogHelper.getInstance().displayShareDialog(subject, content);
	}
}
