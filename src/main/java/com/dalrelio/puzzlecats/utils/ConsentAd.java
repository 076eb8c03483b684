/*
 * Decides whether the app serves non-personalized ads, based on the user's stored consent choice.
 * init must run first because it sets the context and preferences. A stored accept or decline goes
 * straight to the application through initConsent. With nothing stored, a consent-info request is
 * sent, and the dialog is shown only when the location is in the EEA or unknown. The dialog's
 * buttons save the choice, apply it and swap the texts, after which only the close button
 * dismisses it.
 */
package com.dalrelio.puzzlecats.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.consent.DebugGeography;
import com.dalrelio.puzzlecats.MyApplication;
import com.dalrelio.puzzlecats.R;

public class ConsentAd {
    private static final String PREF_FILE_NAME = "PrefFile";
    /**
     * Values stored in preferences; 0 is the default read back when nothing has been saved yet.
     */
    private static final int CONSENT_NOT_PROVIDED = 0;
    private static final int CONSENT_ACCEPTED = 1;
    private static final int CONSENT_DECLINED = 2;
    /**
     * Assigned only in init; every other method reads it.
     */
    private Context fContext;
    private SharedPreferences sharedPref;
    private int consentProvided;
    private ConsentInformation consentInformation;

    public ConsentAd() {

    }

    /**
     * Package name plus a string resource, used both to read and to write the choice.
     */
    private String getPrefKey() {
        return fContext.getPackageName() + fContext.getString(R.string.consent_pref_key);
    }

    /**
     * The answer comes back asynchronously in the listener. If the update fails nothing happens,
     * so no choice is stored and the next init asks again.
     */
    public void checkEEA() {
        consentInformation = ConsentInformation.getInstance(fContext);
        consentInformation.setDebugGeography(DebugGeography.DEBUG_GEOGRAPHY_EEA);
        String[] publisherIds = {fContext.getString(R.string.ad_pub_id)};
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // User's consent status successfully updated.
                boolean inEEA = consentInformation.isRequestLocationInEeaOrUnknown();
                if (!inEEA) {
                    Log.d("npa", "is NOT EEA");
                } else {
                    Log.d("npa", "is EEA");
                    showDialog();
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // User's consent status failed to update.
            }
        });
    }

    public void showDialog() {
        final Dialog dialogConsent = new Dialog(fContext);
        // Not cancelable, so back or an outside tap cannot dismiss it before a choice; the close
        // button appears only after a choice is made.
        dialogConsent.setCancelable(false);
        dialogConsent.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogConsent.setContentView(R.layout.dialog_consent_ad);
        dialogConsent.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);


        final TextView textView = dialogConsent.findViewById(R.id.textView);
        final TextView textView2 = dialogConsent.findViewById(R.id.textView2);
        final TextView textViewAccepted = dialogConsent.findViewById(R.id.textViewAccepted);
        final TextView textViewDeclined = dialogConsent.findViewById(R.id.textViewDeclined);
        final Button agreeButton = dialogConsent.findViewById(R.id.agreeButton);
        final Button noAgreeButton = dialogConsent.findViewById(R.id.noAgreeButton);
        final Button closeWindow = dialogConsent.findViewById(R.id.closeWindow);

        agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // apply writes in the background; the next init reads this value and skips the
                // dialog.
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putInt(getPrefKey(), CONSENT_ACCEPTED);
                editor.apply();

                initConsent(CONSENT_ACCEPTED);

                agreeButton.setVisibility(View.INVISIBLE);
                noAgreeButton.setVisibility(View.INVISIBLE);
                closeWindow.setVisibility(View.VISIBLE);

                textView.setVisibility(View.GONE);
                textView2.setVisibility(View.GONE);
                textViewAccepted.setVisibility(View.VISIBLE);

            }
        });

        noAgreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putInt(getPrefKey(), CONSENT_DECLINED);
                editor.apply();

                initConsent(CONSENT_DECLINED);

                agreeButton.setVisibility(View.INVISIBLE);
                noAgreeButton.setVisibility(View.INVISIBLE);
                closeWindow.setVisibility(View.VISIBLE);

                textView.setVisibility(View.GONE);
                textView2.setVisibility(View.GONE);

                textViewDeclined.setVisibility(View.VISIBLE);
            }
        });
        closeWindow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dialogConsent.dismiss();
            }
        });

        dialogConsent.show();


        // Makes the links in these texts clickable.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textViewAccepted.setMovementMethod(LinkMovementMethod.getInstance());
        textViewDeclined.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void init(Context context) {
        this.fContext = context;

        sharedPref = fContext.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        consentProvided = sharedPref.getInt(getPrefKey(), CONSENT_NOT_PROVIDED);

        if (consentProvided == CONSENT_NOT_PROVIDED) {
            checkEEA();
        } else {
            initConsent(consentProvided);
        }
    }

    /**
     * Only a decline turns non-personalized ads on; accept, or any other value, turns them off.
     */
    public void initConsent(int status) {
        boolean npa = status == CONSENT_DECLINED;

        ((MyApplication) fContext.getApplicationContext()).setNPA(npa);
    }
}
