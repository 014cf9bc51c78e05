/*
 * Shows the signed-in driver's profile inside a fragment: onCreateView binds the layout's views,
 * reads the session, wires the menu rows and starts a profile request. getProfileDetails keeps at
 * most one request in flight through profileCall. Its callbacks drop any reply that is stale or
 * that arrives after the view is gone, and offer retry for one made with headers that no longer
 * match the session.
 * A good reply flows through setDetails, which turns every field into display text via cleanValue,
 * while profileStatus drives the status line, the retry button and the pull-to-refresh spinner.
 * onDestroyView flags the view dead, cancels the request and clears the bindings.
 */
package com.cyromex.zingodelivery.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.cyromex.zingodelivery.BuildConfig;
import com.cyromex.zingodelivery.Common.LuceMissionPresentation;
import com.cyromex.zingodelivery.Common.LuceText;
import com.cyromex.zingodelivery.Common.RoundedImageView;
import com.cyromex.zingodelivery.Common.SessionManager;
import com.cyromex.zingodelivery.Common.webService.APIClient;
import com.cyromex.zingodelivery.Common.webService.APIInterface;
import com.cyromex.zingodelivery.Models.ProfileDetailsResponse;
import com.cyromex.zingodelivery.R;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProfileActivity extends Fragment {

    /**
     * Returned by ButterKnife.bind, then released and nulled in onDestroyView so unbind runs at
     * most once.
     */
    Unbinder unbinder;
    @BindView(R.id.txt_username)
    AppCompatTextView txtUsername;
    @BindView(R.id.txt_address)
    AppCompatTextView txtAddress;
    @BindView(R.id.txt_city)
    AppCompatTextView txtCity;
    @BindView(R.id.txt_rating)
    AppCompatTextView txtRating;
    @BindView(R.id.txt_phone)
    AppCompatTextView txtPhone;
    @BindView(R.id.txt_license_no)
    AppCompatTextView txtLicenseNo;
    @BindView(R.id.txt_join_date)
    AppCompatTextView txtJoinDate;
    @BindView(R.id.txt_serv_zone)
    AppCompatTextView txtServZone;
    @BindView(R.id.txt_bank_name)
    AppCompatTextView txtBankName;
    @BindView(R.id.txt_acc_no)
    AppCompatTextView txtAccNo;
    @BindView(R.id.txt_ifsc)
    AppCompatTextView txtIfsc;
    @BindView(R.id.img_profile)
    RoundedImageView imgProfile;
    @BindView(R.id.ic_faq)
    RelativeLayout ic_faq;
    @BindView(R.id.ic_aboutus)
    RelativeLayout ic_aboutus;
    @BindView(R.id.ic_help)
    RelativeLayout ic_help;
    @BindView(R.id.ic_logout)
    RelativeLayout ic_logout;
    @BindView(R.id.card_profile_earnings)
    RelativeLayout cardProfileEarnings;
    @BindView(R.id.card_profile_payouts)
    RelativeLayout cardProfilePayouts;
    @BindView(R.id.toolbar)
    Toolbar toolbar;

    private SessionManager sessionManager;
    private APIInterface apiInterface;
    private HashMap<String, String> userDetails;
    private String userId;
    /**
     * Root of the inflated layout, used for findViewById lookups of views that are not bound
     * fields; null after onDestroyView.
     */
    View view;
    /**
     * True from onCreateView until onDestroyView; callbacks and profileStatus check it so they
     * never touch a destroyed layout.
     */
    private boolean viewAlive;
    /**
     * The one profile request in flight, or null; a new request starts only while it is null, and
     * callbacks compare against it to spot stale replies.
     */
    private Call<ProfileDetailsResponse> profileCall;

    public static ProfileActivity newInstance() {
        return new ProfileActivity();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.activity_profile, container,false);
        // Binding must happen before anything below touches the annotated fields, since it is what
        // fills them from view.
        unbinder = ButterKnife.bind(ProfileActivity.this, view);
        this.view = view;
        viewAlive = true;
        apiInterface = APIClient.getClient().create(APIInterface.class);

        sessionManager = new SessionManager(getContext());
        userDetails = sessionManager.getUserDetails();
        userId = userDetails.get("user_id");

        LuceScreen.header(this, view);
        ((TextView) view.findViewById(R.id.luce_version)).setText("v" + BuildConfig.VERSION_NAME);
        // Retry and pull-to-refresh both go through getProfileDetails, so a tap while a request is
        // pending is ignored rather than doubled.
        view.findViewById(R.id.luce_profile_retry).setOnClickListener(button -> getProfileDetails());
        SwipeRefreshLayout refresh = view.findViewById(R.id.luce_profile_refresh);
        refresh.setColorSchemeResources(R.color.luce_action); refresh.setOnRefreshListener(this::getProfileDetails);
        // On first display onResume runs after this, finds profileCall set and skips, so only one
        // request goes out.
        getProfileDetails();

        ic_faq.setOnClickListener(button -> {
            Intent faq = new Intent(getActivity(), FAQActivity.class);
            startActivity(faq);
            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });

        ic_aboutus.setOnClickListener(button -> {
            LuceScreen.website(this, "https://company.example");
            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });

        ic_help.setOnClickListener(button -> {
            LuceScreen.help(this);
            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });

        // The negative button has a null listener, so it only dismisses the dialog; nothing is
        // cleared unless the positive button is chosen.
        ic_logout.setOnClickListener(button ->
                new AlertDialog.Builder(requireContext())
                        .setTitle("Uscire dall’account?")
                        .setMessage("La sessione e la condivisione della posizione verranno interrotte.")
                        .setNegativeButton("Resta", null)
                        .setPositiveButton("Esci", (dialog, selected) -> {
                            sessionManager.logoutUserExplicit(getActivity());
                            sessionManager.setAlert(0);
                        })
                        .show());

        cardProfileEarnings.setOnClickListener(button -> {
            openFragment(EarningActivity.newInstance());
        });

        cardProfilePayouts.setOnClickListener(button -> {
            openFragment(PayoutsActivity.newInstance());
        });
        return view;
    }

    /**
     * Replaces whatever sits in R.id.frame_layout of the parent fragment manager with the given
     * fragment; does nothing once this fragment has no activity.
     */
    private void openFragment(Fragment fragment) {
        if (getActivity() == null) return;
        getParentFragmentManager()
                .beginTransaction()
                .replace(R.id.frame_layout, fragment)
                .commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes on every return to the screen; the in-flight guard in getProfileDetails
        // absorbs the overlap with the request started in onCreateView.
        getProfileDetails();
    }

    private void getProfileDetails() {
        // Both checks are needed: viewAlive stops requests after onDestroyView, and a non-null
        // profileCall means a request is already pending.
        if (viewAlive && profileCall == null) {
            // Captured here so the callbacks can tell whether the session's headers changed while
            // the request was out.
            HashMap<String, String> requestHeaders = sessionManager.getHeader();
            profileStatus("Aggiornamento…");
            profileCall = apiInterface.getProfile(requestHeaders);
            profileCall.enqueue(new Callback<ProfileDetailsResponse>() {
                @Override
                public void onResponse(Call<ProfileDetailsResponse> c, Response<ProfileDetailsResponse> response) {
                    // The 401 check runs before the staleness filter, so an unauthorized reply
                    // still reaches invalidateIfCurrent with the headers this request used, even
                    // when the reply itself is then ignored.
                    if (response.code() == 401)
                        sessionManager.invalidateIfCurrent(getActivity(), requestHeaders);
                    // ignore stale calls and a destroyed view
                    if (c != profileCall || !viewAlive || !isAdded())
                        return;
                    // Cleared only after the filter, so a stale reply never releases the guard
                    // held by a newer request.
                    profileCall = null;
                    // Success needs the session's headers unchanged since the request, an HTTP
                    // 2xx, a body and getStatus() true; anything else, such as a 200 whose status
                    // is false, shows the retry message.
                    if (requestHeaders.equals(sessionManager.getHeader())
                            && response.isSuccessful() && response.body() != null && response.body().getStatus()) {
                        setDetails(response.body());
                        profileStatus("");
                    } else {
                        profileStatus("Profilo non disponibile. Tocca Riprova.");
                    }
                }

                @Override
                public void onFailure(Call<ProfileDetailsResponse> c, Throwable e) {
                    // Also reached when onDestroyView cancels the call; profileCall is null by
                    // then, so the check returns without touching the view.
                    if (c != profileCall || !viewAlive || !isAdded())
                        return;
                    profileCall = null;
                    profileStatus("Connessione non disponibile. I dati non sono stati aggiornati.");
                }
            });
        }
    }

    /**
     * The message text decides the controls: a prefix of 'Profilo non disponibile' or
     * 'Connessione' shows retry, a trailing ellipsis as in 'Aggiornamento…' keeps the spinner
     * running, and the empty string after success hides retry and stops it. Rewording these
     * messages without matching the prefixes here hides the retry button.
     */
    private void profileStatus(String message) {
        if (!viewAlive || view == null) return;
        ((TextView) view.findViewById(R.id.luce_profile_status)).setText(message);
        boolean error = message.startsWith("Profilo non disponibile") || message.startsWith("Connessione");
        view.findViewById(R.id.luce_profile_retry).setVisibility(error ? View.VISIBLE : View.GONE);
        if (!message.endsWith("…")) {
            SwipeRefreshLayout refresh = view.findViewById(R.id.luce_profile_refresh);
            if (refresh != null) refresh.setRefreshing(false);
        }
    }

    /**
     * Each field passes through cleanValue, so null, blank or the text 'null' never reaches the
     * screen as such.
     */
    private void setDetails(ProfileDetailsResponse body) {
        if (getActivity() == null) return;

        ((TextView) view.findViewById(R.id.luce_profile_initials)).setText(LuceMissionPresentation.initials(body.getName()));
        txtUsername.setText(profileTitle(body.getName(), body.getPartner_id()));
        String code = cleanValue(body.getPartner_id());
        ((TextView) view.findViewById(R.id.luce_profile_code)).setText(code.isEmpty() ? "" : "Codice " + code);

        // Zone, city and phone rows are hidden entirely when empty, while the remaining fields
        // stay visible with the 'Non configurato' placeholder.
        showRow(R.id.luce_row_zone, body.getService_zone());
        showRow(R.id.luce_row_city, body.getCity());
        showRow(R.id.luce_row_phone, body.getPhone());
        txtAddress.setText(displayValue(body.getAddress()));
        txtCity.setText(displayValue(body.getCity()));
        txtRating.setText(displayRating(body.getRating()));
        txtPhone.setText(displayValue(body.getPhone()));
        txtLicenseNo.setText(displayValue(body.getDriving_license_no()));
        txtJoinDate.setText(displayValue(body.getJoining_date()));
        txtServZone.setText(displayValue(body.getService_zone()));
        txtBankName.setText(displayValue(body.getBank_name()));
        txtAccNo.setText(displayValue(body.getAcc_no()));
        txtIfsc.setText(displayValue(body.getIfsc_code()));
    }

    /**
     * The home action finishes the host activity and applies the same slide transition used when
     * opening screens.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().finish();
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                return true;
            default:
                return super.onOptionsItemSelected(item);

        }
    }

    /**
     * Falls back in steps: a non-empty name goes through LuceText.person; no name but id 17 gives
     * 'Driver 17'; neither gives 'Profilo driver'.
     */
    private String profileTitle(String name, Object id) {
        String display = cleanValue(name);
        String code = cleanValue(id);
        if (display.isEmpty() && code.isEmpty()) return "Profilo driver";
        if (display.isEmpty()) return "Driver " + code;
        return LuceText.person(display);
    }

    /**
     * Visibility follows cleanValue, so a value of ' null ' hides the row just as a real null
     * does.
     */
    private void showRow(int id, Object value) {
        view.findViewById(id).setVisibility(cleanValue(value).isEmpty() ? View.GONE : View.VISIBLE);
    }

    private String displayValue(Object value) {
        String cleaned = cleanValue(value);
        return cleaned.isEmpty() ? "Non configurato" : cleaned;
    }

    /**
     * Same rule as displayValue with its own placeholder: 4.5 shows as '4.5', a missing rating as
     * 'Nessuna valutazione'.
     */
    private String displayRating(Object value) {
        String cleaned = cleanValue(value);
        return cleaned.isEmpty() ? "Nessuna valutazione" : cleaned;
    }

    /**
     * Normalises any value to trimmed text and maps null and any casing of the word null to the
     * empty string: ' NULL ' gives '', ' 42 ' gives '42'. String.valueOf lets numbers and other
     * objects through as text.
     */
    private String cleanValue(Object value) {
        if (value == null) return "";
        String cleaned = String.valueOf(value).trim();
        return "null".equalsIgnoreCase(cleaned) ? "" : cleaned;
    }

    @Override
    public void onDestroyView() {
        // Flagged first so a callback racing the teardown bails out; the call is then cancelled
        // and nulled, and the bindings are cleared after super, leaving every bound field and view
        // null.
        viewAlive = false;
        if (profileCall != null) { profileCall.cancel(); profileCall = null; }
        super.onDestroyView();
        if (unbinder != null) { unbinder.unbind(); unbinder = null; }
        view = null;
    }
}
