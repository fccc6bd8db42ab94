/*
 * Runs the start screen of a photo app. The user picks an image from the gallery, takes one with
 * the camera, or sends one in from another app, and the chosen URI goes through an optional crop
 * screen to a viewer activity. onCreate wires the buttons and sets up pro and ad state. The
 * buttons launch activities for result, and onActivityResult checks the returned image and hands
 * it to startTheActivity, which routes it to crop or to the viewer. mCaptureUri carries the
 * pending image URI across these round trips and survives configuration changes and saved state.
 * The class also declares native image-effect entry points from a library loaded in its static
 * block, plus one Java effect that layers asset textures over a bitmap.
 */
package com.pellevan.XnRetroBase;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.io.File;
import java.io.InputStream;
import java.util.Locale;

public class XnRetroActivity extends SherlockActivity
{
	/**
	 * URI of the image being processed. It is set to the camera output file before capture, then
	 * overwritten by startTheActivity with whatever image is passed on. The camera result path
	 * reads this field instead of the returned intent, so it must be set before the camera is
	 * launched.
	 */
	private Uri mCaptureUri = null;
	/**
	 * Travels with mCaptureUri through the retained Params and the saved instance state.
	 */
	private Uri mFinalUri = null;
	/**
	 * Set once an incoming image intent has been handed on, or when the viewer or crop screen
	 * returns. This stops onStart from processing the launching intent again each time the
	 * activity comes back to the front.
	 */
	private boolean mActivityEnded = false;
	/**
	 * Ad view returned by createAdView. It is kept so that a redeemed promo code can hide and
	 * detach it without recreating the activity.
	 */
	private View mAdView = null;
	
	/**
	 * Holds the two URIs handed from the old instance to the new one across a configuration
	 * change. It is built in onRetainNonConfigurationInstance and read back in onCreate.
	 */
	class Params
	{
		public Uri mCaptureUri;
		public Uri mFinalUri;
	}

	/**
	 * Static, so the result of the one-time library load in the static block is seen by every
	 * instance. When true, onCreate skips the rating and promo helpers and shows the reinstall
	 * dialog.
	 */
	private static boolean mLibraryError = false;
	
	static
	{
		// A failed native library load is only recorded, so the class still loads. Calling any of
		// the native methods declared below would then throw UnsatisfiedLinkError at call time.
		try {
			System.loadLibrary("retro-library");
		} catch (UnsatisfiedLinkError ule) {
			mLibraryError = true;
		}
	}

    /**
     * Hook for placing an ad into the given layout. It returns null here, so mAdView stays null
     * unless a subclass overrides it.
     */
    protected View createAdView(LinearLayout ll) {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	// The theme must be set before super.onCreate and setContentView, or it does not apply to
    	// the window and the inflated views.
    	setTheme(R.style.Theme_Myapp);
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        		       			WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Strips the support action bar to an empty bar: no title, no home icon, no up affordance
        // and no background.
        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().setDisplayShowCustomEnabled(true);
            this.getSupportActionBar().setSubtitle(null);
            this.getSupportActionBar().setDisplayShowTitleEnabled(false);
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            this.getSupportActionBar().setHomeButtonEnabled(false);
            this.getSupportActionBar().setDisplayShowHomeEnabled(false);
            this.getSupportActionBar().setBackgroundDrawable(null);
        }

        setContentView(R.layout.main);

        // Picks up URIs retained from the previous instance when the activity is recreated for a
        // configuration change; on a fresh start this is null.
        Params data = (Params)getLastNonConfigurationInstance();
        if (data != null)
        {
            mCaptureUri = data.mCaptureUri;
            mFinalUri = data.mFinalUri;
        }

        // Config.isPro is static and may already be true in this process. Otherwise the flag a
        // redeemed promo code stored under user_pref/inapp is loaded, defaulting to false.
        if (!Config.isPro) {
            // Check the stored in-app purchase flag
            SharedPreferences prefs = getSharedPreferences("user_pref", Context.MODE_PRIVATE);
            Config.isPro = prefs.getBoolean("inapp", false);
        }

        // The promo button is hidden whenever the layout has one; promo codes are entered from the
        // options menu instead.
        if (findViewById(R.id.buttonPromo) != null)
            findViewById(R.id.buttonPromo).setVisibility(View.GONE);
        
        // Pro mode removes the purchase button from its parent rather than just hiding it. Later
        // findViewById lookups then return null, and the null checks elsewhere skip it.
        if (Config.isPro) {
            if (findViewById(R.id.buttonPurchase) != null) {
                findViewById(R.id.buttonPurchase).setVisibility(View.GONE);
                ((LinearLayout)findViewById(R.id.buttonPurchase).getParent()).removeView(findViewById(R.id.buttonPurchase));
            }
        }
        else
        {
        	// Free mode offers the ad hook the ad container and wires the purchase button to the
        	// store page. The INAPP request code lets onActivityResult ignore whatever the store
        	// returns.
        	LinearLayout ll = (LinearLayout)findViewById(R.id.layoutAd);
            View adView = createAdView(ll);
            if (adView != null)
	            mAdView = adView;
            if (findViewById(R.id.buttonPurchase) != null)
	            findViewById(R.id.buttonPurchase).setOnClickListener(new View.OnClickListener() {
	                public void onClick(View arg0) {
	                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW)
	                        .setData(Config.marketLinkForPro(XnRetroActivity.this));
	                    startActivityForResult(intent, INAPP_ACTIVITY_REQUEST_CODE);
	                }
	            });
        }

        // initAds sets the purchase listener again, replacing the one above while the button is
        // still in the layout.
        initAds();

        if (findViewById(R.id.buttonSettings) != null)
	        findViewById(R.id.buttonSettings).setOnClickListener(new View.OnClickListener() {
	            public void onClick(View arg0) {
	                startActivity(new Intent(XnRetroActivity.this, PrefsActivity.class));
	            }
	        });
        
        // Asks for a pick from external image storage. If no activity handles that, it retries
        // with a bare ACTION_PICK. Either way the result arrives under
        // SELECT_PICTURE_ACTIVITY_REQUEST_CODE.
        findViewById(R.id.buttonGallery).setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                Intent intent;
                intent = new Intent(
                    Intent.ACTION_PICK,
                    android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                try {
                    startActivityForResult(intent, SELECT_PICTURE_ACTIVITY_REQUEST_CODE);
                } catch (ActivityNotFoundException anf) {
                    intent = new Intent(Intent.ACTION_PICK);
                    startActivityForResult(intent, SELECT_PICTURE_ACTIVITY_REQUEST_CODE);
                }
            }
        });

        // Hides the camera row unless a back camera exists, or the release is at least GINGERBREAD
        // and a front camera exists. Example: a device with only a front camera keeps the row on
        // API 10 but loses it on API 8, because the front-camera feature is only consulted from
        // GINGERBREAD on.
        int currentapiVersion = android.os.Build.VERSION.SDK_INT; 
        PackageManager pm = this.getPackageManager();
        if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) == false &&
        	(currentapiVersion < Build.VERSION_CODES.GINGERBREAD || pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT) == false))
        {
        	findViewById(R.id.layoutCamera).setVisibility(View.GONE);
        }
        
        // Builds an output file in the folder chosen in settings (default: the public Pictures
        // directory) and tells the camera app to write there. The file URI goes into mCaptureUri
        // before launch, because the capture result is read from that field.
        findViewById(R.id.buttonUseCamera).setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                String defaultLoc = Environment.getExternalStoragePublicDirectory(
                		Environment.DIRECTORY_PICTURES).getAbsolutePath();

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(XnRetroActivity.this);
                String path = prefs.getString("folder", defaultLoc);
                File mediaFile = Helper.getOutputMediaFile(path);
                // A null file from the helper means the folder could not be used, which is
                // reported to the user as a missing SD card.
                if (mediaFile == null) {
                    showNoSdCardDialog(path);
                } else {
                    Uri fileUri = Uri.fromFile(mediaFile);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                    intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                    intent.putExtra("return-data", true);

                    mCaptureUri = fileUri;

                    // If no camera app can be started, only a message is shown, and mCaptureUri
                    // keeps the new file URI.
                    try {
                        startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
                    } catch (ActivityNotFoundException anf) {
                        Helper.showMessage(arg0.getContext(), "Problem to start camera!");
                    }
                }
            }
        });

    	// The rating and promo helpers run only when the native library loaded. The check
    	// afterwards reports a failed load.
    	if (!mLibraryError) {
            AppRater.app_launched(this);
    		new PromoApp(this);
    	}
    	
    	checkLibraryError();
    }

    /**
     * When the library failed to load, sends an analytics event and shows a non-cancelable dialog
     * offering the store page for a reinstall. Otherwise it does nothing.
     */
    private void checkLibraryError()
    {
    	if (mLibraryError)
    	{
    		EasyTracker easyTracker = EasyTracker.getInstance(this);
	    	easyTracker.send(MapBuilder.createEvent("UX",
					"error_library",
					null,
					1L).build());
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("There is a problem with the current installation of XnRetro, please re-install it. \n\n" +
			"If the problem persist, contact us. ").setCancelable(
				false).setPositiveButton("Download",
				new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						    int id) {
			    startActivity(new Intent(android.content.Intent.ACTION_VIEW)
				.setData(Config.marketLink(XnRetroActivity.this)));
				}
			}).setNegativeButton("Close",
				new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						    int id) {
				dialog.cancel();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
    	}
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private void showNoSdCardDialog(String path)
    {
        // Has a single Cancel button whose handler is empty, so tapping it just closes the dialog.
        AlertDialog alert = new AlertDialog.Builder(this).create();
        alert.setTitle("No SD card found");
        alert.setMessage("There is a problem to create the picture file, please insert a SD card or contact me by email.");
        alert.setButton(android.app.AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alert.show();    
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Handles being opened from another app. Any action other than MAIN that carries an image
        // URI, either as intent data or as the EXTRA_STREAM extra used by share intents, goes
        // straight to crop or view. mActivityEnded makes this happen once, because onStart runs
        // again each time the user returns while getIntent still gives the same intent.
        Intent thisIntent = getIntent();
        String action = thisIntent.getAction();
        if (mActivityEnded == false && action != null && !action.equals("android.intent.action.MAIN"))
        {
            Uri uri = thisIntent.getData();
            if (uri == null)
                uri = thisIntent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (uri != null) {
                mActivityEnded = true;
                startTheActivity(uri, "", false);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Saves the URIs as strings so they survive process death. A null URI writes no key, and
        // onRestoreInstanceState only parses keys that exist.
        super.onSaveInstanceState(savedInstanceState);

        if (mCaptureUri != null)
            savedInstanceState.putString("captureUri", mCaptureUri.toString());
        if (mFinalUri != null)
            savedInstanceState.putString("finalUri", mFinalUri.toString());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        // The framework calls this after onStart, so values restored here replace any that
        // onCreate took from the retained Params.
        if (savedInstanceState.containsKey("captureUri"))
            mCaptureUri = Uri.parse(savedInstanceState.getString("captureUri"));
        if (savedInstanceState.containsKey("finalUri"))
            mFinalUri = Uri.parse(savedInstanceState.getString("finalUri"));
    }

    /**
     * Called by the framework before destruction on a configuration change. The returned Params is
     * what getLastNonConfigurationInstance hands the next instance in onCreate.
     */
    public Object onRetainNonConfigurationInstance()
    {
        Params p = new Params();

        p.mCaptureUri = mCaptureUri;
        p.mFinalUri = mFinalUri;

        return p;
    }

    /**
     * Request codes that let onActivityResult tell apart results from the gallery, camera, crop,
     * viewer and store launches.
     */
    private static final int SELECT_PICTURE_ACTIVITY_REQUEST_CODE = 1;
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 2;
    private static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 3;
    private static final int VIEW_ACTIVITY_REQUEST_CODE = 4;
    private static final int INAPP_ACTIVITY_REQUEST_CODE = 5;

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	// Returning from the store page needs no handling.
    	if (requestCode == INAPP_ACTIVITY_REQUEST_CODE) {
    		return;
    	}

        // Coming back from the viewer or the crop screen marks the launching intent as consumed,
        // so onStart does not restart the flow.
        if (requestCode == VIEW_ACTIVITY_REQUEST_CODE || requestCode == CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            mActivityEnded = true;
        }

        // A crop result other than OK or CANCELED is reported as a load failure; a cancel shows
        // nothing.
        if (resultCode != RESULT_OK && resultCode != RESULT_CANCELED && requestCode == CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            Helper.showMessage(this, "Problem to load image file!");
        }
        // After a successful crop, the image URI comes back as data and the crop rectangle as the
        // data extra. Both are forwarded to the viewer class with startActivity, not for result.
        // Without extras the rectangle stays an empty RectF.
        if (resultCode == RESULT_OK && requestCode == CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            Uri uri = null;
            RectF rect = new RectF();
            if (data != null) {
                uri = data.getData();
                Bundle extras = data.getExtras();
                if (extras != null) {
                    rect = extras.getParcelable("data");
                }
            }
            Intent intent = new Intent(this, getViewClass());
            intent.putExtra("filename", uri.getPath());
            intent.putExtra("uri", uri.toString());
            intent.putExtra("crop", rect);

            startActivity(intent);
        } else if (resultCode == RESULT_OK) {
            String selectedImagePath = "";
            Uri selectedImageUri = null;

            // Camera results use mCaptureUri, since the camera was told to write into that file.
            // Gallery results carry the picked URI in the returned intent.
            if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
                selectedImageUri = mCaptureUri;
                selectedImagePath = getPath(selectedImageUri);
            } else if (requestCode == SELECT_PICTURE_ACTIVITY_REQUEST_CODE) {
                selectedImageUri = data.getData();
                selectedImagePath = getPath(selectedImageUri);                    
            }

            // Goes on when either a path or a URI is known. The check below still opens a stream
            // from the URI.
            if ((selectedImagePath != null && selectedImagePath.length() != 0)
                 || selectedImageUri != null) {
                // inJustDecodeBounds makes the decoder read only the image header, so the image is
                // checked without allocating pixels. A stream that is not a decodable image leaves
                // outWidth not above zero, and any exception leaves ok false. Both cases end in
                // the error toast.
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                boolean ok = false;

                try (InputStream in = getContentResolver().openInputStream(selectedImageUri)) {
                    BitmapFactory.decodeStream(in,
                                                null,
                                                bounds);
                    ok = bounds.outWidth > 0;
                } catch (Exception ex) {
                }

                if (ok) {
                    startTheActivity(selectedImageUri,
                                     selectedImagePath, requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
                } else {
                    Helper.showMessage(this, "Problem to get image!");
                }
            } else {
                Helper.showMessage(this, "Problem to get image!");
            }
        }
    }

    /**
     * Activity that shows the chosen image. It is protected so a subclass can supply a different
     * viewer.
     */
    protected Class<?> getViewClass() {
        return ViewActivity.class;
    }

    /**
     * Common exit for the gallery, camera and incoming-intent sources. It stores the URI as the
     * current image, then sends it to the crop screen when the use_crop preference is on (default
     * true). Since doCrop returns true whenever it is called, the viewer branch below runs only
     * when cropping is off.
     */
    private void startTheActivity(Uri uri, String path, boolean from_capture)
    {
        mCaptureUri = uri;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean useCrop = prefs.getBoolean("use_crop", true);

        if (useCrop && doCrop(uri)) {
            return;
        }

        // Viewer path. The filename may be empty, because onStart passes an empty string for
        // external intents; the uri extra is added only for a non-null URI.
        Intent intent = new Intent(this, getViewClass());
        intent.putExtra("filename", path);
        if (uri != null)
            intent.putExtra("uri", uri.toString());
        startActivityForResult(intent, VIEW_ACTIVITY_REQUEST_CODE);
    }
    
    /**
     * Starts the in-app CropImage screen for the URI. It asks for a 1:1 aspect with scaling on, no
     * bitmap returned in the result, and face detection off. The result arrives as
     * CROP_IMAGE_ACTIVITY_REQUEST_CODE and is then forwarded to the viewer.
     */
    private boolean doCrop(Uri uri)
    {        
        Intent intent = new Intent(this, CropImage.class);
        intent.setData(uri);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 0);
        intent.putExtra("outputY", 0);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", false);
        intent.putExtra("setWallpaper", false);
        intent.putExtra("noFaceDetection", true);

        startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);

        return true;
    }

    /**
     * Menu item ids. onOptionsItemSelected maps each one to its action, and ids it does not
     * recognise fall through to the superclass.
     */
    private final int ITEM_ID_SHARE = 1000;
    private final int ITEM_ID_SAVE = 1001;
    private final int ITEM_ID_SETTINGS = 1002;
    private final int ITEM_ID_RATE = 1003;
    private final int ITEM_ID_FACEBOOK = 1004;
    private final int ITEM_ID_TWITTER = 1005;
    private final int ITEM_ID_GOOGLE = 1006;
    private final int ITEM_ID_REPORT = 1007;
    private final int ITEM_ID_ABOUT = 1008;
    private final int ITEM_ID_PURCHASE = 1009;
    private final int ITEM_ID_PROMO = 1010;

    /**
     * About, rate and report are always added. The purchase and promo-code entries are added only
     * while the user is not pro.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, ITEM_ID_ABOUT, 0, R.string.about).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        menu.add(0, ITEM_ID_RATE, 0, R.string.rate_it)
        		.setIcon(R.drawable.ic_menu_rate)
        		.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        
        if (!Config.isPro) {
	        menu.add(0, ITEM_ID_PURCHASE, 0, R.string.buy_pro)
        			.setIcon(R.drawable.store)
        			.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

	        menu.add(0, ITEM_ID_PROMO, 0, "Promo code")
		        	.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }
        
        menu.add(0, ITEM_ID_REPORT, 0, R.string.report_bug)
        		.setIcon(R.drawable.ic_support)
        		.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
    	switch(item.getItemId())
        {
        	case ITEM_ID_ABOUT:
            {
                // If the package lookup fails, the version name stays empty and the dialog shows
                // "Version" with nothing after it.
                String currentVersionName = "";
                try {
                    PackageManager manager = this.getPackageManager();
                    PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
                    currentVersionName = info.versionName;
                } catch (Exception e) {
                	
                }
                LayoutInflater inflater = LayoutInflater.from(this);
                View view = inflater.inflate(R.layout.about, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                TextView textView = (TextView)view.findViewById(R.id.about_version);
                textView.setText("Version " + currentVersionName);
                builder.setView(view)
                    .setTitle("About")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                         }
                    });
                builder.create().show();
                break;
            }
            case ITEM_ID_SETTINGS:
                startActivity(new Intent(XnRetroActivity.this, PrefsActivity.class));
                break;
            case ITEM_ID_RATE:
            {
                // Opens the app's store page given by Config.marketLink.
                Intent goToMarket = new Intent(Intent.ACTION_VIEW)
                		.setData(Config.marketLink(this));
                startActivity(goToMarket);
                break;
            }
            case ITEM_ID_FACEBOOK:
            {
            	// Tries the native app's URI scheme first. If no app handles it, the start throws
            	// and the web URL is opened instead.
            	try {
                    startActivity(new Intent(Intent.ACTION_VIEW)
            							.setData(Uri.parse("fb://www.facebook.com/examplecompany")));

                } catch (Exception e) {
                    startActivity(new Intent(Intent.ACTION_VIEW)
								.setData(Uri.parse("https://www.facebook.com/examplecompany")));
                }
            	break;
            }
            case ITEM_ID_TWITTER:
            {
            	try {
                    startActivity(new Intent(Intent.ACTION_VIEW)
            							.setData(Uri.parse("twitter://twitter.com/examplecompany")));
                } catch (Exception e) {
                    startActivity(new Intent(Intent.ACTION_VIEW)
								.setData(Uri.parse("https://twitter.com/examplecompany")));
                }
            	break;
            }
            case ITEM_ID_GOOGLE:
            {
            	startActivity(new Intent(Intent.ACTION_VIEW)
            						.setData(Uri.parse("https://plus.google.com/u/0/b/000000000000000000000/+examplecompany/posts")));
            	break;
            }        
            case ITEM_ID_REPORT:
            {
                // Opens a support mail through a chooser so the user picks the mail app, with the
                // subject preset and an empty body.
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.setType("plain/text");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{
                        "contact@examplecompany.example"
                    });
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "XnRetro Support");
                emailIntent.putExtra(Intent.EXTRA_TEXT, "");
                startActivity(Intent.createChooser(emailIntent, "Send mail..."));
                break;
            }
            case ITEM_ID_PROMO:
            {
	            // The entry is lower-cased with a fixed English locale, so the comparison does not
	            // depend on the device language. It only has to start with Config.promoCode():
	            // with a code of abc, both ABC and abcx would pass.
	            final EditText input = new EditText(this);
	            new AlertDialog.Builder(this)
	                .setTitle("Promo code")
	                .setMessage("Please enter a promo code")
	                .setView(input)
	                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int whichButton) {
	                        Editable value = input.getText();                     
	                        if (value.toString().toLowerCase(Locale.ENGLISH).startsWith(Config.promoCode())) {
					            // On a match, the flag is written to the same user_pref/inapp key
					            // that onCreate reads and committed synchronously. Config.isPro is
					            // also set, so the rest of this process treats the user as pro at
					            // once.
					            SharedPreferences prefs = getSharedPreferences("user_pref",
					                                                           Context.MODE_PRIVATE);
					            SharedPreferences.Editor editor = prefs.edit();
					            editor.putBoolean("inapp", true);
					            editor.commit();
					            Config.isPro = true;
					            
					            // remove AD
	                            if (mAdView != null) {
	                                mAdView.setVisibility(View.GONE);
	                                if (mAdView.getParent() != null)
                                        ((LinearLayout)mAdView.getParent()).removeView(mAdView);
	                            }
	                            // Hides and detaches the purchase button the same way as
	                            // onCreate's pro branch. The null checks cover a layout without
	                            // the button or one already removed.
	                            if (findViewById(R.id.buttonPurchase) != null) {
		                            findViewById(R.id.buttonPurchase).setVisibility(View.GONE);	                            
		                            if (findViewById(R.id.buttonPurchase).getParent() != null)
	                                    ((LinearLayout)findViewById(R.id.buttonPurchase).getParent()).removeView(findViewById(R.id.buttonPurchase));
	                            }
					            
	                            Toast.makeText(XnRetroActivity.this, "Promo code activated", Toast.LENGTH_SHORT).show();
	                        }
	                    }
	                })
	                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int whichButton) {
	                    }
	                }).show();
	            break;
            }
            case ITEM_ID_PURCHASE:
            {
            	// Opens the same store page as the purchase button, but without a request code.
            	startActivity(new Intent(android.content.Intent.ACTION_VIEW)
            						.setData(Config.marketLinkForPro(this)));
            	break;
            }
            default:
                return super.onOptionsItemSelected(item);
       }
       return true;
    }

    /**
     * Native entry points bound to retro-library, which the static block loads. If that load
     * failed, calling any of them throws UnsatisfiedLinkError.
     */
    public static native Bitmap invokeEffect2(Bitmap obj, int effect_id, int strength, int intensity, int brightness, int contrast, float saturation, float highlightsGamma, float highlightAmount, float highlightRecovery);
    public static native int invokeEffect3(int zoom, int offsetx, int offsety, int width, int height, int scale_type, float highlightsGamma, float highlightAmount, float highlightRecovery, float hueRotation);
    public static native int invokeEffect(Bitmap obj, int effect_id);
    
    public static native int invokeEffect4(int w, int h, int effect_id, Bitmap text);    
        
    public static native int invokeStart(String filename, int clipart_id);
    public static native int invokeFinish(int handle, String filename, int clipart_id);
    
    public static native int invokeEffectClaireF(Bitmap obj, int blur, int sharpen, int strength, Bitmap texture);

    /**
     * Decodes an asset into a bitmap. Any failure, including a missing asset, yields null, which
     * callers must check.
     */
    private static Bitmap loadBitmap(AssetManager assets, String filename)
    {
       	Bitmap obj = null;
        try {
        	obj = ImageTools.loadBitmap(assets.open(filename), -1, -1);
        } catch (Exception ex) {

       	}
        return obj;
    }

    /**
     * Applies a fixed effect to obj in place. From API 14 on, it calls the native ClaireF effect
     * with blur 10, sharpen 5 and strength 40 plus a colour texture from the assets, then blends a
     * second asset texture over the whole bitmap in OVERLAY mode at full opacity, stretched to the
     * bitmap's size. Below API 14 it returns -1 without touching obj, and otherwise 0, whatever
     * the native call returned. obj must be mutable, since a Canvas is drawn on it.
     */
    @SuppressLint("NewApi")
	public static int effectClaireF(Bitmap obj, AssetManager assets)
    {
		// Returns -1 before API 14
    	if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    		return -1;
    	
    	// Color
    	Bitmap texture = loadBitmap(assets, "claire_color.png");
    	// The colour texture may be null if its asset failed to load. It is passed on as is and
    	// recycled only if it exists.
    	invokeEffectClaireF(obj, 10, 5, 40, texture);
    	if (texture != null) texture.recycle();
    	
    	// Texture
    	texture = loadBitmap(assets, "claire_texture.png");
    	// The overlay pass is skipped when the texture asset cannot be loaded, leaving only the
    	// native colour pass.
    	if (texture != null)
		{
	    	Canvas canvas = new Canvas(obj);
	
	    	// FILTER_BITMAP_FLAG smooths the texture as it is scaled. A null source rect means the
	    	// whole texture is drawn into dst.
	    	Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.OVERLAY));
	        Rect dst = new Rect(0, 0, obj.getWidth(), obj.getHeight());
	        paint.setAlpha(255);
			canvas.drawBitmap(texture, null, dst, paint);
	    	texture.recycle();
		}

		return 0;
    }

    /**
     * Whether the bottom "more" panel is open; openCloseMoreView flips it at the end of every
     * call.
     */
    boolean mMoreViewIsOpened = false;
    
    /**
     * Wires the bottom area. This covers the purchase button, the optional social links (which
     * bounce and log an analytics event before opening), the More toggle, and the ad list. Ad list
     * clicks are logged as ad_ plus the package name before the given intent is started.
     */
    private void initAds()
    {
        if (findViewById(R.id.buttonPurchase) != null)
	        findViewById(R.id.buttonPurchase).setOnClickListener(new View.OnClickListener() {
	            public void onClick(View arg0) {
	                Intent intent = new Intent(android.content.Intent.ACTION_VIEW)
	                    .setData(Config.marketLinkForPro(XnRetroActivity.this));
	                startActivityForResult(intent, INAPP_ACTIVITY_REQUEST_CODE);
	            }
	        });

        // Each social link is optional in the layout. Each starts its bounce animation and tries
        // the app scheme before falling back to the web page.
        if (findViewById(R.id.facebookLink) != null) {
            Animation bounce = AnimationUtils.loadAnimation(this, R.anim.bounce_link);
            findViewById(R.id.facebookLink).startAnimation(bounce);
            findViewById(R.id.facebookLink).setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    EasyTracker easyTracker = EasyTracker.getInstance(XnRetroActivity.this);
                    easyTracker.send(MapBuilder.createEvent("UX",
                            "link_facebook",
                            null,
                            1L).build());
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW)
                                .setData(Uri.parse("fb://page/000000000000")));
                    } catch (Exception e) {
                        startActivity(new Intent(Intent.ACTION_VIEW)
                                .setData(Uri.parse("https://www.facebook.com/examplecompany")));
                    }
                }
            });
        }
        if (findViewById(R.id.twitterLink) != null) {
            Animation bounce = AnimationUtils.loadAnimation(this, R.anim.bounce_link);
            findViewById(R.id.twitterLink).startAnimation(bounce);
            findViewById(R.id.twitterLink).setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    EasyTracker easyTracker = EasyTracker.getInstance(XnRetroActivity.this);
                    easyTracker.send(MapBuilder.createEvent("UX",
                            "link_twitter",
                            null,
                            1L).build());
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW)
                                .setData(Uri.parse("twitter://twitter.com/examplecompany")));
                    } catch (Exception e) {
                        startActivity(new Intent(Intent.ACTION_VIEW)
                                .setData(Uri.parse("https://twitter.com/examplecompany")));
                    }
                }
            });
        }

        // buttonMore and adListView are looked up without null checks, so the layout must contain
        // both.
        findViewById(R.id.buttonMore).setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                openCloseMoreView();
            }
        });

        ((AdListView)findViewById(R.id.adListView)).setOnActionClickListener(new AdListView.OnActionClickListener() {
            @Override
            public void onStartIntent(String pack, Intent intent) {
                EasyTracker easyTracker = EasyTracker.getInstance(XnRetroActivity.this);
                easyTracker.send(MapBuilder.createEvent("UX",
                        "ad_" + pack,
                        null,
                        1L).build());
                startActivity(intent);
            }
        });
    }

    /**
     * Toggles the bottom panel with 500 ms slides. Example with a panel height of 100 px while
     * closed: marginTop is -100, and the panel is shown and slides up from 100 px below. The link
     * layout's top margin drops by 100 and its bottom margin grows by 100. Opening mirrors this:
     * every sign flips and the panel is hidden.
     */
    private void openCloseMoreView()
    {
        float top = this.getResources().getDimensionPixelSize(R.dimen.bottom_panel_height);
        float marginTop = mMoreViewIsOpened ? top : -top;

        if (mMoreViewIsOpened == false)
            findViewById(R.id.layoutBottomPanel).setVisibility(View.VISIBLE);
        else
            findViewById(R.id.layoutBottomPanel).setVisibility(View.GONE);
        // The selection state uses the flag's value from before the toggle at the end.
        findViewById(R.id.buttonMore).setSelected(mMoreViewIsOpened);

        TranslateAnimation anim = null;
        if (mMoreViewIsOpened)
            anim = new TranslateAnimation(0, 0, 0, top);
        else
            anim = new TranslateAnimation(0, 0, top, 0);
        anim.setDuration(500);
        anim.setFillBefore(true);
        findViewById(R.id.layoutBottomPanel).startAnimation(anim);
        
        RelativeLayout rl = (RelativeLayout)findViewById(R.id.layoutLink);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)rl.getLayoutParams();
        // Changing the margins does the real move. linkAnim then starts offset by -marginTop, at
        // the old position, and slides to zero, with fill-after holding the end state so the link
        // glides instead of jumping.
        params.topMargin += marginTop;
        params.bottomMargin += -marginTop;
        rl.setLayoutParams(params);

        TranslateAnimation linkAnim = new TranslateAnimation(0, 0, -marginTop, 0);
        linkAnim.setDuration(500);
        linkAnim.setFillBefore(true);
        linkAnim.setFillAfter(true);
        rl.startAnimation(linkAnim);

        // Ads
        Animation adButtonsAnim = AnimationUtils.loadAnimation(this,
                mMoreViewIsOpened ? R.anim.ad_buttons_in :R.anim.ad_buttons_out);
        // Closing the panel plays ad_buttons_out and opening plays ad_buttons_in. Fill-before and
        // fill-after keep each end state on screen.
        adButtonsAnim.setDuration(500);
        adButtonsAnim.setFillBefore(true);
        adButtonsAnim.setFillAfter(true);
        findViewById(R.id.linearLayout1).startAnimation(adButtonsAnim);

        mMoreViewIsOpened = !mMoreViewIsOpened;
    }

    /**
     * Resolves a URI to a file path by querying the MediaStore DATA column. The first row's value
     * is returned as is and may be null. If the query returns no cursor or throws (for example a
     * file URI, a missing column or an empty result), the URI's own path is used instead, and a
     * null URI gives null. managedQuery ties the cursor to the activity's lifecycle, which is why
     * it is not closed here.
     */
    public String getPath(Uri uri) {
        String path = null;
        if (uri != null) {
            String[] projection = {MediaStore.Images.Media.DATA};
            Cursor cursor = managedQuery(uri, projection, null, null, null);
            if (cursor != null) {
                try {
                    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    cursor.moveToFirst();
                    return cursor.getString(column_index);
                } catch (Exception e) {
                }
            }
            path = uri.getPath();
        }

        return path;
    }
}
