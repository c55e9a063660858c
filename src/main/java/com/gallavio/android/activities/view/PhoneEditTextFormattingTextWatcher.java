/*
 * Formats a phone number field with the platform formatter, then reacts to each edit. A
 * three-digit code at the start of the text starts a background check of that code against the
 * server's country list, and the outcome is posted to a result TextView. Input longer than twenty
 * characters is cut back, and the result view reports the limit. isCorrectNumber separately checks
 * a whole number string and is not called by the watcher itself.
 */
package com.gallavio.android.activities.view;

import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.widget.TextView;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.Log;
import com.jazz.androidsync.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhoneEditTextFormattingTextWatcher extends PhoneNumberFormattingTextWatcher {

    private static final int MAX_DIGITS = 20;

    private final Configuration configuration;
    private final TextView countryCodeResultView;

    public PhoneEditTextFormattingTextWatcher(Configuration configuration, TextView countryCodeResultView){
        this.configuration = configuration;
        this.countryCodeResultView = countryCodeResultView;
    }

    @Override
    public synchronized void afterTextChanged(Editable text) {
        super.afterTextChanged(text);
        // Runs after the base class has reformatted the text, so the code is read from the
        // formatted string.
        String countryCode = getCountryCodeFromString(text.toString());
        //Verify the country code against the server when one is found
        if(!countryCode.isEmpty()){
            // A new thread and SapiHandler are created on every edit whose text still starts with
            // a code, so several checks can run at once, and the result view shows whichever posts
            // last.
            VerifyCountryCodeThread verifyThread = new VerifyCountryCodeThread(countryCode, countryCodeResultView, new SapiHandler(configuration, configuration.getCredentialsProvider()));
            verifyThread.start();
        }
        //stops adding numbers after MAX_DIGITS
        if(text.length() > MAX_DIGITS) {
            // The length counts every character, including any separators, so 23 characters are
            // cut to the first 20.
            text.delete(MAX_DIGITS, text.length());
            countryCodeResultView.setText("Digits limit reached");
        }
    }

    /**
     * Works in two steps: the anchored pattern takes an optional plus, an optional parenthesis and
     * three digits from the start, then the three digits are pulled out of that match. For +(123)
     * 456 it returns 123; for 12 345 the first match fails and it returns an empty string.
     */
    public String getCountryCodeFromString(CharSequence text) {
        Matcher matcher = Pattern.compile("^\\+?\\(?\\d{3}\\)?").matcher(text);
        String result = "";
        if(matcher.find()) {
            result =  matcher.group(0);
        }

        Matcher matcherNumber = Pattern.compile("\\d{3}").matcher(result);
        if(matcherNumber.find()) {
            return matcherNumber.group(0);
        }
        else{
            return "";
        }
    }

    public boolean isCorrectNumber(CharSequence text){
        // Spaces are removed, and the full pattern must match the whole string. For example, +123
        // 456 7890 becomes +1234567890, which splits into 123, 456 and 7890 and passes, while
        // 1234567 fails because only one digit follows 456.
        String number = text.toString().replace(" ", "");
        String prefixNumber = getCountryCodeFromString(number);
        if(prefixNumber.isEmpty()){
            return false;
        }
        //valid numbers: prefix, 3 digits, optional dash and 4 to 10 digits
        Pattern pattern = Pattern.compile("\\+?\\(?\\d{3}\\)?\\d{3}-?\\d{4,10}$");
        Matcher matcher = pattern.matcher(number);
        return matcher.matches();
    }

    public static class VerifyCountryCodeThread extends Thread {

        private final String countryCode;
        private final TextView label;
        private final SapiHandler sapiHandler;

        public VerifyCountryCodeThread(String countryCode, TextView label, SapiHandler sapiHandler) {
            this.countryCode = countryCode;
            this.label = label;
            this.sapiHandler = sapiHandler;
        }

        /**
         * Fetches the whole country list and compares each phoneprefix to the code exactly. Any
         * failure is only traced, and the label then keeps its text. The label is set on its UI
         * thread.
         */
        @Override
        public void run() {
            try {
                JSONObject response = sapiHandler.query("system/country", "get", null, null, null, "GET");

                // When the response has an error key, only the verification-error text is set and
                // the country list is not read.
                if (response.has("error")) { // Country code verification failed
                    label.post(() -> label.setText(label.getContext().getResources().getString(R.string.phone_edit_text_watcher_country_code_verify_error)));
                } else {
                    JSONArray countryCodes = response.getJSONObject("data").getJSONArray("countries");
                    for (int i = 0; i < countryCodes.length(); i++) {
                        JSONObject country = countryCodes.getJSONObject(i);
                        // The prefix must equal the code exactly, so a listed prefix of 1 does not
                        // match the code 001.
                        if (countryCode.equals(country.getString("phoneprefix"))) {
                            label.post(() -> label.setText(label.getContext().getResources().getString(R.string.phone_edit_text_watcher_country_code_valid)));
                            return;
                        }
                    }
                    label.post(() -> label.setText(label.getContext().getResources().getString(R.string.phone_edit_text_watcher_country_code_not_valid)));
                }
            } catch (Throwable t) {
                Log.trace(t.getMessage());
            }
        }
    }

}
