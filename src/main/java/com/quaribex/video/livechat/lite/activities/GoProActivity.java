/*
 * Loads purchasable plans from the server and shows either a grid of coin packs or two VIP plans,
 * then runs the purchase through an external payment link or Google Play Billing and reports the
 * result to the backend. fetchPlans sends a Volley request. PlanFetchTask parses the response on a
 * worker thread into goProBean, then renders it on the main thread for whichever tab indicator is
 * visible. Tapping a plan stores it in selectedPlan and the view model. startPayment then opens
 * the payment-mode sheet or the Play chain: connectBilling, restoreExistingPurchase,
 * querySkuDetails, launchBillingFlow, onPurchasesUpdated, consumePurchase, sendPaymentSuccess.
 * Every billing step reads selectedPlan, and progress feedback goes through a delayed-show dialog
 * shared by all paths.
 */
package com.quaribex.video.livechat.lite.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import billing.PurchaseTracker;
import callback.ApiCallback;
import config.AppConstants;
import app.network.ApiClientFactory;
import payment.PaymentModesSheet;
import app.ui.CallNavigator;
import app.ui.Extras;
import app.ui.Logger;
import viewmodel.GoProViewModel;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.quaribex.video.livechat.lite.R;
import com.quaribex.video.livechat.lite.model.GoProData.GoPlanData;
import com.quaribex.video.livechat.lite.model.GoProData.GoProBean;
import com.quaribex.video.livechat.lite.model.GoProData.GoProPlan;
import com.quaribex.video.livechat.lite.model.GoProData.PaymentSuccessReqModel;
import com.quaribex.video.livechat.lite.model.GoProData.PaymentSuccessResponseModel;
import com.quaribex.video.livechat.lite.model.payment.PaymentModel;
import com.quaribex.video.livechat.lite.provider.CHPreferenceManager;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Response;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONObject;

/**
 * Implements the payment-mode listener so the sheet created in showPaymentModes, which receives
 * this activity as its listener, reports the user's choice back through onPaymentModeSelected.
 */
public class GoProActivity extends BaseActivity implements
    PaymentModesSheet.PaymentModeListener {

  /**
   * startPurchaseFlow builds a new client on each call and overwrites this field, and onDestroy
   * ends the connection of whichever client is current; it stays null until a Play purchase is
   * started.
   */
  private BillingClient billingClient;
  private RequestQueue requestQueue;
  /**
   * Replaced with a fresh copy of the coins group on every coins response, and the same reference
   * is what CoinsAdapter binds and counts, so the adapter always reads this field.
   */
  ArrayList<GoPlanData> coinPlanList;
  String planType, planPrice;
  Typeface monacoTypeface;
  String selectedMonthlyId, selectedYearlyId, selectedPlanId,selectedCoins,selectedVipText,selectedSavings,selectedVipPlanId;
  Float selectedPrice;
  CoinsAdapter coinsAdapter;
  /**
   * Set only by the payment option rows to a display label for the chosen method.
   */
  String paymentMethod;
  /**
   * Read once from the launching intent; it decides which tab onCreate opens, and a null value
   * leaves the layout's default tab state.
   */
  String sourceTab;
  /**
   * Written on the PlanFetchTask worker thread and read on the main thread by onPostExecute, the
   * coin adapter and cachePlanPrices; a failed parse leaves the previous value in place.
   */
  private GoProBean goProBean;
  ProgressDialog progressDialog;
  /**
   * Created with the activity on the main thread, so the delayed progress callbacks it posts run
   * there; hideProgress clears every pending message on it.
   */
  private final Handler handler = new Handler();
  private GoProViewModel viewModel;
  private RecyclerView coinRecycler;
  private ProgressBar progressBar;
  private TextView titleText, subtitleText, featuresText, proInfoText, vipInfoText, vipDisclaimerText, tab1Text, tab2Text,
      proMonthlyPlanFare, proMonthlySaving, proMonthlyBtnText, proYearlyPlanFare, proYearlySaving, proYearlyBtnText,
      vipMonthlyCurrency, vipMonthlyFare, vipMonthlySaving, vipMonthlyBtnText, vipYearlyCurrency, vipYearlyFare,
      vipYearlySaving, vipYearlyBtnText;
  private ImageView tickImage;
  private RelativeLayout stmtLyt, paymentPopupLyt, netBankingLyt, paytmLyt, phonePeLyt, tezLyt, walletLyt, gPayLyt;
  private LinearLayout tabLayout, tab1Layout, tab2Layout, proMonthlyPlanLyt, proYearlyPlanLyt,
      vipMonthlyPlanLyt, vipYearlyPlanLyt, payButton;
  private View tab1Indicator, tab2Indicator;
  private FrameLayout coinGridLyt;
  private RadioButton netBankingBtn, tezBtn, walletBtn,gPayBtn, paytmBtn, phonePeBtn;
  /**
   * selectedPlan is the plan being bought, and querySkuDetails, consumePurchase,
   * restoreExistingPurchase and sendPaymentSuccess all read it, so it must not change during a
   * purchase; the two VIP fields are filled only when a VIP response is rendered.
   */
  private GoPlanData selectedPlan,vipMonthlyPlan,vipYearlyPlan;
  private PaymentModesSheet paymentModesSheet;
  private SkuDetails skuDetails;

  /**
   * Wires views and listeners, then starts the plan fetch. The first fetch runs only when online,
   * but a recognised source tab also calls showCoinsTab or showVipTab, and each of those queues
   * its own fetchPlans whatever the connectivity, so two requests can be in flight. Each response
   * is rendered for whichever tab indicator is visible when it is parsed.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_go_coins_vip);
    // The view model is scoped to this activity; it receives the parsed plans and the chosen plan,
    // and startPayment and the payment sheet read plan id, title, amount and payment options back
    // from it.
    viewModel = new ViewModelProvider(this).get(GoProViewModel.class);
    monacoTypeface = Typeface.createFromAsset(getAssets(), "fonts/monaco.ttf");
    // The dialog is non-cancelable so back cannot dismiss it while a payment call is running; it
    // is never shown directly here, only through showProgressDelayed.
    progressDialog = new ProgressDialog(GoProActivity.this);
    progressDialog.setMessage("Please wait...");
    progressDialog.setIndeterminate(false);
    progressDialog.setCancelable(false);
    requestQueue = Volley.newRequestQueue(GoProActivity.this);
    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      sourceTab = extras.getString(Extras.KEY_SOURCE_TAB);
    }
    titleText = (TextView) findViewById(R.id.title);
    subtitleText = (TextView) findViewById(R.id.subtitle);
    tickImage = (ImageView) findViewById(R.id.tik);
    featuresText = (TextView) findViewById(R.id.features);
    stmtLyt = (RelativeLayout) findViewById(R.id.stmt_lyt);
    proInfoText = (TextView) findViewById(R.id.pro_info_txt);
    vipInfoText = (TextView) findViewById(R.id.vip_info_txt);
    vipDisclaimerText = (TextView) findViewById(R.id.vip_disclaimer_txt);
    coinGridLyt = (FrameLayout) findViewById(R.id.coin_grid_lyt);
    coinRecycler = (RecyclerView) findViewById(R.id.recyclerView);
    proMonthlyPlanLyt = (LinearLayout) findViewById(R.id.pro_monthly_plan_lyt);
    proMonthlyPlanFare = (TextView) findViewById(R.id.pro_monthly_plan_fare);
    proMonthlySaving = (TextView) findViewById(R.id.pro_monthly_saving);
    proMonthlyBtnText = (TextView) findViewById(R.id.pro_monthly_btn_select_txt);
    proYearlyPlanLyt = (LinearLayout) findViewById(R.id.pro_yearly_plan_lyt);
    proYearlyPlanFare = (TextView) findViewById(R.id.pro_yearly_plan_fare);
    proYearlySaving = (TextView) findViewById(R.id.pro_yearly_saving);
    proYearlyBtnText = (TextView) findViewById(R.id.pro_yearly_btn_select_txt);
    vipMonthlyPlanLyt = (LinearLayout) findViewById(R.id.vip_monthly_plan_lyt);
    vipMonthlyCurrency = (TextView) findViewById(R.id.vip_currency_symbol_monthly);
    vipMonthlyFare = (TextView) findViewById(R.id.vip_monthly_plan_fare);
    vipMonthlySaving = (TextView) findViewById(R.id.vip_monthly_saving);
    vipMonthlyBtnText = (TextView) findViewById(R.id.vip_monthly_btn_select_txt);
    vipYearlyPlanLyt = (LinearLayout) findViewById(R.id.vip_yearly_plan_lyt);
    vipYearlyCurrency = (TextView) findViewById(R.id.vip_currency_symbol_yearly);
    vipYearlyFare = (TextView) findViewById(R.id.vip_yearly_plan_fare);
    vipYearlySaving = (TextView) findViewById(R.id.vip_yearly_saving);
    vipYearlyBtnText = (TextView) findViewById(R.id.vip_yearly_btn_select_txt);
    progressBar = (ProgressBar) findViewById(R.id.progress);
    tabLayout = (LinearLayout) findViewById(R.id.mTab); // bottom tab layout
    tab1Layout = (LinearLayout) findViewById(R.id.tab1);
    tab2Layout = (LinearLayout) findViewById(R.id.tab2);
    tab1Text = (TextView) findViewById(R.id.mBtm_Tab1);
    tab2Text = (TextView) findViewById(R.id.mBtm_Tab2);
    tab1Indicator = findViewById(R.id.viewtab1);
    tab2Indicator = findViewById(R.id.viewtab2);
    paymentPopupLyt = (RelativeLayout) findViewById(R.id.payment_popup_option_lyt);
    payButton = (LinearLayout) findViewById(R.id.mPayButton);
    netBankingLyt = (RelativeLayout) findViewById(R.id.net_banking_lyt);
    netBankingBtn = (RadioButton) findViewById(R.id.net_banking_btn);
    paytmLyt = (RelativeLayout) findViewById(R.id.paytm_pay_lyt);
    paytmBtn = (RadioButton) findViewById(R.id.paytm_pay_btn);
    phonePeLyt = (RelativeLayout) findViewById(R.id.phone_pay_lyt);
    phonePeBtn = (RadioButton) findViewById(R.id.phone_pay_btn);
    tezLyt = (RelativeLayout) findViewById(R.id.tez_pay_lyt);
    tezBtn = (RadioButton) findViewById(R.id.tez_pay_btn);
    walletLyt = (RelativeLayout) findViewById(R.id.wallet_pay_lyt);
    walletBtn = (RadioButton) findViewById(R.id.wallet_pay_btn);
    gPayLyt = (RelativeLayout) findViewById(R.id.g_pay_lyt);
    gPayBtn = (RadioButton) findViewById(R.id.g_pay_btn);

    // Each payment row first unchecks all six radio buttons and then checks its own, so they act
    // as one group even though they sit in separate layouts; the rows below follow the same
    // pattern with their own label.
    netBankingLyt.setOnClickListener(v -> {
      clearPaymentOptions();
      netBankingBtn.setChecked(true);
      paymentMethod="Net Banking";
    });

    paytmLyt.setOnClickListener(v -> {
      clearPaymentOptions();
      paytmBtn.setChecked(true);
      paymentMethod = "PayTm";
    });

    phonePeLyt.setOnClickListener(v -> {
      clearPaymentOptions();
      phonePeBtn.setChecked(true);
      paymentMethod = "PhonePe";
    });

    tezLyt.setOnClickListener(v -> {
      clearPaymentOptions();
      tezBtn.setChecked(true);
      paymentMethod = "Google Pay";
    });

    walletLyt.setOnClickListener(v -> {
      clearPaymentOptions();
      walletBtn.setChecked(true);
      paymentMethod = "Wallet";
    });

    gPayLyt.setOnClickListener(v -> {
      clearPaymentOptions();
      gPayBtn.setChecked(true);
      paymentMethod = "Playstore";
    });

    payButton.setOnClickListener(v -> {
      if (!isNetworkAvailable()) {
        Toast.makeText(getApplicationContext(), getString(R.string.internet), Toast.LENGTH_LONG)
            .show();
      } else {
        gPayBtn.isChecked();
      }
    });
    // Without a connection only a toast appears and the progress bar stays hidden, but a matching
    // source tab below still queues a fetch.
    if (!isNetworkAvailable()) {
      Toast.makeText(getApplicationContext(), getString(R.string.internet), Toast.LENGTH_LONG)
          .show();
    } else {
      progressBar.setVisibility(View.VISIBLE);
      fetchPlans(AppConstants.GO_PRO_URL);
    }
    try {
      // SOURCE_VIP and SOURCE_VIP_ONLY both open the VIP tab; VIP_ONLY also hides the tab bar so
      // the coins tab cannot be reached. Any other value leaves the tabs untouched.
      if (sourceTab != null) {
        if (sourceTab.equalsIgnoreCase(Extras.SOURCE_COINS)) {
          showCoinsTab();
        } else if (sourceTab.equalsIgnoreCase(Extras.SOURCE_VIP)) {
          showVipTab();
        } else if (sourceTab.equalsIgnoreCase(Extras.SOURCE_VIP_ONLY)) {
          showVipTab();
          tabLayout.setVisibility(View.GONE);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Switching tabs triggers a new fetch, so both tab labels check the network first and only
    // toast when offline.
    tab1Text.setOnClickListener(v -> {
      if (!isNetworkAvailable()) {
        Toast.makeText(getApplicationContext(), getString(R.string.internet), Toast.LENGTH_LONG)
            .show();
      } else {
        showCoinsTab();
      }
    });
    tab2Text.setOnClickListener(v -> {
      if (!isNetworkAvailable()) {
        Toast.makeText(getApplicationContext(), getString(R.string.internet), Toast.LENGTH_LONG)
            .show();
      } else {
        showVipTab();
      }
    });
    // vipMonthlyPlan and selectedMonthlyId are filled only once a VIP response has been rendered;
    // a tap before that passes a null plan on, and on the Play path restoreExistingPurchase then
    // finishes the activity.
    vipMonthlyPlanLyt.setOnClickListener(v -> {
         if (!isNetworkAvailable()) {
        Toast.makeText(GoProActivity.this, getString(R.string.internet), Toast.LENGTH_SHORT).show();
      } else {
           planType = "Vip-MonthlyPlan";
           planPrice = vipMonthlyFare.getText().toString();
           selectedVipPlanId = selectedMonthlyId;
           selectedPlan = vipMonthlyPlan;
           viewModel.selectPlan(selectedPlan);
           startPayment();
      }
    });
    // Same flow as the monthly row but with the yearly plan, id and fare; the fare text is read
    // from the view, so it holds whatever onPostExecute last formatted.
    vipYearlyPlanLyt.setOnClickListener(v -> {
        if (!isNetworkAvailable()) {
        Toast.makeText(GoProActivity.this, getString(R.string.internet), Toast.LENGTH_SHORT).show();
      } else {
           planType = "Vip-AnnuallyPlan";
           planPrice = vipYearlyFare.getText().toString();
           selectedVipPlanId = selectedYearlyId;
           selectedPlan = vipYearlyPlan;
           viewModel.selectPlan(selectedPlan);
           startPayment();
      }
    });
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // The client is null when no Play purchase was started in this activity, so there is no
    // connection to end.
    if (billingClient != null) {
      billingClient.endConnection();
    }
  }

  @Override
  protected void onPause() {
    super.onPause();

  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onBackPressed() {
    // While the payment popup is visible, back slides it out, hides the progress bar, makes it
    // non-interactive and clears the chosen option instead of leaving the screen.
    if (paymentPopupLyt.getVisibility() == View.VISIBLE) {
      Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_out_down);
      paymentPopupLyt.startAnimation(animation);
      paymentPopupLyt.setVisibility(View.GONE);
      progressBar.setVisibility(View.GONE);
      paymentPopupLyt.setEnabled(false);
      paymentPopupLyt.setClickable(false);
      clearPaymentOptions();
    } else {
      super.onBackPressed();
    }
  }

  /**
   * Fetch the plan information from server
   */
  public void fetchPlans(String url) {
    // GET request whose headers carry the stored user id plus fixed appversion and platform
    // values; Volley delivers both the response and the error callbacks on the main thread.
    Request<JSONObject> getPlansReq =
        new JsonObjectRequest(Request.Method.GET, url, null, response -> {
            parsePlansJson(response);
        }, error -> {
          handleVolleyError(error);
        }) {
          @Override
          public Map<String, String> getHeaders() throws AuthFailureError {
            Map<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json; charset=utf-8");
            headers.put("userid", CHPreferenceManager.getInstance().getUserId());
            headers.put("appversion", "5");
            headers.put("platform", "8");
            return headers;
          }
        };
    // DefaultRetryPolicy allows another attempt only while its retry count stays at or below the
    // maximum, so with -1 the count of 1 after the first failure already exceeds it: the request
    // is tried once, with the configured timeout, and the 1.0 backoff never applies.
    getPlansReq.setRetryPolicy(
        new DefaultRetryPolicy(AppConstants.DEFAULT_RETRY_TIMEOUT, -1, 1.0F));
    // Tagging with the activity lets every plan request from this screen be cancelled together
    // through the queue.
    getPlansReq.setTag(this);
    requestQueue.add(getPlansReq);
  }

  private void parsePlansJson(JSONObject response) {
    // The spinner is hidden as soon as the response arrives, before parsing; the JSONObject is
    // turned back into text so the Jackson parser in PlanFetchTask can read it on a pool thread.
    try {
      progressBar.setVisibility(View.GONE);
      new PlanFetchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(response));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Matching relies on Throwable.toString, which is the class name followed by ": message" when a
   * message exists. A TimeoutError or ServerError with no message gives exactly the class name and
   * shows the server toast; with a message such as "x" the text becomes
   * "com.android.volley.TimeoutError: x" and nothing is shown. NoConnectionError uses contains, so
   * it matches either way, and every other error type is silent.
   */
  private void handleVolleyError(VolleyError error) {
    try {
      progressBar.setVisibility(View.GONE);
      if (error != null) {
        if (error.toString().equals("com.android.volley.TimeoutError") || error.toString()
            .equals("com.android.volley.ServerError")) {
          Toast.makeText(this, getString(R.string.server), Toast.LENGTH_LONG).show();
        } else if (error.toString().contains("com.android.volley.NoConnectionError")) {
          Toast.makeText(this, getString(R.string.internet), Toast.LENGTH_LONG).show();
        }
      }
    } catch (Exception e) {
    }
  }

  /**
   * Parses on a background thread and renders in onPostExecute on the main thread; as a non-static
   * inner class it holds the activity, which the lint suppression covers.
   */
  @SuppressLint("StaticFieldLeak")
  private class PlanFetchTask extends AsyncTask<String, String, String> {

    @Override
    protected String doInBackground(String... params) {
      String json = params[0];
      ObjectMapper mapper = new ObjectMapper();
      JsonFactory jsonFactory = new JsonFactory();
      try {
        // Untyped JSON arrays become Java arrays, and unknown properties are ignored so extra
        // server fields do not fail the whole parse.
        mapper.configure(DeserializationConfig.Feature.USE_JAVA_ARRAY_FOR_JSON_ARRAY, true);
        JsonParser parser = jsonFactory.createJsonParser(json);
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // readValue throws before the assignment on bad JSON, so goProBean then keeps the bean
        // from an earlier fetch, and onPostExecute renders that older bean again.
        goProBean = mapper.readValue(parser, GoProBean.class);
        // setPlans is called here on the worker thread, not on the main thread.
        viewModel.setPlans(goProBean);
      } catch (NullPointerException npe) {
        npe.printStackTrace();
      } catch (JsonMappingException jme) {
        jme.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      }
      return json;
    }

    @Override
    protected void onPostExecute(String json) {
      // A null bean means no parse has ever succeeded, so nothing is cached or rendered and the
      // views keep their current state.
      if (goProBean != null) {
        // Any failure below stops updating the remaining views.
        try {
          // Prices are cached before any view work, so they are saved even when rendering below
          // throws.
          cachePlanPrices();
          // Which group is rendered depends only on the visible indicator: group 0 is expected to
          // be named "Coins" for the coins tab and group 1 "Vip" for the VIP tab, compared without
          // case. With neither indicator visible, only the cache and the button labels below
          // update.
          if (tab1Indicator.getVisibility() == View.VISIBLE) {
            if (goProBean.getData().get(0) != null) {
              if (goProBean.getData().get(0).getName().equalsIgnoreCase("Coins")) {
                // Each response builds a new list, a two-column grid and a new adapter rather than
                // updating the old adapter, so the grid always reflects the latest response.
                coinPlanList = new ArrayList<>(goProBean.getData().get(0).getPlan());
                coinGridLyt.setVisibility(View.VISIBLE);
                proMonthlyPlanLyt.setVisibility(View.GONE);
                proYearlyPlanLyt.setVisibility(View.GONE);
                vipMonthlyPlanLyt.setVisibility(View.GONE);
                vipYearlyPlanLyt.setVisibility(View.GONE);
                coinRecycler.setLayoutManager(new GridLayoutManager(GoProActivity.this, 2));
                coinsAdapter =
                    new CoinsAdapter(R.layout.get_coins, coinPlanList);
                coinRecycler.setAdapter(coinsAdapter);
              } else {
                coinGridLyt.setVisibility(View.GONE);
              }
            }
          } else {
            if (tab2Indicator.getVisibility() == View.VISIBLE) {
              if (goProBean.getData().get(1) != null) {
                if (goProBean.getData().get(1).getName().equalsIgnoreCase("Vip")) {
                  // Plans are taken by position, index 0 as monthly and index 1 as yearly. If the
                  // VIP group has fewer than two plans, get(1) throws outside the inner try, so
                  // the outer catch skips the features text and the button labels.
                  vipMonthlyPlan = goProBean.getData().get(1).getPlan().get(0);
                  if (vipMonthlyPlan.getId() != null) {
                    try {
                      String currency =
                          CHPreferenceManager.getInstance().getCurrency();
                      // Only the stored preference decides the symbol: for "INR" in any case only
                      // the fare and id are set and the symbol view keeps its layout text. Any
                      // other value, such as "usd", and a null or empty preference both take the
                      // symbol from goProBean.getCurrency(). Every branch sets selectedMonthlyId.
                      if (currency != null && !currency.equals("")) {
                        if (currency.equalsIgnoreCase("INR")) {
                          vipMonthlyFare.setText(CallNavigator.formatPrice(
                              (vipMonthlyPlan.getPrice())));
                          selectedMonthlyId =
                              String.valueOf(vipMonthlyPlan.getId());
                        } else {
                          vipMonthlyCurrency.setText(goProBean.getCurrency());
                          vipMonthlyFare.setText(CallNavigator.formatPrice((vipMonthlyPlan.getPrice())));
                          selectedMonthlyId =
                              String.valueOf(vipMonthlyPlan.getId());
                        }
                      } else {
                        vipMonthlyCurrency.setText(goProBean.getCurrency());
                        vipMonthlyFare.setText(CallNavigator.formatPrice((vipMonthlyPlan.getPrice())));
                        selectedMonthlyId =
                            String.valueOf(vipMonthlyPlan.getId());
                      }
                    } catch (Exception e) {
                      e.printStackTrace();
                    }
                  }
                  vipYearlyPlan = goProBean.getData().get(1).getPlan().get(1);
                  if (vipYearlyPlan.getId() != null) {
                    try {
                      String currency =
                          CHPreferenceManager.getInstance().getCurrency();
                      // Same currency rule as the monthly plan, applied to the yearly symbol, fare
                      // and selectedYearlyId.
                      if (currency != null && !currency.equals("")) {
                        if (currency.equalsIgnoreCase("INR")) {
                          vipYearlyFare.setText(
                              CallNavigator.formatPrice((vipYearlyPlan.getPrice())));
                          selectedYearlyId =
                              String.valueOf(vipYearlyPlan.getId());
                        } else {
                          vipYearlyCurrency.setText(goProBean.getCurrency());
                          vipYearlyFare.setText(
                              CallNavigator.formatPrice((vipYearlyPlan.getPrice())));
                          selectedYearlyId =
                              String.valueOf(vipYearlyPlan.getId());
                        }
                      } else {
                        vipYearlyCurrency.setText(goProBean.getCurrency());
                        vipYearlyFare.setText(
                            CallNavigator.formatPrice((vipYearlyPlan.getPrice())));
                        selectedYearlyId =
                            String.valueOf(vipYearlyPlan.getId());
                      }
                    } catch (Exception e) {
                      e.printStackTrace();
                    }
                  }
                }
                try {
                  goProBean.getData().get(1).getFeature().size();
                } catch (Exception e) {
                  e.printStackTrace();
                }
                // Each feature becomes a check mark, the text and a full stop, followed by a blank
                // line; for example ["HD calls", "No ads"] gives "✓ HD calls.\n\n✓ No ads.\n\n".
                // The builder is set as a plain string, so no spans carry over.
                if (goProBean.getData().get(1).getFeature() != null) {
                  SpannableStringBuilder textDetails = new SpannableStringBuilder();
                  for (String feature : goProBean.getData().get(1).getFeature()) {
                    String combined = "\u2713" + " " + feature + ".\n\n";
                    textDetails.append(combined);
                  }
                  proInfoText
                      .setVisibility(View.GONE);
                  vipInfoText
                      .setVisibility(View.VISIBLE);
                  vipDisclaimerText
                      .setVisibility(View.VISIBLE);
                  vipInfoText.setText(
                      textDetails.toString());
                }

              }
            }
          }
          // The first plan whose subscribed flag is true sets the button labels. The order checked
          // is group 0 plan 0, group 0 plan 1, VIP monthly, then VIP yearly. The subscribed plan
          // reads "selected", plans before it in that order read "downgrade" and plans after it
          // read "upgrade". When no flag is true the labels are left unchanged. This runs for
          // either tab, and a missing group or plan throws into the outer catch.
          if (goProBean.getData().get(0).getPlan()
              .get(0)
              .getIsSubscribed()) {
            proMonthlyBtnText.setText(R.string.txt_selected);
            proYearlyBtnText.setText(R.string.txt_upgrade);
            vipMonthlyBtnText.setText(R.string.txt_upgrade);
            vipYearlyBtnText.setText(R.string.txt_upgrade);
          } else if (goProBean.getData().get(0).getPlan()
              .get(1)
              .getIsSubscribed()) {
            proMonthlyBtnText.setText(R.string.txt_downgrade);
            proYearlyBtnText.setText(R.string.txt_selected);
            vipMonthlyBtnText.setText(R.string.txt_upgrade);
            vipYearlyBtnText.setText(R.string.txt_upgrade);
          } else if (goProBean.getData().get(1).getPlan()
              .get(0)
              .getIsSubscribed()) {  //monthly vip
            proMonthlyBtnText.setText(R.string.txt_downgrade);
            proYearlyBtnText.setText(R.string.txt_downgrade);
            vipMonthlyBtnText.setText(R.string.txt_selected);
            vipYearlyBtnText.setText(R.string.txt_upgrade);
          } else if (goProBean.getData().get(1).getPlan()
              .get(1)
              .getIsSubscribed()) {  //yearly vip
            proMonthlyBtnText.setText(R.string.txt_downgrade);
            proYearlyBtnText.setText(R.string.txt_downgrade);
            vipMonthlyBtnText.setText(R.string.txt_downgrade);
            vipYearlyBtnText.setText(R.string.txt_selected);
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      super.onPostExecute(json);
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
    }
  }

  /**
   * The indicators are the state onPostExecute reads to choose what to render, so they are
   * switched before fetchPlans; the fetch then refreshes the grid for the coins tab.
   */
  private void showCoinsTab() {
    coinGridLyt.setVisibility(View.VISIBLE);
    proMonthlyPlanLyt.setVisibility(View.GONE);
    proYearlyPlanLyt.setVisibility(View.GONE);
    vipMonthlyPlanLyt.setVisibility(View.GONE);
    vipYearlyPlanLyt.setVisibility(View.GONE);
    tab1Text.setTextColor(
        ContextCompat.getColor(GoProActivity.this, R.color.colorPrimaryDark));
    tab2Text.setTextColor(
        ContextCompat.getColor(GoProActivity.this, R.color.grey_medium));
    stmtLyt.setVisibility(View.GONE);
    featuresText.setText(R.string.coin_feature);
    proInfoText.setVisibility(View.VISIBLE);
    vipInfoText.setVisibility(View.GONE);
    vipDisclaimerText.setVisibility(View.GONE);
    tab1Indicator.setVisibility(View.VISIBLE);
    tab2Indicator.setVisibility(View.GONE);
    fetchPlans(AppConstants.GO_PRO_URL);
  }

  /**
   * The VIP plan rows become visible at once, but their fares, ids and plan objects stay as they
   * were until the fetch queued here is rendered.
   */
  private void showVipTab() {
    coinGridLyt.setVisibility(View.GONE);
    proMonthlyPlanLyt.setVisibility(View.GONE);
    proYearlyPlanLyt.setVisibility(View.GONE);
    vipMonthlyPlanLyt.setVisibility(View.VISIBLE);
    vipYearlyPlanLyt.setVisibility(View.VISIBLE);
    tab1Text.setTextColor(
        ContextCompat.getColor(GoProActivity.this, R.color.grey_medium));
    tab2Text.setTextColor(
        ContextCompat.getColor(GoProActivity.this, R.color.colorPrimaryDark));
    stmtLyt.setVisibility(View.VISIBLE);
    featuresText.setText(R.string.vip_feature);
    proInfoText.setVisibility(View.GONE);
    vipInfoText.setVisibility(View.VISIBLE);
    vipDisclaimerText.setVisibility(View.VISIBLE);
    tab1Indicator.setVisibility(View.GONE);
    tab2Indicator.setVisibility(View.VISIBLE);
    fetchPlans(AppConstants.GO_PRO_URL);
  }

  /**
   * Binds one card per coin pack from the activity's coinPlanList. The constructor stores the list
   * it is given into that field, and getItemCount reads the same field.
   */
  private class CoinsAdapter extends RecyclerView.Adapter<CoinsAdapter.CoinViewHolder> {

    int itemLayoutId;

    CoinsAdapter(int itemLayoutId, ArrayList<GoPlanData> coinPlanList) {
      GoProActivity.this.coinPlanList = coinPlanList;
      this.itemLayoutId = itemLayoutId;
    }

    private class CoinViewHolder extends RecyclerView.ViewHolder {

      public CardView coinCard;
      public TextView coinCountText;
      public TextView coinsLabelText;
      public TextView bannerText;
      public TextView coinRateText;
      public TextView discountText;
      public ImageView coinImage;

      CoinViewHolder(View view) {
        super(view);
        coinCard = view.findViewById(R.id.coin_card);
        coinImage = view.findViewById(R.id.coin_img);
        coinCountText = view.findViewById(R.id.no_of_coins);
        coinsLabelText = view.findViewById(R.id.no_of_coins_txt);
        bannerText = view.findViewById(R.id.banner);
        coinRateText = view.findViewById(R.id.coin_rate);
        discountText = view.findViewById(R.id.discount_text);
      }
    }

    @NonNull
    @Override
    public CoinViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
      // The row layout is inflated from R.layout.get_coins directly rather than from itemLayoutId.
      View view = LayoutInflater.from(parent.getContext())
          .inflate(R.layout.get_coins, parent, false);
      return new CoinViewHolder(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull final CoinViewHolder holder, final int position) {
      try {
          // Binding every row overwrites these activity-wide selected* fields, so after a scroll
          // they hold the last bound row's values, not the tapped one. selectedPlan here is the
          // row's own, so a rebind cannot change the plan that the click listener below picked.
          GoPlanData selectedPlan = coinPlanList.get(position);
          selectedPlanId = String.valueOf(selectedPlan.getId());
          selectedPrice = selectedPlan.getPrice();
          selectedCoins = String.valueOf(selectedPlan.getCoins());
          selectedVipText = selectedPlan.getVipText();
          selectedSavings = String.valueOf(selectedPlan.getSavings());
          if (selectedCoins != null) {
            holder.coinCountText.setText(selectedCoins);
            holder.coinCountText.setTypeface(monacoTypeface);
            holder.coinsLabelText.setTypeface(monacoTypeface);
          }
        // With an "INR" preference the price is prefixed with the rupee symbol resource; otherwise
        // it uses the currency from goProBean. For example a 49.0 pack shows the rupee symbol
        // followed by formatPrice(49.0).
        String currency = CHPreferenceManager.getInstance().getCurrency();
        if (currency != null && !currency.equals("") && currency.equalsIgnoreCase("INR")) {
              holder.coinRateText.setText(
                  getString(R.string.rupee_symbol) + CallNavigator.formatPrice(
                      selectedPrice));
            }
          else {
              holder.coinRateText.setText(goProBean.getCurrency() + CallNavigator.formatPrice(selectedPrice));
        }
        // The banner shows only for a non-empty vipText, and the discount hides only when the
        // savings text is exactly "0"; any other value is placed into the percent_off format.
        if (selectedVipText != null && !selectedVipText.equalsIgnoreCase("")) {
              holder.bannerText.setVisibility(View.VISIBLE);
              holder.bannerText.setText(selectedVipText);
        } else {
              holder.bannerText.setVisibility(View.GONE);
        }
        if (selectedSavings != null && !selectedSavings.equals("0")) {
              holder.discountText.setVisibility(View.VISIBLE);
              holder.discountText.setText(String
                  .format(getResources().getString(R.string.percent_off),
                      selectedSavings));
            } else {
              holder.discountText.setVisibility(View.GONE);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
      // The position is the one captured when this row was bound. The activity's selectedPlan and
      // the view model are updated before the network check, so an offline tap still changes the
      // selection and only the payment start is skipped.
      holder.coinCard.setOnClickListener(view -> {
          GoProActivity.this.selectedPlan = coinPlanList.get(position);
          viewModel.selectPlan(coinPlanList.get(position));
          if (!isNetworkAvailable()) {
            Toast.makeText(getApplicationContext(), getString(R.string.internet),
                Toast.LENGTH_LONG).show();
          } else {
              startPayment();
          }
      });
    }

    @Override
    public int getItemCount() {
      return coinPlanList.size();
    }
  }

  private void startPayment() {
    // The view model decides the route: when it reports payment options, the user picks one in the
    // sheet; otherwise the Google Play purchase starts at once.
    if (viewModel.hasPaymentOptions()) {
      showPaymentModes();
    } else {
      startPurchaseFlow();
    }
  }
  private void requestPaymentLink(String paymentType, String paymentName) {
    // The plan id comes from the view model's selection, not from selectedPlan. Progress was
    // scheduled by onPaymentModeSelected, and both callbacks hide it.
    ApiClientFactory.buildApiService().initiatePayment(
        viewModel.getSelectedPlan().getId(),
        paymentType,
        paymentName).enqueue(new ApiCallback<PaymentModel>() {
      @Override
      public void onError(retrofit2.Call<PaymentModel> call, Throwable t) {
        hideProgress();
        if (t != null) {
          Logger.showToast(t.getMessage());
        }
      }

      @Override
      public void onSuccess(retrofit2.Call<PaymentModel> call, Response<PaymentModel> response) {
        hideProgress();
        PaymentModel paymentModel = response.body();
        // A status of 2 shows the server message and opens no link; any other result opens the
        // returned link with the receipt id in the bundle.
        if (paymentModel != null && paymentModel.getStatus() != null
            && paymentModel.getStatus() == 2) {
          Logger.showToast(paymentModel.getMessage());
          return;
        }
        Bundle args = new Bundle();
        args.putString("receiptId", paymentModel.getReceiptId());
        CallNavigator.openPaymentLink(GoProActivity.this, paymentModel.getLink(), args);
      }
    });
  }

  /**
   * The progress show is delayed, and the client must be built before connectBilling uses it. Each
   * call creates a fresh client in the field.
   */
  private void startPurchaseFlow() {
    showProgressDelayed();
    initBillingClient();
    connectBilling();
  }

  private void connectBilling() {
    billingClient.startConnection(
        new BillingClientStateListener() {
          @Override
          public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
            // Only after a successful setup is an existing purchase checked; a new purchase is
            // launched only when restoreExistingPurchase did not take over. A failed setup just
            // hides progress, and a disconnect is ignored with no reconnect.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
              if (!restoreExistingPurchase()) {
                querySkuDetails();
              }
            } else {
              onPurchaseError();
            }
          }

          @Override
          public void onBillingServiceDisconnected() {
          }
        });
  }

  private void initBillingClient() {
    // Play Billing needs enablePendingPurchases before it allows pending purchases, and every
    // purchase update from this client goes to onPurchasesUpdated.
    billingClient =
        BillingClient.newBuilder(this)
            .enablePendingPurchases()
            .setListener(GoProActivity.this::onPurchasesUpdated)
            .build();
  }

  private void querySkuDetails() {
    try {
      List<String> skuList = new ArrayList<>();
      skuList.add(selectedPlan.getSku());
      skuList.add(selectedPlan.getSku());
      SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
      // A case-insensitive "subs" sku type queries subscriptions; every other value queries
      // one-time products. Any exception here, such as a null selectedPlan, only hides progress.
      String skuType = selectedPlan.getSkuType().equalsIgnoreCase("subs") ? BillingClient.SkuType.SUBS
          : BillingClient.SkuType.INAPP;

      builder.setSkusList(skuList).setType(skuType);
      billingClient.querySkuDetailsAsync(builder.build(), (billingResult, skuDetailsList) -> onSkuDetailsResponse(billingResult, skuDetailsList));
    } catch (Exception e) {
      e.printStackTrace();
      onPurchaseError();
    }
  }

  private void showPaymentModes() {
    // The sheet shows the view model's plan title, amount and id. showNow adds it synchronously,
    // so the reference is already attached when onPaymentModeSelected dismisses it.
    paymentModesSheet = PaymentModesSheet.Companion.newInstance(viewModel.getPlanTitle(),
        viewModel.getPlanAmount(),
        viewModel.getPlanId(), this);
    paymentModesSheet.showNow(getSupportFragmentManager(), "Payment Modes");
  }

  /**
   * The branch depends on the selected plan's SKU type ("subs", case-insensitive), not on the
   * purchase itself. In either branch, a purchase whose isAcknowledged() is true skips the Play call and
   * completes directly.
   */
  private void consumePurchase(Purchase purchase, boolean isRestore) {
    if (selectedPlan.getSkuType().equalsIgnoreCase("subs")) {
      // A subscription is acknowledged so Play keeps it active; onSubsAcknowledged continues the
      // flow whatever the result.
      if (!purchase.isAcknowledged()) {
        AcknowledgePurchaseParams acknowledgePurchaseParams =
            AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        billingClient.acknowledgePurchase(acknowledgePurchaseParams,
            billingResult -> onSubsAcknowledged(purchase, isRestore, billingResult)
        );
      } else {
        completePurchase(purchase, isRestore);
      }
    } else {
      // An in-app purchase is consumed so the same pack can be bought again; onInAppAcknowledged
      // continues the flow whatever the result.
      if (!purchase.isAcknowledged()) {
        ConsumeParams consumeParams = ConsumeParams.newBuilder().
            setPurchaseToken(purchase.getPurchaseToken())
            .build();
        billingClient.consumeAsync(consumeParams,
            (billingResult, purchaseToken) -> onInAppAcknowledged(purchase, isRestore, billingResult, purchaseToken));
      } else {
        completePurchase(purchase, isRestore);
      }
    }
  }

  /**
   * On a restore the old purchase has just been acknowledged or consumed, so the flow goes on to
   * buy the selected plan again. For example an unacknowledged in-app purchase found at setup is
   * consumed, then querySkuDetails starts a fresh billing flow. A new purchase is instead reported
   * to the backend.
   */
  private void completePurchase(Purchase purchase, boolean isRestore) {
    if (isRestore) {
      querySkuDetails();
    } else {
      sendPaymentSuccess(purchase);
    }
  }

  private void onInAppAcknowledged(Purchase purchase, boolean isRestore,
      BillingResult billingResult,
      String outToken) {
    // The flow continues even when consumption fails; only a successful consume is recorded in the
    // purchase tracker as "inapp".
    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
      completePurchase(purchase, isRestore);
      PurchaseTracker.INSTANCE.trackPurchase(GoProActivity.this, "inapp", purchase);
    } else {
      completePurchase(purchase, isRestore);
    }
  }

  private void onSubsAcknowledged(Purchase purchase, boolean isRestore,
      BillingResult billingResult) {
    // As with in-app items, a failed acknowledgement still completes the purchase, and only
    // success is tracked, here as "subs".
    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
      completePurchase(purchase, isRestore);
      PurchaseTracker.INSTANCE.trackPurchase(GoProActivity.this, "subs", purchase);
    } else {
      completePurchase(purchase, isRestore);
    }
  }

  private void onSkuDetailsResponse(BillingResult billingResult,
      List<SkuDetails> skuDetailsList) {
    // Progress is hidden before the Play purchase screen opens. Only the first returned SKU is
    // used, and it is kept in the skuDetails field.
    hideProgress();
    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null && !skuDetailsList.isEmpty()) {
      SkuDetails skuDetails = skuDetailsList.get(0);
      this.skuDetails = skuDetails;

      BillingFlowParams flowParams = BillingFlowParams.newBuilder()
          .setSkuDetails(skuDetails)
          .build();
      BillingResult response = billingClient.launchBillingFlow(this, flowParams);
      if (response.getResponseCode() != BillingClient.BillingResponseCode.OK) {
        onPurchaseError();
      }
    } else {
      onPurchaseError();
    }
  }

  private void onPurchasesUpdated(BillingResult billingResult,
      List<Purchase> purchases) {
    // Only the first purchase in the list is handled. A PURCHASED purchase is acknowledged or
    // consumed before it is reported; PENDING and every other state are reported straight away
    // without that step. An empty list or a user cancel hides progress, and any other failure code
    // does nothing here.
    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
      if (!purchases.isEmpty()) {
        Purchase purchase = purchases.get(0);
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
          consumePurchase(purchase, false);
        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
          sendPaymentSuccess(purchase);
        } else {
          sendPaymentSuccess(purchase);
        }
      } else {
        onPurchaseError();
      }
    } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
      onPurchaseError();
    }
  }

  /**
   * Purchase fields are combined with the selected plan id from this activity, so selectedPlan
   * must still hold the plan being bought. The status screen opens only when response.isSuccessful() is true
   * and a body is present; otherwise progress is hidden.
   */
  private void sendPaymentSuccess(Purchase purchase) {
    // The Play purchase fields are combined with the id of the currently selected plan, so a
    // selection changed during the flow would be reported against the wrong plan.
    PaymentSuccessReqModel paymentSuccessReqModel = new PaymentSuccessReqModel(
        purchase.isAcknowledged(),
        purchase.getDeveloperPayload(),
        purchase.getOrderId(),
        purchase.getPackageName(),
        purchase.getSku().toString(),
        purchase.getPurchaseState(),
        purchase.getPurchaseTime(),
        purchase.getPurchaseToken(),
        selectedPlan.getId(),
        1);

    // Retrofit delivers these callbacks on the main thread on Android, so the status screen can be
    // opened directly from onResponse.
    ApiClientFactory.buildApiService().verifyPayment(paymentSuccessReqModel).enqueue(
        new retrofit2.Callback<PaymentSuccessResponseModel>() {
          @Override
          public void onResponse(retrofit2.Call<PaymentSuccessResponseModel> call,
              Response<PaymentSuccessResponseModel> response) {
            PaymentSuccessResponseModel paymentSuccessResponseModel = response.body();
            if (response.isSuccessful() && paymentSuccessResponseModel != null) {
              CallNavigator.showPaymentStatus(GoProActivity.this, paymentSuccessResponseModel.getMessage(),
                  paymentSuccessResponseModel.getStatus());
            } else {
              onPurchaseError();
            }
          }

          @Override
          public void onFailure(retrofit2.Call<PaymentSuccessResponseModel> call, Throwable t) {
            onPurchaseError();
          }
        });
  }

  /**
   * Failures only dismiss the progress dialog; no message is shown.
   */
  private void onPurchaseError() {
    hideProgress();
  }

  /**
   * Returns true when this method has taken over the flow, so connectBilling must not launch a new
   * purchase. That covers three cases: no plan selected (the activity finishes), a PENDING
   * purchase for the same SKU, or a PURCHASED one whose isAcknowledged() is false. A match compares
   * purchase.getSku().toString() with selectedPlan.getSku().
   */
  private boolean restoreExistingPurchase() {
    // Without a selected plan there is nothing to match or buy, so the activity shows a toast and
    // finishes, and true stops connectBilling from going further.
    if (selectedPlan == null) {
      Logger.showToast("Something went wrong, retry later");
      finish();
      return true;
    }
    String skuType = selectedPlan.getSkuType().equalsIgnoreCase("subs") ? BillingClient.SkuType.SUBS
        : BillingClient.SkuType.INAPP;
    // Purchases are looked up with the same subs or in-app type that querySkuDetails would use, so
    // only purchases of the selected plan's kind are checked.
    List<Purchase> purchases = billingClient.queryPurchases(skuType).getPurchasesList();
    if (purchases != null) {
      for (Purchase purchase : purchases) {
        // A matching purchase that is PURCHASED and already acknowledged does not return, so the
        // loop goes on and, finding nothing else, lets a new billing flow start.
        if (purchase.getSku().toString().equals(selectedPlan.getSku())) {
          // SKU match, check status
          if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            onAlreadySubscribed();
            return true;
          } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
            consumePurchase(purchase, true);
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Hides progress and opens the status screen with the view model's failure message and the fixed
   * "-2" status.
   */
  private void onAlreadySubscribed() {
    hideProgress();
    CallNavigator.showPaymentStatus(GoProActivity.this, viewModel.getFailureMessage(), "-2");
  }

  @Override
  public void onPaymentModeSelected(String paymentType, String paymentName) {
    if (paymentModesSheet != null) {
      paymentModesSheet.dismiss();
    }
    if (paymentType == null) {
      return;
    }
    if (paymentType.equals("1")) {
      startPurchaseFlow();
    } else {
      showProgressDelayed();
      requestPaymentLink(paymentType, paymentName);
    }
  }

  /**
   * The dialog shows only after 200 ms, and any earlier pending show is removed, so at most one is
   * queued. If billing answers within 150 ms, hideProgress removes the callback and the dialog
   * never flashes.
   */
  private void showProgressDelayed() {
    if (progressDialog.isShowing()) {
      return;
    }
    handler.removeCallbacksAndMessages(null);
    if (progressDialog != null) {
      handler.postDelayed(this::showProgress, 200);
    }
  }

  private void showProgress() {
    progressDialog.show();
  }

  private void hideProgress() {
    // Pending delayed shows are cleared first, so a show queued by showProgressDelayed cannot
    // appear after this hide.
    handler.removeCallbacksAndMessages(null);
    if (progressDialog.isShowing()) {
      progressDialog.dismiss();
    }
  }

  /**
   * Unchecks all six payment options; the row listeners call it before checking their own button,
   * and back calls it when closing the popup.
   */
  private void clearPaymentOptions() {
    netBankingBtn.setChecked(false);
    paytmBtn.setChecked(false);
    phonePeBtn.setChecked(false);
    tezBtn.setChecked(false);
    walletBtn.setChecked(false);
    gPayBtn.setChecked(false);
  }

  /**
   * Maps each plan's SKU to its price text across every group, so a SKU appearing twice keeps the
   * last price; for example a plan with sku "a" and price 1.5 stores "a" → "1.5". On any
   * exception, Crashlytics records one exception holding the whole bean as JSON and another
   * wrapping the cause, and nothing is saved.
   */
  private void cachePlanPrices() {
    try {
      HashMap<String, String> skuPrices = new HashMap<String, String>();
      for (GoProPlan goProPlan : goProBean.getData()) {
        for (GoPlanData plan : goProPlan.getPlan()) {
          skuPrices.put(plan.getSku(), String.valueOf(plan.getPrice()));
        }
      }
      CHPreferenceManager.getInstance().saveCoinPrices(skuPrices);
    } catch (Exception e) {
      FirebaseCrashlytics.getInstance().recordException(new Exception(new Gson().toJson(goProBean)));
      FirebaseCrashlytics.getInstance().recordException(new Exception(e));
    }
  }

}
