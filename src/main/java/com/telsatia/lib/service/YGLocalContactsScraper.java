package com.telsatia.lib.service;

import android.os.Looper;

import com.telsatia.lib.app.YGApplication;
import com.telsatia.lib.model.NativeContactArray;
import com.telsatia.lib.utils.ContactUtils;
import com.telsatia.lib.ws.request.WSRequest;
import com.telsatia.lib.ws.request.WSRequest.IWSRequestCallback;

/**
 * Sends the phone's contacts to the platform (user/importContactList) once the player has signed
 * in. The request is submitted from this thread's own looper, which quits when it completes.
 */
public class YGLocalContactsScraper extends Thread implements IWSRequestCallback
{
	private final YGApplication mApp;

	public YGLocalContactsScraper(YGApplication app)
	{
		mApp = app;
	}

	@Override
	public void run()
	{
		NativeContactArray contacts = ContactUtils.createContactsArray(mApp);
		if (contacts.size() == 0) {
			return;
		}
		Looper.prepare();
		mApp.getRequestFactory()
			.createRequestSubmitContacts(this, contacts.toJSON().toString())
			.submit();
		Looper.loop();
	}

	public void receivedResponse(WSRequest request)
	{
		Looper.myLooper().quit();
	}

	public void receivedError(WSRequest request)
	{
		Looper.myLooper().quit();
	}
}
