/*
 * Lets the user set up a home-screen widget by choosing, through dependent spinners, a region, a
 * widget type (outlook, NOAA satellite or CIMSS product) and that type's options, with a live
 * preview in one WebView. A second WebView, webWidget, has two jobs. It downloads the
 * comma-separated option lists one page after another into SharedPreferences, and after Create it
 * follows the chosen widget address. The save* fields set in onItemSelected feed loadPreview,
 * which builds widgetURL; showAppWidget reuses that URL. When webWidget lands on an image address,
 * the widget's keys are stored, new_widget_test gets an update broadcast and the activity
 * finishes.
 */
package net.ralverex.trackit.widgets;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.Group;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.ralverex.trackit.R;

import static net.ralverex.trackit.includes.getAnimations.getColorDrawable;
import static net.ralverex.trackit.includes.getURLs.getCIMSSWidgetsURL;
import static net.ralverex.trackit.includes.getURLs.getNOAAWidgetsURL;
import static net.ralverex.trackit.includes.getURLs.getOutlookWidgetsURL;
import static net.ralverex.trackit.includes.getURLs.getRegionActiveURL;
import static net.ralverex.trackit.includes.utils.logIt;
import static net.ralverex.trackit.includes.utils.removeUTFCharacters;

/**
 * The activity is the item-selected listener for all six spinners, and onItemSelected tells them
 * apart by view id.
 */
public class configActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {
	Spinner spinnerWidgetSetProduct, spinnerWidgetRegion, spinnerWidgetSatsLocations, spinnerWidgetOutlookTrack, spinnerWidgetBand, spinnerWidgetType;
	Group groupWidgetType, groupWidgetSatsLocations, groupWidgetOutlookTrack, groupWidgetBand, groupWidgetSetProduct;
	Button btnCreateWidget, btnResetWidget, btnCloseWidget;
	SharedPreferences sp;
	WebView webWidget, webWidgetPreview;
	/**
	 * appWidgetId keeps its int default of 0 until showAppWidget reads it from the launch intent;
	 * saveTrack holds 2 or 5, the outlook day count.
	 */
	int appWidgetId, saveTrack;
	String urlNOAA1, urlNOAA2, urlCIMSS1, urlCIMSS2, urlCIMSS3, langSaved, langManual, langDevice, setLang, defaultUrl;
	/**
	 * The save* strings hold the current selections already turned into URL parts. widgetURL is
	 * the preview address without the redirect parameter and is null whenever the selection is
	 * incomplete.
	 */
	String saveRegion, saveType, saveLocation, saveBand, saveProduct, widgetURL;
	String urlLocationsATL, urlLocationsPAC, urlLocationsCPAC;
	TextView txtActionSubTitle;
	/**
	 * Localized placeholder put in front of every option string before it is split, so position 0
	 * of every spinner is treated as no choice throughout.
	 */
	String setSpinner;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			getSupportActionBar().setCustomView(R.layout.actionbar);
			getSupportActionBar().setBackgroundDrawable(getColorDrawable(this, "black"));
		}
		setContentView(R.layout.unused_widget_cfg_activity);

		// Set the result to CANCELED. This will cause the widget host to cancel
		// out of the widget placement if the user presses the back button.
		sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		setResult(RESULT_CANCELED);
		// setupItems reads sp, so sp must be assigned before this call.
		setupItems();
	}

	private void setupItems() {
		langDevice = Locale.getDefault().getDisplayLanguage();
		langManual = sp.getString("manualLang", "false");
		langSaved = sp.getString("lang", "en");

		// With a manual language, a Locale is built with the saved code as language and its
		// upper-case form as country (for example "fr" becomes fr_FR) and pushed into the base
		// context's resources, so later getString calls use it.
		if (langManual.equals("true")) {
			Locale locale = new Locale(Objects.requireNonNull(langSaved), langSaved.toUpperCase());
			Locale.setDefault(locale);
			Configuration config = getBaseContext().getResources().getConfiguration();
			config.locale = locale;
			getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		} else {
			//Automatically detects local language and updates the 'lang' Preference with a 2 letter language code!
			//If the language is not found, it will fallback to 'en' for English.
			if (langDevice.toLowerCase().contains("esp")) { setLang = "es"; }
			else if (langDevice.toLowerCase().contains("fran")) { setLang = "fr"; }
			else if (langDevice.toLowerCase().contains("portu")) { setLang = "pt"; }
			else { setLang = "en"; }
			sp.edit().putString("lang", setLang).apply();
		}
		// Reread so that the automatic branch's setLang takes effect; apply updates the in-memory
		// preferences at once, so the new value is already visible here.
		langSaved = sp.getString("lang", "en");
		logIt("Widget Lang", "langSaved = " + langSaved);

		groupWidgetType = findViewById(R.id.groupWidgetType);
		groupWidgetOutlookTrack = findViewById(R.id.groupWidgetOutlookTrack);
		groupWidgetSatsLocations = findViewById(R.id.groupWidgetSatsLocations);
		groupWidgetBand = findViewById(R.id.groupWidgetSetBand);
		groupWidgetSetProduct = findViewById(R.id.groupWidgetSetProduct);

		spinnerWidgetSetProduct = findViewById(R.id.spinnerWidgetSetProduct);
		spinnerWidgetSetProduct.setOnItemSelectedListener(this);

		spinnerWidgetType = findViewById(R.id.spinnerWidgetType);
		spinnerWidgetType.setOnItemSelectedListener(this);

		spinnerWidgetRegion = findViewById(R.id.spinnerWidgetRegion);
		spinnerWidgetRegion.setOnItemSelectedListener(this);

		spinnerWidgetSatsLocations = findViewById(R.id.spinnerWidgetSatsLocations);
		spinnerWidgetSatsLocations.setOnItemSelectedListener(this);

		spinnerWidgetOutlookTrack = findViewById(R.id.spinnerWidgetOutlookTrack);
		spinnerWidgetOutlookTrack.setOnItemSelectedListener(this);

		spinnerWidgetBand = findViewById(R.id.spinnerWidgetBand);
		spinnerWidgetBand.setOnItemSelectedListener(this);

		btnCreateWidget = findViewById(R.id.btnCreateWidget);
		// Create only starts the redirect load; the widget is saved later, when webWidget finishes
		// on an image address.
		btnCreateWidget.setOnClickListener(v -> showAppWidget());

		btnCloseWidget = findViewById(R.id.btnCloseWidget);
		// Close ends the activity, and removeWidget reports RESULT_CANCELED with the widget id to
		// the host.
		btnCloseWidget.setOnClickListener(v -> {
			finish();
			removeWidget(appWidgetId);
		});

		//Setup web stuff...
		btnResetWidget = findViewById(R.id.btnResetWidget);
		btnResetWidget.setVisibility(View.VISIBLE);
		// Reset puts the region spinner back on its placeholder, blanks the preview and hides
		// every dependent group through resetAll, which ends by loading the default info page.
		btnResetWidget.setOnClickListener(v -> {
			spinnerWidgetRegion.setSelection(0);
			webWidgetPreview.loadUrl("http://www.stormfeed.example/storms/misc_data/blank.php");
			spinnerControl("resetAll", true);
		});

		txtActionSubTitle = findViewById(R.id.txtActionSubTitle);
		txtActionSubTitle.setText(R.string.widgetSetup);

		webWidget = findViewById(R.id.webWidget);
		webWidgetPreview = findViewById(R.id.webWidgetPreview);

		// The saved language code is appended as the lang query value; for example "pt" gives
		// ...widgetInfo1.php?lang=pt.
		defaultUrl = "http://stormfeed.example/storms/misc_data/widgetInfo1.php?lang=";
		defaultUrl += langSaved;
		setSpinner = getString(R.string.widgetSpinnerSelect);
		// setupWebView only starts asynchronous page loads, and setupSpinners creates the band and
		// product adapters right after. Those adapters exist before any onPageFinished callback
		// later clears and refills them on the main thread.
		setupWebView();
		setupSpinners();
		// Runs the reset handler once so the screen opens in its cleared state.
		btnResetWidget.performClick();
	}

	/**
	 * Builds the language-specific list URLs, sets up the preview view and starts webWidget's
	 * download chain.
	 */
	public void setupWebView() {
		urlNOAA1 = "http://www.stormfeed.example/storms/splash_data/sats/noaa_items/noaa_row1.html";
		urlNOAA2 = "http://www.stormfeed.example/storms/splash_data/sats/noaa_items/noaa_row2.html";
		urlCIMSS1 = "http://www.stormfeed.example/storms/splash_data/sats/cimss_locations/" + langSaved + "/cimss_row1-" + langSaved + ".html";
		urlCIMSS2 = "http://www.stormfeed.example/storms/splash_data/sats/cimss_locations/" + langSaved + "/cimss_row2-" + langSaved + ".html";
		urlCIMSS3 = "http://www.stormfeed.example/storms/splash_data/sats/cimss_locations/" + langSaved + "/cimss_row3-" + langSaved + ".html";

		urlLocationsATL = "http://www.stormfeed.example/storms/splash_data/sats/noaa_locations/" + langSaved + "/atl-locations-" + langSaved + ".html";
		urlLocationsPAC = "http://www.stormfeed.example/storms/splash_data/sats/noaa_locations/" + langSaved + "/pac-locations-" + langSaved + ".html";
		urlLocationsCPAC = "http://www.stormfeed.example/storms/splash_data/sats/noaa_locations/" + langSaved + "/cpac-locations-" + langSaved + ".html";

		// The preview runs JavaScript but opens no pop-up windows, and it scales the page to the
		// view width through overview mode and a wide viewport.
		webWidgetPreview.getSettings().setJavaScriptEnabled(true);
		webWidgetPreview.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
		webWidgetPreview.getSettings().setSupportMultipleWindows(false);
		webWidgetPreview.getSettings().setSupportZoom(false);
		webWidgetPreview.getSettings().setLoadWithOverviewMode(true);
		webWidgetPreview.getSettings().setUseWideViewPort(true);
		webWidgetPreview.setVerticalScrollBarEnabled(false);
		webWidgetPreview.setHorizontalScrollBarEnabled(false);
		webWidgetPreview.loadUrl(defaultUrl);

		WebSettings webSettings = webWidget.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setUseWideViewPort(true);
		webWidget.setVerticalScrollBarEnabled(false);
		webWidget.setHorizontalScrollBarEnabled(false);

		// Each finished page loads the next one from this callback, so the fetches run strictly in
		// turn: NOAA rows 1 and 2, CIMSS rows 1 to 3, then ATL, CPAC and PAC locations.
		webWidget.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// evaluateJavascript hands back the body as a JSON string literal, so after
				// removeUTFCharacters the body tags and every double quote are stripped, leaving
				// plain comma-separated text.
				view.evaluateJavascript("(function(){return window.document.body.outerHTML})();", html -> {
					String data = removeUTFCharacters(html).toString().replaceAll("</body>", "").replaceAll("<body>", "");
					data = data.replaceAll("\"", "");
					if(url.equals(urlNOAA1)) {
						sp.edit().putString("bands_row1", data).apply();
						view.loadUrl(urlNOAA2);
					} else if(url.equals(urlNOAA2)) {
						sp.edit().putString("bands_row2", data).apply();
						ArrayAdapter<String> bands = (ArrayAdapter<String>) spinnerWidgetBand.getAdapter();
						bands.clear();
						// Rebuilds the band list in the existing adapter: the placeholder, row 1
						// and row 2 are joined and split on a comma plus any spaces, so "Band 1,
						// Band 2" becomes "Band 1" and "Band 2".
						bands.addAll((setSpinner + sp.getString("bands_row1", "") + "," + data).split(",[ ]*"));
						view.loadUrl(urlCIMSS1);
					} else if(url.contains(urlCIMSS1)) {
						sp.edit().putString("cimss_row1", data).apply();
						view.loadUrl(urlCIMSS2);
					} else if(url.contains(urlCIMSS2)) {
						sp.edit().putString("cimss_row2", data).apply();
						view.loadUrl(urlCIMSS3);
					} else if(url.contains(urlCIMSS3)) {
						sp.edit().putString("cimss_row3", data).apply();
						ArrayAdapter<String> products = (ArrayAdapter<String>) spinnerWidgetSetProduct.getAdapter();
						products.clear();
						// "NEW" markers become spaces before the three CIMSS rows are split into
						// product entries.
						products.addAll((setSpinner + sp.getString("cimss_row1", "")+","+sp.getString("cimss_row2", "") + "," + data).replaceAll("NEW", " ").split(",[ ]*"));
						view.loadUrl(urlLocationsATL);
					} else if(url.contains("atl-locations")) {
						// Location keys are "locations" plus the upper-case region, the same names
						// setLocations reads; for example "cpac" reads locationsCPAC.
						sp.edit().putString("locationsATL", data).apply();
						view.loadUrl(urlLocationsCPAC);
					} else if (url.contains("cpac-locations")) {
						sp.edit().putString("locationsCPAC", data).apply();
						view.loadUrl(urlLocationsPAC);
					} else if(url.contains("/pac-locations")) {
						sp.edit().putString("locationsPAC", data).apply();
						logIt("Locations Downloaded:", "Widget Conf.");
					} else if (url.endsWith("png") || url.endsWith("gif") || url.contains("wisc.edu")) {
						logIt("Found a widget!", "Widget #: " + appWidgetId + "\nDisplaying..");
						sp.edit().putString("widgetA" + appWidgetId, url).apply();
						logIt("widgetA", url);
						// For satellite widgets, widgetB is the preview's redirect=0 address and
						// the location label is kept too. For outlooks, widgetB is the region's
						// active-storm URL in the saved language.
						if(!url.contains("outlook")) {
							sp.edit().putString("widgetLocation" + appWidgetId, String.valueOf(spinnerWidgetSatsLocations.getSelectedItem())).apply();
							sp.edit().putString("widgetB" + appWidgetId, webWidgetPreview.getUrl()).apply();
						} else {
							sp.edit().putString("widgetB" + appWidgetId, getRegionActiveURL(sp.getString("lang", "en").toLowerCase(), saveRegion)).apply();
						}
						logIt("widgetB", webWidgetPreview.getUrl());
						// newWidget records the id of the widget just configured.
						sp.edit().putString("newWidget", String.valueOf(appWidgetId)).apply();
						logIt("newWidget", String.valueOf(appWidgetId));


						// Sends ACTION_APPWIDGET_UPDATE with every new_widget_test id so the
						// provider redraws, then closes the activity.
						Intent intent = new Intent(getApplicationContext(), new_widget_test.class);
						intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
						int[] ids = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(new ComponentName(getApplication(), new_widget_test.class));
						intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
						sendBroadcast(intent);
						finish();
					}
				});
			}
		});

		// Starts the download chain; each later load is triggered from onPageFinished above.
		webWidget.loadUrl(urlNOAA1);

		webWidgetPreview.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				logIt("webWidgetPreview URL", webWidgetPreview.getUrl());
			}
		});
	}

	/**
	 * Puts a fresh adapter in from the stored list for the region, which drops any earlier
	 * location selection.
	 */
	public void setLocations(String region) {
		spinnerWidgetSatsLocations.setAdapter(null);
		List<String> arrLocations = Arrays.asList((setSpinner + sp.getString("locations" + region.toUpperCase(), "")).split(",[ ]*"));
		// Copied into a LinkedList because the list from Arrays.asList is fixed-size;
		// ArrayAdapter's clear and addAll change the backing list and would fail on it.
		LinkedList<String> listStatus = new LinkedList<>(arrLocations);
		ArrayAdapter<String> adapter2 = new ArrayAdapter<>(this, R.layout.spinner_text, listStatus);
		adapter2.setDropDownViewResource(R.layout.simple_spinner_dropdown);
		spinnerWidgetSatsLocations.setAdapter(adapter2);
	}

	/**
	 * Positions must match onItemSelected. Region 1 to 3 mean atl, pac and cpac; type 1 to 3 mean
	 * outlook, noaa and cimss; track 1 means two days and 2 means five. Band and product entries
	 * come from stored preferences and are refreshed once the downloads finish.
	 */
	private void setupSpinners() {
		List<String> arrLocations1 = Arrays.asList((setSpinner + getString(R.string.settingsScreenAtlantic) + "," + getString(R.string.settingsScreenPacific) + "," + getString(R.string.settingsScreenCentralPacific)).split(",[ ]*"));
		LinkedList<String> listStatus1 = new LinkedList<>(arrLocations1);
		ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_text, listStatus1);
		adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown);
		spinnerWidgetRegion.setAdapter(adapter);

		List<String> arrLocations0 = Arrays.asList((setSpinner + getString(R.string.widgetOutlook) + "," + getString(R.string.widgetNOAA) + "," + getString(R.string.widgetCIMSS)).split(",[ ]*"));
		LinkedList<String> listStatus0 = new LinkedList<>(arrLocations0);
		ArrayAdapter<String> adapter0 = new ArrayAdapter<>(this, R.layout.spinner_text, listStatus0);
		adapter0.setDropDownViewResource(R.layout.simple_spinner_dropdown);
		spinnerWidgetType.setAdapter(adapter0);

		List<String> arrLocations9 = Arrays.asList((setSpinner + getString(R.string.settingsTWO2Day) + "," + getString(R.string.settingsTWO5Day)).split(",[ ]*"));
		LinkedList<String> listStatus9 = new LinkedList<>(arrLocations9);
		ArrayAdapter<String> adapter9 = new ArrayAdapter<>(this, R.layout.spinner_text, listStatus9);
		adapter9.setDropDownViewResource(R.layout.simple_spinner_dropdown);
		spinnerWidgetOutlookTrack.setAdapter(adapter9);

		List<String> arrLocations3 = Arrays.asList((setSpinner + sp.getString("bands_row1", "") + "," + sp.getString("bands_row2", "")).split(",[ ]*"));
		logIt("listBand", String.valueOf(arrLocations3));
		LinkedList<String> listStatus3 = new LinkedList<>(arrLocations3);
		ArrayAdapter<String> adapter3 = new ArrayAdapter<>(this, R.layout.spinner_text, listStatus3);
		adapter3.setDropDownViewResource(R.layout.simple_spinner_dropdown);
		spinnerWidgetBand.setAdapter(adapter3);

		spinnerWidgetSetProduct.setAdapter(null);
		List<String> arrLocations6 = Arrays.asList((setSpinner + sp.getString("cimss_row1", "")+","+sp.getString("cimss_row2", "") + "," + sp.getString("cimss_row3", "")).replaceAll("NEW", " ").split(",[ ]*"));
		LinkedList<String> listStatus6 = new LinkedList<>(arrLocations6);
		ArrayAdapter<String> adapter6 = new ArrayAdapter<>(this, R.layout.spinner_text, listStatus6);
		adapter6.setDropDownViewResource(R.layout.simple_spinner_dropdown);
		spinnerWidgetSetProduct.setAdapter(adapter6);
	}

	/**
	 * Hides the button text, blocks further clicks and shows progress while webWidget loads
	 * widgetURL with redirect=1. RESULT_OK with the host's widget id is set first, so the host
	 * keeps the widget when the activity finishes. Without launch extras nothing is loaded.
	 */
	private void showAppWidget() {
		ProgressBar progressBar = findViewById(R.id.progressWidgetCreate);
		TextView txtWidgetInformation = findViewById(R.id.txtWidgetInformation);
		btnCreateWidget.setTextColor(getResources().getColor(android.R.color.transparent));
		btnCreateWidget.setClickable(false);
		progressBar.setVisibility(View.VISIBLE);
		txtWidgetInformation.setVisibility(View.VISIBLE);

		appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
				finish();
			}
			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			setResult(RESULT_OK, resultValue);
			logIt("showAppWidget #", String.valueOf(appWidgetId));
			webWidget.loadUrl(widgetURL + "&redirect=1");
		}
	}

	/**
	 * Runs after every selection and loads a preview only when region and type are chosen along
	 * with each option that type needs. For example, outlook on atl with five days calls
	 * getOutlookWidgetsURL("outlook", "atl", 5) and loads that URL plus "&redirect=0".
	 */
	public void loadPreview() {
		if(appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
			logIt("appWidgetId do", String.valueOf(appWidgetId));
		}

		String url = "";
		if(spinnerWidgetRegion.getSelectedItemPosition() == 0 || spinnerWidgetType.getSelectedItemPosition() == 0) {
			//DO NOTHING
		} else {
			// The type position is nonzero here, and each of positions 1 to 3 sets saveType, so
			// the null check passes once a type has been picked.
			if(Objects.requireNonNull(saveType).equals("outlook")) {
				if(spinnerWidgetOutlookTrack.getSelectedItemPosition() != 0) {
					url = getOutlookWidgetsURL("outlook", saveRegion, saveTrack);
					widgetURL = url;
					btnCreateWidget.setVisibility(View.VISIBLE);
					webWidgetPreview.loadUrl(url + "&redirect=0");
				}
			}
			if(Objects.requireNonNull(saveType).equals("noaa")) {
				if(spinnerWidgetSatsLocations.getSelectedItemPosition() != 0 && spinnerWidgetBand.getSelectedItemPosition() != 0) {
					url = getNOAAWidgetsURL(saveRegion, saveType, saveLocation, saveBand);
					widgetURL = url;
					btnCreateWidget.setVisibility(View.VISIBLE);
					webWidgetPreview.loadUrl(url + "&redirect=0");
				}
			}
			if(Objects.requireNonNull(saveType).equals("cimss")) {
				if(spinnerWidgetSetProduct.getSelectedItemPosition() != 0) {
					url = getCIMSSWidgetsURL(saveRegion, saveType, saveProduct);
					widgetURL = url;
					logIt("widgetURL", url + "&redirect=0");
					btnCreateWidget.setVisibility(View.VISIBLE);
					webWidgetPreview.loadUrl(url + "&redirect=0");
				}
			}

		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) { }

	@Override
	public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId) {
		int spinnerId = parent.getId();
		if(spinnerId == R.id.spinnerWidgetRegion) {
			if(selectedItemPosition == 0) {
				spinnerControl("resetAll", true);
			} else {
				// A new region voids any built URL until loadPreview builds it again.
				widgetURL = null;
				if(selectedItemPosition == 1) {
					saveRegion = "atl";
				} else if (selectedItemPosition == 2){
					saveRegion = "pac";
				} else if (selectedItemPosition == 3){
					saveRegion = "cpac";
				}

				// With NOAA already chosen, the location list is rebuilt for the new region and
				// the band choice is hidden and cleared.
				if(spinnerWidgetType.getSelectedItemPosition() == 2) {
					setLocations(saveRegion);
					spinnerControl("bands", false);
				}
				groupWidgetType.setVisibility(View.VISIBLE);
			}
		}
		if(spinnerId == R.id.spinnerWidgetType) {
			if(selectedItemPosition == 0) {
				//Do Nothing!
			} else {
				clearWebview();
				if (selectedItemPosition == 1) {
					saveType = "outlook";
					groupWidgetSatsLocations.setVisibility(View.GONE);
					spinnerControl("bands", false);
					groupWidgetOutlookTrack.setVisibility(View.VISIBLE);
				} else {
					if (selectedItemPosition == 2){
						saveType = "noaa";
						setLocations(saveRegion);
						spinnerControl("bands", false);
						groupWidgetSatsLocations.setVisibility(View.VISIBLE);
					} else if (selectedItemPosition == 3){
						saveType = "cimss";
						spinnerControl("product", false);
						groupWidgetSetProduct.setVisibility(View.VISIBLE);
					}
					// Both satellite types hide the outlook track options.
					spinnerControl("outlook", false);
				}
			}
		}
		if(spinnerId == R.id.spinnerWidgetOutlookTrack) {
			if(selectedItemPosition == 0) {
				clearWebview();
			} else {
				if(selectedItemPosition == 1) {
					// Track position 1 stores 2 days; any other nonzero position stores 5.
					saveTrack = 2;
				} else {
					saveTrack = 5;
				}
			}
		}
		if(spinnerId == R.id.spinnerWidgetSatsLocations) {
			if(selectedItemPosition == 0) {
				clearWebview();
			} else {
				clearWebview();
				// Spaces are removed for the URL, so "Gulf of Mexico" becomes "GulfofMexico".
				saveLocation = spinnerWidgetSatsLocations.getSelectedItem().toString().replaceAll(" ", "");
				groupWidgetBand.setVisibility(View.VISIBLE);
			}
		}
		if(spinnerId == R.id.spinnerWidgetBand) {
			if(selectedItemPosition == 0) {
				clearWebview();
			} else {
				// Only the band number is kept, so "Band 13" becomes "13".
				saveBand = spinnerWidgetBand.getSelectedItem().toString().replaceAll("Band ", "").replaceAll(" ", "");
			}
		}
		if(spinnerId == R.id.spinnerWidgetSetProduct) {
			if(selectedItemPosition == 0) {
				clearWebview();
			} else {
				// Normalizes the product label: NEW and newlines become spaces, a space goes
				// before "(", then double spaces are collapsed, so "RainbowNEW(IR)" becomes
				// "Rainbow (IR)".
				saveProduct = spinnerWidgetSetProduct.getSelectedItem().toString().replaceAll("NEW", " ").replaceAll("\\(", " \\(").replaceAll("\\n", " ").replaceAll(" {2}", " ");
			}
		}
		loadPreview();
	}

	/**
	 * Leaves nothing to create: clears the URL, hides Create and blanks the preview.
	 */
	public void clearWebview() {
			widgetURL = null;
			btnCreateWidget.setVisibility(View.INVISIBLE);
			webWidgetPreview.loadUrl("http://www.stormfeed.example/storms/misc_data/blank.php");
	}

	/**
	 * With isReset true, the outlook, bands and product branches do nothing, so only resetAll
	 * acts. resetAll calls itself with false for those three groups and loads defaultUrl last, so
	 * the info page replaces the blank one. The region spinner is not touched here.
	 */
	public void spinnerControl(String type, boolean isReset) {
		if(type.equals("resetAll")) {
			groupWidgetType.setVisibility(View.GONE);
			groupWidgetSatsLocations.setVisibility(View.GONE);
			spinnerWidgetType.setSelection(0);
			spinnerWidgetSatsLocations.setSelection(0);
			spinnerControl("outlook", false);
			spinnerControl("bands", false);
			spinnerControl("product", false);
			saveType = null;
			clearWebview();
			btnCreateWidget.setVisibility(View.INVISIBLE);
			webWidgetPreview.loadUrl(defaultUrl);
		}
		if(type.equals("outlook")) {
			if(!isReset) {
				groupWidgetOutlookTrack.setVisibility(View.GONE);
				spinnerWidgetOutlookTrack.setSelection(0);
				btnCreateWidget.setVisibility(View.INVISIBLE);
			}
		}
		if(type.equals("bands")) {
			if(!isReset) {
				groupWidgetBand.setVisibility(View.GONE);
				spinnerWidgetBand.setSelection(0);
				btnCreateWidget.setVisibility(View.INVISIBLE);
			}
		}
		if(type.equals("product")) {
			if(!isReset) {
				groupWidgetSetProduct.setVisibility(View.GONE);
				spinnerWidgetSetProduct.setSelection(0);
				btnCreateWidget.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Sends the widget id with RESULT_CANCELED so the host drops the pending widget.
	 */
	public void removeWidget(int id) {
		logIt("Clicked Close", "removeWidget running.");
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		setResult(RESULT_CANCELED, resultValue);
		finish();
	}

	/**
	 * Fires on every stop, including cancel; the update names only appWidgetId, which is still 0
	 * if showAppWidget never ran.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		Intent i = new Intent(this, new_widget_test.class);
		i.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {appWidgetId});
		sendBroadcast(i);
	}
}
