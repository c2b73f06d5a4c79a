/*
 * Shows the pro upgrade panel. It inflates its layout, styles the texts with the app fonts, fills
 * a three-row feature list and wires three purchase buttons to the Play Billing client held by
 * BridaNor. The monthly and yearly buttons first query existing subscriptions asynchronously, then
 * decide in the callback whether to launch billing or show a toast. The lifetime button checks
 * only the local pro state from AccountManager. Every route to a purchase ends in launchBilling
 * with one of the three SkuDetails kept on BridaNor. The context and subscribe text view are
 * static, so showProActive and ProActiveCallback act on whichever instance was constructed last.
 */
package net.bridanor.bridanor;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.SkuDetails;

import java.util.List;

import net.bridanor.bridanor.ui.BaseActivity;

public class ProView extends RelativeLayout {

    private Button monthlyButton;
    private Button yearlyButton;
    private Button lifetimeButton;

    private TextView monthlyTextView;
    private TextView yearlyTextView;
    private TextView lifetimeTextView;

    private RecyclerView featuresRecyclerView;

    private LayoutInflater layoutInflater;
    /**
     * Static and overwritten by each constructor. Static code such as showProActive and the
     * feature adapter's field initializers read it, so it holds the context of the latest ProView.
     */
    private static Context appContext;

    /**
     * Static so that showProActive can reach it without an instance; it stays null until the first
     * initViews assigns it.
     */
    private static TextView proSubscribeTextView;

    /**
     * Used by layout inflation; the inflater and context are stored before initViews, which needs
     * both.
     */
    public ProView(Context context, AttributeSet attrs) {
        super(context, attrs);
        layoutInflater = LayoutInflater.from(context);
        appContext = context;
        initViews();
    }

    private void initViews() {
        // The layout is attached to this view, so every findViewById below searches the inflated
        // children and must come after this call.
        layoutInflater.inflate(R.layout.proview, this, true);
        AccountManager.fetchProStatus();
        BridaNor.checkProStatus();

        proSubscribeTextView = (TextView) findViewById(R.id.navMenuProSubscribeTextView);
        proSubscribeTextView.setTypeface(BridaNor.getBarlowLight());
        // Called only after proSubscribeTextView is assigned, since styleSubscribeText returns
        // early while it is null.
        styleSubscribeText();

        monthlyButton = (Button) findViewById(R.id.navMenuProMonthlyButton);
        yearlyButton = (Button) findViewById(R.id.navMenuProYearlyButton);
        lifetimeButton = (Button) findViewById(R.id.navMenuProLifetimeButton);
        monthlyButton.setTypeface(BridaNor.getBarlowLight());
        yearlyButton.setTypeface(BridaNor.getBarlowLight());
        lifetimeButton.setTypeface(BridaNor.getBarlowLight());

        monthlyTextView = (TextView) findViewById(R.id.navMenuProMonthlyTextView);
        yearlyTextView = (TextView) findViewById(R.id.navMenuProYearlyTextView);
        lifetimeTextView = (TextView) findViewById(R.id.navMenuProLifetimeTextView);
        monthlyTextView.setTypeface(BridaNor.getBarlowLight());
        yearlyTextView.setTypeface(BridaNor.getBarlowLight());
        lifetimeTextView.setTypeface(BridaNor.getBarlowLight());

        TextView proTitleTextView = (TextView) findViewById(R.id.navMenuProTitle);
        TextView proSubtitleTextView = (TextView) findViewById(R.id.navMenuProSubtitle);
        proTitleTextView.setTypeface(BridaNor.getBarlowRegular());
        proSubtitleTextView.setTypeface(BridaNor.getBarlowRegular());
        featuresRecyclerView = (RecyclerView) findViewById(R.id.navMenuProFeaturesRecyclerView);
        featuresRecyclerView.setLayoutManager(new LinearLayoutManager(appContext));
        // The adapter reads its title and subtitle arrays from appContext when it is created, so
        // appContext must already be set here.
        featuresRecyclerView.setAdapter(new FeaturesAdapter());
        DividerDecoration dividerDecoration = new DividerDecoration(appContext,  R.drawable.recycler_divider);
        dividerDecoration.setInsetDp(33);
        dividerDecoration.setExtraInsetOnLast(true);
        featuresRecyclerView.addItemDecoration(dividerDecoration);

        monthlyButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                purchaseMonthly();
            }
        });

        yearlyButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                purchaseYearly();
            }
        });

        lifetimeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                purchaseLifetime();
            }
        });

        // Runs last so the price texts land on buttons that are already found; any SKU still null
        // leaves that button's text as inflated.
        updatePrices();
    }

    /**
     * A pro user at level 2 gets the already-purchased toast and no billing. A pro user below
     * level 2 sees a notice, but billing still launches. Anyone else goes straight to billing.
     */
    private void purchaseLifetime() {
        if (AccountManager.isProUser() && AccountManager.getProLevel() == 2) {
            Toast.makeText(appContext, AppStorage.getStringRes(appContext, R.string.message_pro_subscription_purchased_already), Toast.LENGTH_LONG).show();
            return;
        }

        if (AccountManager.isProUser() && AccountManager.getProLevel() < 2) {
            Toast.makeText(appContext , AppStorage.getStringRes(appContext , R.string.message_pro_subscription_cancel_if_lifetime), Toast.LENGTH_LONG).show();
        }

        launchBilling(BridaNor.lifetimeSku);
    }

    private void purchaseMonthly() {
        // Ensure that they haven't purchased lifetime pro
        if (AccountManager.isProUser() && AccountManager.getProLevel() == 2) {
            Toast.makeText(appContext, AppStorage.getStringRes(appContext, R.string.message_pro_subscription_lifetime_purchased), Toast.LENGTH_LONG).show();
            return;
        }

        // Query for the existing subscriptions
        BridaNor.getBillingClient().queryPurchasesAsync(BillingClient.SkuType.SUBS, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<com.android.billingclient.api.Purchase> list) {
                // A result that is not OK, or an empty list, launches monthly billing. A non-empty
                // list launches it only if some purchase holds the yearly SKU; otherwise the
                // already-purchased toast is shown.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    if (!list.isEmpty()) {
                        boolean isYearly = false;
                        for (Purchase purchase : list) {
                            // A purchase counts as yearly when purchase.getSkus() contains
                            // BridaNor.yearlySku.getSku(). Only the first yearly match matters.
                            if (purchase.getSkus().contains(BridaNor.yearlySku.getSku())) {
                                // Already purchased yearly
                                isYearly = true;
                                break;
                            }
                        }

                        if (isYearly) {
                            // Already in yearly, start the billing process for monthly
                            launchBilling(BridaNor.monthlySku);
                        } else {
                            // Already purchased monthly
                            Toast.makeText(appContext, AppStorage.getStringRes(appContext, R.string.message_pro_subscription_purchased_already), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // No subscriptions purchased, start the billing process
                        launchBilling(BridaNor.monthlySku);
                    }
                } else {
                    // Error getting the purchases
                    launchBilling(BridaNor.monthlySku);
                }
            }
        });
    }

    /**
     * Uses the same guard as purchaseMonthly, then decides in the query callback. The loop stops
     * at the first purchase holding the yearly or monthly SKU: yearly shows the already-purchased
     * toast and blocks billing, while monthly keeps billing allowed. With an empty list or no
     * matching SKU the flag stays true, so billing launches; a failed query also launches it.
     */
    private void purchaseYearly() {
        // Ensure that they haven't purchased lifetime pro
        if (AccountManager.isProUser() && AccountManager.getProLevel() == 2) {
            Toast.makeText(appContext, AppStorage.getStringRes(appContext, R.string.message_pro_subscription_lifetime_purchased), Toast.LENGTH_LONG).show();
            return;
        }

        // Query for the existing subscriptions
        BridaNor.getBillingClient().queryPurchasesAsync(BillingClient.SkuType.SUBS, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    boolean isEligible = true;
                    for (Purchase purchase : list) {
                        if (purchase.getSkus().contains(BridaNor.yearlySku.getSku())) {
                            // Already purchased yearly
                            isEligible = false;
                            Toast.makeText(appContext, AppStorage.getStringRes(appContext, R.string.message_pro_subscription_purchased_already), Toast.LENGTH_LONG).show();
                            break;
                        } else if (purchase.getSkus().contains(BridaNor.monthlySku.getSku())) {
                            // Already purchased monthly, start the billing process for yearly
                            isEligible = true;
                            break;
                        }
                    }
                    // User is eligible to purchase the yearly subscription
                    if (isEligible) {
                        launchBilling(BridaNor.yearlySku);
                    }
                } else {
                    // Error getting the purchases
                   launchBilling(BridaNor.yearlySku);
                }
            }
        });
    }

    /**
     * The visible activity is cast to BaseActivity and passed to launchBillingFlow. Any exception,
     * for example from that cast or a null SkuDetails, is caught and ignored, so the user sees
     * nothing, and the response code read at the end is discarded.
     */
    private void launchBilling(SkuDetails skuDetails) {
        try {
            BaseActivity c = (BaseActivity) BridaNor.getVisibleActivity();
            // The obfuscated account and profile ids receive the user id and the device id.
            // Appending "" turns each one into its string form.
            BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails)
                    .setObfuscatedAccountId(AccountManager.getUserId() + "")
                    .setObfuscatedProfileId(AccountManager.getDeviceId() + "")
                    .build();
            BridaNor.getBillingClient().launchBillingFlow(c, flowParams).getResponseCode();
        } catch (Exception e) {}
    }

    /**
     * Each button shows the store's formatted price string from its SkuDetails. The null checks
     * let this run before SKU details have loaded or before the buttons exist, and refresh calls
     * it again later.
     */
    private void updatePrices() {
        if (BridaNor.monthlySku != null && monthlyButton != null) {
            monthlyButton.setText(BridaNor.monthlySku.getPrice());
        }

        if (BridaNor.yearlySku != null && yearlyButton != null) {
            yearlyButton.setText(BridaNor.yearlySku.getPrice());
        }

        if (BridaNor.lifetimeSku != null && lifetimeButton != null) {
            lifetimeButton.setText(BridaNor.lifetimeSku.getPrice());
        }
    }

    /**
     * A ProStatusCallback for AccountManager; its call switches the static subscribe text to the
     * active message.
     */
    static class ProActiveCallback implements AccountManager.ProStatusCallback{
        @Override
        public void call() {
            showProActive();
        }
    }

    /**
     * Static and null-guarded, so it does nothing before any ProView has been inflated.
     */
    public static void showProActive() {
        if (proSubscribeTextView != null) {
            proSubscribeTextView.setText(AppStorage.getStringRes(appContext, R.string.message_pro_active));
        }
    }

    /**
     * Re-runs the pro status check and reapplies prices, for example once SKU details are
     * available; it does not restyle the subscribe text.
     */
    public void refresh() {
        BridaNor.checkProStatus();
        updatePrices();
    }

    /**
     * A fixed list of three rows. Row n takes icons[n], titles[n] and subtitles[n], so both string
     * arrays need at least three entries or binding throws ArrayIndexOutOfBoundsException.
     */
    private class FeaturesAdapter extends RecyclerView.Adapter<FeatureViewHolder> {
        private String[] icons = new String[] {
                "\uf283",
                "\uf267",
                "\uf302",
        };
        /**
         * Read once, when the adapter is constructed inside initViews.
         */
        private String[] titles = AppStorage.getStringArrayRes(appContext, R.array.array_bridanor_pro_title);
        private String[] subtitles =  AppStorage.getStringArrayRes(appContext, R.array.array_bridanor_pro_subtitle);

        @Override
        public void onBindViewHolder(FeatureViewHolder holder, int position) {
            holder.iconView.setText(icons[position]);
            // Title and subtitle share one TextView, split by a newline. For title "Ab" and
            // subtitle "cd" the text is "Ab\ncd", and the 14 dp span covers indices 0 to 2, the
            // title only; the subtitle keeps the view's default size.
            SpannableStringBuilder builder = new SpannableStringBuilder(titles[position] + "\n" + subtitles[position]);
            AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(14, true);
            builder.setSpan(sizeSpan, 0, titles[position].length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            holder.titleView.setText(builder);
        }

        @Override
        public FeatureViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated without attaching, as RecyclerView requires; fonts are set once here
            // instead of on every bind.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_nav_feature, parent,    false);
            FeatureViewHolder viewHolder = new FeatureViewHolder(view);
            viewHolder.iconView.setTypeface(BridaNor.getGlyphFont());
            viewHolder.titleView.setTypeface(BridaNor.getBarlowRegular());
            return viewHolder;
        }

        @Override
        public int getItemCount() {
            return 3;
        }
    }

    /**
     * Holds the icon and combined title text views, looked up once per inflated row.
     */
    private class FeatureViewHolder extends RecyclerView.ViewHolder {

        protected TextView iconView;
        protected TextView titleView;

        public FeatureViewHolder(View itemView) {
            super(itemView);
            iconView = (TextView) itemView.findViewById(R.id.navMenuProFeatureIconTextView);
            titleView = (TextView) itemView.findViewById(R.id.navMenuProFeatureTitleTextView);
        }

    }

    /**
     * Pro users get the active message. Otherwise the text up to the first newline is enlarged to
     * 20 dp. If the text has no newline, indexOf returns -1, setSpan throws, and the catch leaves
     * the text unchanged.
     */
    public void styleSubscribeText() {
        if (proSubscribeTextView == null) {
            return;
        }

        if (AccountManager.isProUser()) {
            proSubscribeTextView.setText(AppStorage.getStringRes(appContext, R.string.message_pro_active));
        } else {
            try {
                Spannable head = new SpannableStringBuilder(proSubscribeTextView.getText());
                AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(20, true);
                // The span end is exclusive of the newline, so the newline and everything after it
                // stay at normal size.
                head.setSpan(sizeSpan, 0, proSubscribeTextView.getText().toString().indexOf("\n"), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                proSubscribeTextView.setText(head);
            } catch (Exception e) {}
        }
    }

}
