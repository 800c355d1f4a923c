/*
 * Lists the three song packages at their current prices, adds a promotion countdown while a
 * discount is active, and sells the packages through the in-app billing service. initFragment
 * fills the views through InnerFillView, wires the buy and close buttons and then sets
 * Initialized. FillView and the task posted by onCreateView both do nothing until that flag is
 * set. A buy button calls buyItem with its product id; buyItem requests and launches a buy intent
 * on a worker thread, and on failure errorBuying hides the progress bar on the main thread.
 * FillView is the IInitFragment hook for refilling the prices later.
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

import androidx.fragment.app.DialogFragment;

import java.util.UUID;

public class SubscribeSongsFragment extends DialogFragment implements IInitFragment {

    public static final String debugTag = "debug";
    /**
     * Permits one consume-and-retry for the life of the fragment; after the first code-7 response
     * it stays false for every package.
     */
    boolean tryBuyAgain = true;
    static final int IN_APP_REQUEST_SONGS_PACKAGE = 1001;
    /**
     * Declared volatile so a write on one thread is seen by the others. It is written at the end
     * of initFragment and read by FillView and the posted task.
     */
    volatile boolean Initialized = false;
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        Bundle bundle = this.getArguments();

        // The landscape layout is used only when the PlayerActivity argument is true and the
        // device is not a tablet.
        if(bundle!=null && bundle.getBoolean("PlayerActivity",false) && !TeltaLin_App.isTablet(getContext()))
            rootView = inflater.inflate(R.layout.fragment_subscribe_songs_landscape, container, false);
        else
            rootView = inflater.inflate(R.layout.fragment_subscribe_songs, container, false);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The posted task calls initFragment only if Initialized is already true;
                // otherwise the view stays as inflated.
                if(!Initialized)return;
                initFragment();
            }
        },20);

        return rootView;
    }

    void InnerFillView(){
        // These song-package price getters are separate from the individual-package ones. An empty
        // 3-song price triggers a synchronous refetch of all prices.
        if(TeltaLin_App.getPriceOf3SongPackage().equals("")){
            TeltaLin_App.getAllProductsPrices(MainActivity.mService);
        }
        // If the price is still empty after the refetch, an internet error is reported and the
        // screen is backed out of, though the lines below still run.
        if(TeltaLin_App.getPriceOf3SongPackage().equals("")){
            TeltaLin_App.InternetError(getActivity());
            getActivity().onBackPressed();
        }
        ((TextView)rootView.findViewById(R.id.tvSubscribeSongs3SongsPrice)).setText(TeltaLin_App.getPriceOf3SongPackage());
        ((TextView)rootView.findViewById(R.id.tvSubscribeSongs5SongsPrice)).setText(TeltaLin_App.getPriceOf5SongPackage());
        ((TextView)rootView.findViewById(R.id.tvSubscribeSongs10SongsPrice)).setText(TeltaLin_App.getPriceOf10SongPackage());

        // The countdown views are filled only while currentDiscount is non-zero; at 0 they keep
        // the text from the layout.
        if(TeltaLin_App.currentDiscount!=0){
            ((TextView)rootView.findViewById(R.id.daysId)).setText(""+TeltaLin_App.endPromotionDate[0]);
            ((TextView)rootView.findViewById(R.id.hoursId)).setText(""+TeltaLin_App.endPromotionDate[1]);
            ((TextView)rootView.findViewById(R.id.minutesId)).setText(""+TeltaLin_App.endPromotionDate[2]);
        }

    }

    @Override
    public void FillView(){

        if(!Initialized){
            return;
        }

        // Each refill is delayed 20 ms on this thread's looper. It repeats the price check, the
        // refetch and the possible back press in InnerFillView.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                InnerFillView();
            }
        },20);
    }


    protected void initFragment(){

        InnerFillView();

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

        // The empty catch means a failure while wiring the close button still lets Initialized be
        // set below.
        try{
            rootView.findViewById(R.id.imgSubscribeSongsUpperX).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().onBackPressed();
                    getActivity().onBackPressed();
                }
            });
        }
        catch(Exception e){}

        // Set last, after prices and listeners are in place, so FillView refills only a fragment
        // whose setup has finished.
        Initialized = true;
    }

    private void buyItem(final String itemType){
        // Only errorBuying hides this spinner, so after a successful launch it stays up while the
        // purchase screen is shown.
        rootView.findViewById(R.id.includeProgressBar).setVisibility(View.VISIBLE);

        TeltaLin_App.sendTrackerEvent("MainPaymentPage","PPAttempt");

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Each attempt gets a fresh UUID as the last getBuyIntent argument, with its
                    // four hyphens turned into plus signs.
                    String randomUUID = UUID.randomUUID().toString();
                    randomUUID = randomUUID.replace('-', '+');

                    Bundle buyIntentBundle = MainActivity.mService.getBuyIntent(3, getContext().getPackageName(),
                            itemType, "inapp", randomUUID);

                    // A bundle without RESPONSE_CODE reads as -1 and takes the error branch.
                    if(buyIntentBundle.getInt("RESPONSE_CODE",-1) == 0){
                        TeltaLin_App.SetBoughtProductId(itemType);
                        Log.i("in-app", "buyIntentBundle - "+itemType+" - RESPONSE_CODE == 0 - User sent to buy intent");
                        PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                        // Unlike the other branches, this one has no null check on BUY_INTENT: a
                        // missing intent throws here, and the catch below turns that into
                        // errorBuying.
                        getActivity().startIntentSenderForResult(pendingIntent.getIntentSender(),
                                IN_APP_REQUEST_SONGS_PACKAGE, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
                                Integer.valueOf(0));
                    }
                    else if(buyIntentBundle.getInt("RESPONSE_CODE",-1) == 7 && tryBuyAgain){
                        // Consume the pending purchase and retry once
                        tryBuyAgain = false;
                        // The token to consume is read from the getBuyIntent bundle itself.
                        int response = MainActivity.mService.consumePurchase(3, getContext().getPackageName(), buyIntentBundle.getString("purchaseToken"));

                        Log.i("in-app", "buyIntentBundle - "+itemType+" - RESPONSE_CODE == " + buyIntentBundle.getInt("RESPONSE_CODE",-1) +
                                " - TRYING AGAIN AFTER CONSUMING -> response = "+ response);


                        // Only a consume response of 0 retries, on a new thread; because
                        // tryBuyAgain is now false, a repeated code 7 goes to errorBuying. A
                        // non-zero consume response ends here without calling errorBuying.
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
     * Posts to the main looper because buyItem's worker thread calls this, and views may only be
     * changed on the main thread. Any exception while hiding the spinner is printed and ignored.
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
