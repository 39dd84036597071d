/*
 * Launches the app, accepts the licence and checks that the acceptance is saved, so a later launch
 * reaches the top screen without the licence screen; then checks the top screen's message-dialog
 * state.
 */
package com.belvelia.wu.wmau;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.belvelia.wu.wmau.host.Phone;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void licenceFirstThenStraightToTop() {
		Phone phone = new Phone();
		assertEquals(NccLicenseActivity.class, phone.launch().getClass());
		assertTrue(phone.top().findViewById(R.id.webview_license).isShown());

		phone.top().findViewById(R.id.button_yes).performClick();
		assertTrue(SettingsManager.getInstance().license);
		assertEquals(NccTopActivity.class, phone.waitFor(NccTopActivity.class).getClass());

		SettingsManager.getInstance().license = false;
		// Clearing the flag in memory and reloading proves it was written to the settings file.
		SettingsManager.getInstance().load();
		assertTrue(SettingsManager.getInstance().license);
		// With the licence saved, this launch reaches the top screen without a Yes tap.
		phone.launch();
		NccTopActivity top = (NccTopActivity) phone.waitFor(NccTopActivity.class);

		// A message shown after an earlier error was closed counts as showing.
		top.showErrorMessage(null, "error");
		NccBaseActivity.DismissDialog(top.errorMessageDialog);
		top.showMessage(null, "info");
		assertTrue(top.isShowingMessageDialog());
	}
}
