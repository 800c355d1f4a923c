/*
 * Lists the individual song packages with their cached prices and sells them through the in-app
 * billing service. onCreateView picks a layout, finds the price views and posts initFragment to
 * run 20 ms later. initFragment fills in the prices and wires the three buy buttons and the close
 * button. A buy button calls buyItem with a fixed product id; buyItem asks the billing service for
 * a buy intent on a worker thread and launches it, and on failure errorBuying hides the progress
 * bar on the main thread. Every purchase attempt on one instance shares the tryBuyAgain flag.
 */
package com.teltalin.teltalin;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teltalin.teltalin.Common.DialogFragmentExt;

import java.util.UUID;

/**
 * Purchase screen for the 3, 5 and 10 song packages. Prices come from TeltaLin_App, and
 * purchases go through MainActivity.mService.
 */
public class IndividualFragment extends DialogFragmentExt {

    public String imageURL = "";
    public String SONG_ARTIST_NAME = "";
    public String SONG_SONG_NAME = "";
    public static final String debugTag = "debug";
    /**
     * Allows one consume-and-retry per fragment instance. Once a code-7 response clears it, it
     * stays false, so any later code 7 for any package falls to the error branch.
     */
    boolean tryBuyAgain = true;
    /**
     * Request code passed to startIntentSenderForResult, so the activity's result callback can
     * tell this purchase flow apart from other requests.
     */
    static final int IN_APP_REQUEST_SONGS_PACKAGE = 1001;
    TeltaLin_App mainApp;
    private View rootView;
    private Bundle bundle;
    private TextView tvSubscribeSongs3SongsPrice,tvSubscribeSongs5SongsPrice, tvSubscribeSongs10SongsPrice;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        bundle = this.getArguments();

        // The landscape layout is used only when the PlayerActivity argument is true and the
        // device is not a tablet. Missing arguments fall back to the regular layout.
        if(bundle!=null && bundle.getBoolean("PlayerActivity",false) && !TeltaLin_App.isTablet(getActivity())){
            rootView = inflater.inflate(R.layout.fragment_subscribe_ind_landscape, container, false);
        }
        else{
            rootView = inflater.inflate(R.layout.fragment_subscribe_ind, container, false);
        }

        tvSubscribeSongs3SongsPrice = rootView.findViewById(R.id.tvSubscribeSongs3SongsPrice);
        tvSubscribeSongs5SongsPrice = rootView.findViewById(R.id.tvSubscribeSongs5SongsPrice);
        tvSubscribeSongs10SongsPrice = rootView.findViewById(R.id.tvSubscribeSongs10SongsPrice);

        mainApp = (TeltaLin_App)getActivity().getApplication();

        // The post lets onCreateView return the view first; initFragment then runs on the main
        // looper, because fragment callbacks run on the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                initFragment();
            }
        },20);

        return rootView;
    }

    protected void initFragment(){

        // An empty 3-song price is read as prices not yet loaded. All product prices are then
        // requested synchronously from the billing service before the check repeats.
        if(TeltaLin_App.getPriceOf3SongsIndPackage().equals("")){
            TeltaLin_App.getAllProductsPrices(MainActivity.mService);
        }
        // If the price is still empty after the refetch, the screen is backed out of, but the
        // lines below still run after this call.
        if(TeltaLin_App.getPriceOf3SongsIndPackage().equals("")){
            getActivity().onBackPressed();
        }
        tvSubscribeSongs3SongsPrice.setText(TeltaLin_App.getPriceOf3SongsIndPackage());
        tvSubscribeSongs5SongsPrice.setText(TeltaLin_App.getPriceOf5SongsIndPackage());
        tvSubscribeSongs10SongsPrice.setText(TeltaLin_App.getPriceOf10SongsIndPackage());



        // Each buy button passes its own fixed product id to buyItem.
        rootView.findViewById(R.id.btnSubscribeSongs3Songs).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buyItem("3songs_g");
            }
        });

        rootView.findViewById(R.id.btnSubscribeSongs5Songs).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buyItem("5songs_g");
            }
        });

        rootView.findViewById(R.id.btnSubscribeSongs10Songs).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buyItem("10songs_g");
            }
        });

        try{
            rootView.findViewById(R.id.imgSubscribeSongsUpperX).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Two back presses are issued in a row, stepping back twice from this screen.
                    getActivity().onBackPressed();
                    getActivity().onBackPressed();
                }
            });
        }
        catch(Exception e){e.printStackTrace();}
    }

    private void buyItem(final String itemType){
        // Only errorBuying hides this spinner, so after a successful launch it stays visible while
        // the purchase screen is open.
        rootView.findViewById(R.id.includeProgressBar).setVisibility(View.VISIBLE);

        TeltaLin_App.sendTrackerEvent("MainPaymentPage","PPAttempt");

        // The billing calls run on a new thread, not the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Each attempt gets a fresh UUID as the last getBuyIntent argument. Its four
                    // hyphens become plus signs, so the 8-4-4-4-12 hex groups are joined by '+'.
                    String randomUUID = UUID.randomUUID().toString();
                    randomUUID = randomUUID.replace('-', '+');

                    Bundle buyIntentBundle = MainActivity.mService.getBuyIntent(3, getContext().getPackageName(),
                            itemType, "inapp", randomUUID);

                    // A bundle without RESPONSE_CODE reads as -1 and takes the error branch.
                    if(buyIntentBundle.getInt("RESPONSE_CODE",-1) == 0){
                        // The product id is recorded in TeltaLin_App before the purchase screen is
                        // launched.
                        TeltaLin_App.SetBoughtProductId(itemType);
                        Log.i("in-app", "buyIntentBundle - "+itemType+" - RESPONSE_CODE == 0 - User sent to buy intent");
                        PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                        // With no BUY_INTENT in the bundle, nothing is launched and the progress
                        // bar stays shown.
                        if(pendingIntent!=null)
                            getActivity().startIntentSenderForResult(pendingIntent.getIntentSender(),
                                    IN_APP_REQUEST_SONGS_PACKAGE, new Intent(), 0, 0, 0);
                    }
                    else if(buyIntentBundle.getInt("RESPONSE_CODE",-1) == 7 && tryBuyAgain){
                        // Consume the pending purchase and retry once
                        tryBuyAgain = false;
                        // The token to consume comes from the getBuyIntent bundle itself.
                        int response = MainActivity.mService.consumePurchase(3, getContext().getPackageName(), buyIntentBundle.getString("purchaseToken"));

                        Log.i("in-app", "buyIntentBundle - "+itemType+" - RESPONSE_CODE == " + buyIntentBundle.getInt("RESPONSE_CODE",-1) +
                                " - TRYING AGAIN AFTER CONSUMING -> response = "+ response);



                        // Only a consume response of 0 retries: buyItem runs again on a new
                        // thread, and since tryBuyAgain is now false, a second code 7 goes to
                        // errorBuying. A non-zero response ends here without calling errorBuying.
                        if(response == 0)
                            buyItem(itemType);
                    }
                    else{
                        errorBuying();
                        Log.i("in-app", "buyIntentBundle - "+itemType+" - RESPONSE_CODE == " + buyIntentBundle.getInt("RESPONSE_CODE",-1) + " - Canceled");
                    }
                }
                catch (Exception e){

                    // Any exception, for example from a null service or bundle, is printed and
                    // turned into errorBuying.
                    e.printStackTrace();
                    errorBuying();
                }
            }
        }).start();
    }

    /**
     * Posts to the main looper because buyItem's worker thread calls this, and Android views may
     * only be changed on the main thread. Any exception while hiding the spinner is printed and
     * ignored.
     */
    public void errorBuying(){
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                try {
                    rootView.findViewById(R.id.includeProgressBar).setVisibility(View.GONE);
                }
                catch(Exception e){e.printStackTrace();}
            }
        });
    }
}
