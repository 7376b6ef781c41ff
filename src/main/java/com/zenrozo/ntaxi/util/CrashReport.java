/*
 * Sets up process-wide services before any screen runs: multidex, crash reporting, the Parse
 * backend with its custom object subclasses, and static base URLs read from string resources. The
 * order in onCreate matters, because later code relies on these statics and on Parse being ready.
 */
package com.zenrozo.ntaxi.util;

import android.app.Application;
import android.support.multidex.MultiDex;

import com.zenrozo.ntaxi.R;
import com.zenrozo.ntaxi.models.Country;
import com.zenrozo.ntaxi.util.places.GooglePlacesConsumer;
import com.zenrozo.ntaxi.models.parse.Cupom;
import com.zenrozo.ntaxi.models.parse.FormaPagamento;
import com.zenrozo.ntaxi.models.parse.Pagamento;
import com.crashlytics.android.Crashlytics;
import com.parse.Parse;
import com.parse.ParseObject;

import io.fabric.sdk.android.Fabric;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;

/**
 * ACRA is configured to send JSON reports by HTTP PUT and show a toast, though onCreate switches
 * its reporter off.
 */
@ReportsCrashes(formKey = "", formUri = "http://crashes.fleet.example/acra-reports/_design/acra-storage/_update/report", mode = ReportingInteractionMode.TOAST, httpMethod = HttpSender.Method.PUT, reportType = HttpSender.Type.JSON, formUriBasicAuthLogin = "YOUR_ACRA_LOGIN", formUriBasicAuthPassword = "YOUR_ACRA_PASSWORD", resToastText = R.string.crash_toast_text)
public class CrashReport extends Application {

  @Override
  public void onCreate() {
    super.onCreate();
    // Multidex is installed first so classes in secondary dex files can load for the calls below.
    MultiDex.install(this);
    Fabric.with(this, new Crashlytics());
    ACRA.init(this);
    // ACRA is initialised but disabled, which leaves Crashlytics as the active crash reporter.
    ACRA.getErrorReporter().setEnabled(false);
    // Subclasses are registered before Parse.initialize, as the Parse SDK requires.
    ParseObject.registerSubclass(Pagamento.class);
    ParseObject.registerSubclass(Cupom.class);
    ParseObject.registerSubclass(FormaPagamento.class);

    Parse.Configuration conf = new Parse.Configuration.Builder(this).server(getString(R.string.parse_url)).clientKey(getString(R.string.parse_key)).applicationId(getString(R.string.parse_app)).build();
    Parse.initialize(conf);
    Parse.setLogLevel(Parse.LOG_LEVEL_DEBUG);
    // These static URLs come from resources here, so Country and GooglePlacesConsumer hold them
    // only after onCreate has run.
    Country.FLAG_URL = getString(R.string.flags_url);
    GooglePlacesConsumer.BASE_URL = getString(R.string.google_api_url);

  }
}
