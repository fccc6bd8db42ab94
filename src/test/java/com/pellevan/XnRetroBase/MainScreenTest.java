/*
 * Drives XnRetroActivity under Robolectric through start-up, a stored purchase, the installation
 * error, picking from the gallery or camera, and pictures passed in from other apps. It also
 * covers the settings, the menu, the promo code and the social links. Started activities are read
 * from the shadow's queue in order and results are fed back with receiveResult, so each test
 * follows the order of calls the screen expects. Config's static flags are reset before each test
 * because they outlive a single activity.
 */
package com.pellevan.XnRetroBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private ActivityController<XnRetroActivity> controller;
	private XnRetroActivity activity;
	private ShadowActivity shadow;

	@Before
	public void setUp() {
		Config.isPro = false;
		Config.viewIsPromoted = false;
	}

	/**
	 * setup takes the activity through creation, start and resume, so the screen is ready for
	 * clicks.
	 */
	private void launch(Intent intent) {
		controller = Robolectric.buildActivity(XnRetroActivity.class, intent).setup();
		activity = controller.get();
		shadow = shadowOf(activity);
	}

	private void launch() {
		launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	private void click(int id) {
		((View)activity.findViewById(id)).performClick();
	}

	/**
	 * Each pick must start ACTION_PICK; the returned intent is the request to answer.
	 */
	private Intent pickPicture() {
		click(R.id.buttonGallery);
		Intent pick = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		return pick;
	}

	private Intent nextStarted(Class<?> screen) {
		// Takes the oldest started activity not yet read and checks which screen it is.
		Intent intent = shadow.getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void opensWithActionBarAndButtons() {
		launch();
		assertTrue(activity.getSupportActionBar().isShowing());
		for (int id : new int[] { R.id.buttonGallery, R.id.buttonSettings, R.id.buttonPurchase, R.id.buttonMore })
			assertEquals(View.VISIBLE, ((View)activity.findViewById(id)).getVisibility());
		// No alert dialog at start means the installation-problem dialog did not open.
		assertNull("the library loads", ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void storedPurchaseUnlocksPro() {
		// An activity that is built but not started serves only as a Context, so the stored
		// purchase is in place before the real launch reads it.
		activity = Robolectric.buildActivity(XnRetroActivity.class).get();
		activity.getSharedPreferences("user_pref", 0).edit().putBoolean("inapp", true).commit();
		launch();
		assertTrue(Config.isPro);
		// With pro unlocked, the purchase button is gone from the layout.
		assertNull(activity.findViewById(R.id.buttonPurchase));
	}

	@Test
	public void libraryErrorShowsInstallationDialog() throws Exception {
		Field error = XnRetroActivity.class.getDeclaredField("mLibraryError");
		error.setAccessible(true);
		// The private static flag is forced on through reflection and switched off again in
		// finally, so later tests start without it.
		error.set(null, true);
		try {
			launch();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(shadowOf(dialog).getMessage().toString().contains("problem with the current installation"));
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// Queued main-looper work runs before the started intent is checked.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(Config.marketLink(activity), shadow.getNextStartedActivity().getData());
		} finally {
			error.set(null, false);
		}
	}

	@Test
	public void galleryPictureGoesToCrop() throws Exception {
		launch();
		Uri uri = Pictures.write(tmp.newFile("picture.png"), 40, 30);
		shadow.receiveResult(pickPicture(), Activity.RESULT_OK, new Intent().setData(uri));
		Intent crop = nextStarted(CropImage.class);
		assertEquals(uri, crop.getData());
		// The crop request asks for a 1:1 aspect through aspectX and aspectY.
		assertEquals(1, crop.getIntExtra("aspectX", 0));
		assertEquals(1, crop.getIntExtra("aspectY", 0));

	}

	@Test
	public void fileThatIsNoPictureIsRefused() throws Exception {
		launch();
		File text = tmp.newFile("notes.txt");
		FileWriter writer = new FileWriter(text);
		writer.write("no picture");
		writer.close();
		// The picked file is plain text, so no picture size can be read.
		shadow.receiveResult(pickPicture(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(text)));
		assertEquals("Problem to get image!", ShadowToast.getTextOfLatestToast());
		// A refused file starts no crop screen.
		assertNull(shadow.getNextStartedActivity());
	}

	@Test
	public void cameraPictureGoesToANewFileInTheFolderSetting() throws Exception {
		Pictures.installMediaScanner();
		launch();
		File folder = new File(tmp.getRoot(), "camera/pictures");
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("folder", folder.getPath()).commit();
		click(R.id.buttonUseCamera);
		Intent capture = shadow.getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// The file is made when the camera is asked for, before any result comes back.
		File[] files = folder.listFiles();
		assertEquals(1, files.length);
		assertTrue(files[0].getName().endsWith(".jpg"));

		// The test then writes a real picture into that file and answers with null data, so the
		// screen must remember which file it made.
		Pictures.write(files[0], 40, 30);
		shadow.receiveResult(capture, Activity.RESULT_OK, null);
		assertEquals(Uri.fromFile(files[0]), nextStarted(CropImage.class).getData());
	}

	@Test
	public void folderThatCannotBeMadeShowsNoSdCardDialog() throws Exception {
		launch();
		// A folder under a plain file cannot be made, so no output file can be chosen.
		String folder = new File(tmp.newFile("a-file"), "pictures").getPath();
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("folder", folder).commit();
		click(R.id.buttonUseCamera);
		assertEquals("No SD card found", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertNull(shadow.getNextStartedActivity());
	}

	@Test
	public void pictureSentOrOpenedFromAnotherAppGoesToCrop() throws Exception {
		Uri uri = Pictures.write(tmp.newFile("sent.png"), 40, 30);
		// A sent stream and an opened Uri both lead straight to the crop screen.
		launch(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, uri));
		assertEquals(uri, nextStarted(CropImage.class).getData());
		launch(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "image/png"));
		Intent crop = nextStarted(CropImage.class);
		assertEquals(uri, crop.getData());
		// back from the crop screen: onStart runs before the result comes
		controller.pause().stop().restart();
		assertNull("the crop screen opens once", shadow.getNextStartedActivity());
		shadow.receiveResult(crop, Activity.RESULT_OK, new Intent().setData(uri));
		nextStarted(ViewActivity.class);
	}

	@Test
	public void settingsTurnCropOffAndChooseTheFolder() throws Exception {
		launch();
		click(R.id.buttonSettings);
		PrefsActivity prefs = Robolectric.buildActivity(PrefsActivity.class, nextStarted(PrefsActivity.class)).setup().get();
		CheckBoxPreference useCrop = (CheckBoxPreference)prefs.findPreference("use_crop");
		// use_crop starts checked, and unchecking it makes a pick go straight to ViewActivity.
		assertTrue(useCrop.isChecked());
		useCrop.setChecked(false);
		File folder = new File(tmp.getRoot(), "chosen");
		((EditTextPreference)prefs.findPreference("folder")).setText(folder.getPath());

		Uri uri = Pictures.write(tmp.newFile("picture.png"), 40, 30);
		shadow.receiveResult(pickPicture(), Activity.RESULT_OK, new Intent().setData(uri));
		assertEquals(uri.toString(), nextStarted(ViewActivity.class).getStringExtra("uri"));
		// The folder set on the preference is made by the camera step and gets one file.
		Pictures.installMediaScanner();
		click(R.id.buttonUseCamera);
		assertEquals(1, folder.listFiles().length);
	}

	@Test
	public void menuShowsAboutAndOpensStorePagesAndMail() {
		launch();
		// Menu items are addressed by their numeric ids: 1008 opens the about dialog with the
		// version line.
		shadow.clickMenuItem(1008);
		TextView version = (TextView)ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.about_version);
		assertEquals("Version 1.0", version.getText().toString());

		// 1003 and 1009 both open the pro store page, as does the purchase button.
		shadow.clickMenuItem(1003);
		assertEquals("market://details?id=com.pellevan.XnRetroPro", shadow.getNextStartedActivity().getDataString());
		shadow.clickMenuItem(1009);
		assertEquals(Config.marketLinkForPro(activity), shadow.getNextStartedActivity().getData());
		click(R.id.buttonPurchase);
		assertEquals(Config.marketLinkForPro(activity), shadow.getNextStartedActivity().getData());

		// 1007 opens a chooser wrapping an ACTION_SEND mail with one address.
		shadow.clickMenuItem(1007);
		Intent chooser = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("contact@examplecompany.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}

	@Test
	public void promoCodeIsRefused() {
		launch();
		shadow.clickMenuItem(1010);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText input = (EditText)shadowOf(dialog).getView();
		// The dialog's only view is the EditText; after the click and idle, nothing of the
		// purchase state may change.
		input.setText(Config.promoCode());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(Config.isPro);
		assertFalse(activity.getSharedPreferences("user_pref", 0).getBoolean("inapp", false));
		assertTrue(activity.findViewById(R.id.buttonPurchase) != null);
	}

	@Test
	public void socialLinksOpenTheirPages() {
		launch();
		click(R.id.facebookLink);
		// Each social link opens a page through its own app scheme.
		assertTrue(shadow.getNextStartedActivity().getDataString().startsWith("fb://"));
		click(R.id.twitterLink);
		assertTrue(shadow.getNextStartedActivity().getDataString().startsWith("twitter://"));
	}
}
