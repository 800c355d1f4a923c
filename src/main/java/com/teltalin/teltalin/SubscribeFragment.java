/*
 * Shows a subscription payment web page in a WebView and starts Play Billing subscription
 * purchases from it. The page address, product ids, prices and SkuDetails live in static fields
 * shared by every instance. EnsureFeaturesControl starts a request, ResultFromFeaturesControl
 * reads the reply into those fields, and getAllProductsPrices then fills the price and SKU maps
 * asynchronously. When the view is created, the fragment registers one JavaScript bridge per
 * product plus an "exit" bridge, and 20 ms later it loads the page only if every product has a
 * price. A page button calls buyItem with its product, which launches the billing flow from the
 * cached SkuDetails.
 */
package com.teltalin.teltalin;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.teltalin.teltalin.Common.DialogFragmentExt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

public class SubscribeFragment extends DialogFragmentExt implements IInitFragment {

    private TeltaLin_App mainApp;

    public static final String debugTag = "debug";
    public String imageURL = "";
    public String SONG_ARTIST_NAME = "";
    public String SONG_SONG_NAME = "";
    private boolean isCameFromPlayer;

    private View rootView;

    final static int IN_APP_REQUEST_SUBSCRIPTION = 1000;

    static String baseURL = null;
    /**
     * Product ids from the reply's product_ids array, in order: entry i is bought through the
     * bridge named "btn" + (i + 1). The array is empty until a reply arrives, and it is null only
     * briefly inside the failure path of ResultFromFeaturesControl.
     */
    static String[] mProducts = new String[0];

    /**
     * Maps each product id to its price text, where "" means no price has arrived yet. Every
     * access locks on this map, including the billing callback and InnerFillView.
     */
    static HashMap<String, String> mPriceMap = new HashMap<String, String>();
    /**
     * Holds SkuDetails by product id and gains entries only from OK billing responses. buyItem can
     * only buy products present here.
     */
    static HashMap<String, SkuDetails> mSKUMap = new HashMap<String, SkuDetails>();

    private WebView content;

    /**
     * Becomes true after the first InnerFillView call, and FillView returns at once until then. It
     * is volatile so that every thread reads the current value.
     */
    volatile boolean Initialized = false;

    public SubscribeFragment() {
    }

    @Override
    public void FillView() {
        if (!Initialized) return;

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        }, 20);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        mainApp = (TeltaLin_App) getActivity().getApplication();

        final Bundle bundle = getArguments();

        rootView = inflater.inflate(R.layout.fragment_subscribe_web, container, false);
        content = rootView.findViewById(R.id.webview_content);
        content.getSettings().setDomStorageEnabled(true);
        // JavaScript must be enabled for the page to reach the bridges registered below.
        content.getSettings().setJavaScriptEnabled(true);

        // Expose one "btnN" interface per product to the payment page
        for (int i = 0; i < SubscribeFragment.mProducts.length; i++)
        {
            // Copying the loop counter into a final local gives each bridge its own product index.
            // For example, three products give btn1 to btn3, bound to indexes 0 to 2.
            final int index = i;
            // The bridges are added here, before initFragment calls loadUrl. A WebView only
            // exposes interfaces added before a page loads.
            content.addJavascriptInterface(new Object() {
                @JavascriptInterface
                public void PerformClick() {
                    // Must run this on UI thread
                    content.post(new Runnable() {
                        @Override
                        public void run() {
                            buyItem(mProducts[index]);
                        }
                    });
                }
            }, "btn" + (i + 1));
        }

        // The page calls exit.PerformClick() to close the screen, which runs the activity's back
        // action on the UI thread.
        content.addJavascriptInterface(new Object() {
                @JavascriptInterface
                public void PerformClick() {
                    // Must run this on UI thread
                    content.post(new Runnable() {
                        @Override
                        public void run() {
                            Log.d("subscribe", "exit");
                            getActivity().onBackPressed();
                        }
                    });
                }
        }, "exit");

        // The "PlayerActivity" argument sets replay=1 in the page URL and is copied to
        // PurchaseFromPlayer when a purchase starts.
        if ((bundle != null) && bundle.getBoolean("PlayerActivity", false))
            isCameFromPlayer = true;
        else
            isCameFromPlayer = false;

        // The 20 ms delay runs initFragment after onCreateView has returned the inflated view.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                initFragment();

            }
        }, 20);

        return rootView;

    }

    /**
     * Base URL precedence is ExperimentUrl, then the static baseURL, then the app default. For
     * example, country "US", currency "USD", products {"a"} priced "9.99" and replay false give
     * base?country=US&currency=USD&prices[a]=9.99&type=B&replay=0.
     */
    String FormatUrl(String country, String currency, String []products, String payload, boolean replay)
    {
        String result;

        String _baseURL = baseURL;

        Log.d("featurescontrol", "format");
        if (baseURL != null)
            Log.d("featurescontrol", baseURL);
        // When no feature reply has set baseURL, the app's default subscribe URL is used.
        if (_baseURL == null) {
            Log.d("featurescontrol", "set deafult format");
            _baseURL = mainApp.getSubscribeBaseUrl();
        }

        // A non-null ExperimentUrl overrides both the feature-control URL and the default.
        if (TeltaLin_App.ExperimentUrl != null)
            _baseURL = TeltaLin_App.ExperimentUrl;
        Log.d("featurescontrol", _baseURL);

        String replayStr = "0";
        if (replay)
            replayStr = "1";

        result = _baseURL + "?country=" + country;
        result += "&currency=" + currency;
        for (int i = 0; i < products.length; i++)
        {
            // Each price is read from mPriceMap, so a product without a price would give
            // "prices[id]=". InnerFillView never calls this method in that case.
            result += "&prices[" + products[i] + "]=" + mPriceMap.get(products[i]);
        }
        result += "&type=B&replay=" + replayStr;
        return result;
    }

    static void EnsureFeaturesControl(final MainActivity mainActivity)
    {
        // Once baseURL is set, later calls do nothing. The default URL is stored before the
        // request so that a page can load while the reply is pending.
        if (baseURL == null) {
            baseURL = mainActivity.mainApp.getSubscribeBaseUrl();
            RequestFeaturesControl(mainActivity);
        }

    }

    static void RequestFeaturesControl(final MainActivity mainActivity)
    {
        DBHandler req = new DBHandler(mainActivity);
        req.reqType = 80;
        req.execute();
    }

    static public void ResultFromFeaturesControl(final MainActivity mainActivity, final DBHandler.DBHandler_RequestResult reqResult)
    {
        // baseURL is cleared first so that every failure path ends in the default-setting block
        // below.
        baseURL = null;
        if (reqResult.result == 0)
        {
            try
            {
                // The reply must contain features.payment_page_url and features.product_ids. A
                // missing key throws, and the catch block treats that as a failure.
                baseURL = reqResult.resultJsonObject.getJSONObject("features").getString("payment_page_url");
                Log.d("featurescontrol", baseURL);

                JSONArray products = reqResult.resultJsonObject.getJSONObject("features").getJSONArray("product_ids");

                ((TeltaLin_App)mainActivity.getApplication()).setFeatureControl(reqResult.resultJsonObject.getJSONObject("features"));

                mProducts = new String[products.length()];
                for (int i = 0; i < products.length(); i++) {
                    mProducts[i] = products.getString(i);
                    Log.d("featurescontrol", mProducts[i]);
                }

                // A URL made only of whitespace is treated as absent and falls back to the
                // default.
                if (baseURL != null && baseURL.trim().isEmpty()) {
                    Log.d("featurescontrol", " set null");
                    baseURL = null;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                baseURL = null;
                // A null mProducts flags the failure for the check below, which replaces it with
                // an empty array.
                mProducts = null;
            }
        }
        // With the defaults, no products are offered, so no btnN bridges are added and the price
        // map stays empty.
        if ((baseURL == null) || (mProducts == null))
        {
            Log.d("featurescontrol", "set deafult");
            baseURL = mainActivity.mainApp.getSubscribeBaseUrl();
            mProducts = new String[]{};
        }

        // Prices are requested after every reply, including a failed one.
        getAllProductsPrices(mainActivity.billingClient);
    }

    public static void getAllProductsPrices(final BillingClient billingClient)
    {
        // Each product gets a "" placeholder, so InnerFillView can tell which prices are still
        // missing. clear() drops products from earlier replies.
        synchronized (mPriceMap) {
            mPriceMap.clear();
            for (int i = 0; i < mProducts.length; i++) {
                Log.d("featurescontrol", "request price " + mProducts[i]);
                mPriceMap.put(mProducts[i], "");
            }
        }

        List<String> skuList = new ArrayList<> ();
        for (int i = 0; i < mProducts.length; i++)
        {
            skuList.add(mProducts[i]);
        }

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        // Products are queried as subscriptions (SkuType.SUBS), not one-time items.
        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);

        billingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetails) {
                        synchronized (mPriceMap) {
                            int responseCode = billingResult.getResponseCode();
                            Log.d("featurescontrol", "response " + responseCode);
                            // A non-OK response, or a product left out of the list, keeps its ""
                            // placeholder, so the page will not be shown.
                            if (responseCode == BillingClient.BillingResponseCode.OK) {
                                Log.d("featurescontrol", "response list count " + skuDetails.size());
                                for (SkuDetails skuDetail : skuDetails) {
                                    String product = skuDetail.getSku();
                                    // Each product's currency code overwrites the app-wide value,
                                    // so the last product in the list decides the currency sent to
                                    // the page.
                                    TeltaLin_App.setPriceCurrencyCode(skuDetail.getPriceCurrencyCode());
                                    // Micros are divided by one million, so 9990000 becomes 9.99.
                                    // String.valueOf then gives "9.99", while 5000000 gives "5.0".
                                    double price = skuDetail.getPriceAmountMicros() / 1000000.0;
                                    Log.d("featurescontrol", "price for " + product + " is " + price);

                                    mPriceMap.put(product, String.valueOf(price));
                                    mSKUMap.put(product, skuDetail);
                                }
                            }
                        }
                    }
        });
    }

    void PriceError()
    {
        // The error toast is shown on the main activity before the dialog closes itself.
        Toast.makeText(mainApp.getMainActivity(), getString(R.string.price_error), Toast.LENGTH_LONG).show();
        dismiss();
    }

    void InnerFillView()
    {
        // The lock is held through loadUrl so that the billing callback cannot change prices
        // between the check and URL building. An empty map passes the check.
        synchronized (mPriceMap) {
            // Every requested product must have a price before the page is shown
            for (String value : mPriceMap.values()) {
                if (value.isEmpty()) {
                    PriceError();
                    return;
                }
            }

            String url = FormatUrl(TeltaLin_App.getCountryCode(), TeltaLin_App.getPriceCurrencyCode(), mProducts, null, isCameFromPlayer);
            Log.d("subscribe url", url);
            content.loadUrl(url);
        }
    }

    protected void initFragment() {
        InnerFillView();
        // The flag is set even when PriceError has already dismissed the dialog.
        Initialized = true;
    }

    private void buyItem(String sku)
    {
        // A product whose details never arrived is ignored without any message.
        SkuDetails skuDetails = mSKUMap.get(sku);
        if (skuDetails == null)
            return;

        TeltaLin_App.sendTrackerEvent("MainPaymentPage", "PPAttempt");

        BillingClient billingClient = mainApp.castMainActivity().billingClient;

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build();
        // The bought product id and whether the purchase started from the player are stored before
        // the billing flow is launched.
        TeltaLin_App.SetBoughtProductId(sku);
        mainApp.castMainActivity().PurchaseFromPlayer = isCameFromPlayer;
        billingClient.launchBillingFlow(getActivity(), billingFlowParams);
    }

    /**
     * Hides the progress bar by posting to the main looper, so it can be called from any thread.
     * Any exception, such as one from rootView not yet being set, is printed and ignored.
     */
    public void errorBuying()
    {
        // need to force this work on main/UI thread
        Handler uiH = new Handler(Looper.getMainLooper());
        uiH.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d("TEST","rootView.findViewById(R.id.includeProgressBar).getVisibility() = " + rootView.findViewById(R.id.includeProgressBar).getVisibility());

                    rootView.findViewById(R.id.includeProgressBar).setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }
}
