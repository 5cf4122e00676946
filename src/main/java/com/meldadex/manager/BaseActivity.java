/*
 * Makes every activity that extends it show the language chosen in the app's preferences instead
 * of the system one. attachBaseContext hands the incoming context to applyLocale. applyLocale
 * reads the stored "language" value, turns it into a Locale and builds a context whose resources
 * use it, taking a different route for each range of SDK levels. The value "0" keeps the context
 * unchanged, and in every case the result comes back inside a LocaleContextWrapper.
 */
package com.meldadex.manager;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;

import support.NetUtils;

import java.util.Locale;

public class BaseActivity extends AppCompatActivity {

    @Override
    public void attachBaseContext(Context newBase) {
        // attachBaseContext runs before onCreate, so every resource the activity loads later comes
        // from the localized context.
        super.attachBaseContext(LocaleContextWrapper.applyLocale(newBase));
    }

    public static class LocaleContextWrapper extends ContextWrapper {

        public LocaleContextWrapper(Context base) {
            super(base);
        }

        @SuppressWarnings("deprecation")
        public static LocaleContextWrapper applyLocale(Context context) {
            SharedPreferences settings = context.getSharedPreferences("com.meldadex.manager_preferences", Context.MODE_PRIVATE);
            // A missing key gives "0", the marker for keeping the system language.
            String languageCode = settings.getString("language", "0");
            try {
                if (languageCode.equals("0")) {
                    return new LocaleContextWrapper(context);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // drop anything after '#' in the stored language value
            if(languageCode.indexOf("#") > 1){
                languageCode = languageCode.substring(0,languageCode.indexOf("#"));
            }
            Locale locale;
            // Only the first two parts are used: "pt_BR" gives language "pt" and country "BR", and
            // a plain "de" gives a language-only Locale.
            if (languageCode.contains("_")) {
                String[] parts = languageCode.split("_");
                locale = new Locale(parts[0], parts[1]);
            } else {
                locale = new Locale(languageCode);
            }
            Resources res = context.getResources();
            Configuration configuration = res.getConfiguration();
            // This writes into the Resources' own Configuration object, so the locale is set there
            // on every SDK branch.
            configuration.locale = locale;
            if (NetUtils.getSdkVersion() >= Build.VERSION_CODES.N) {
                // LocaleList and the configuration context are reached through reflection
                try {
                    Class<?> localeList = Class.forName("android.os.LocaleList");
                    Object localeListObject = localeList.getConstructor(Locale[].class).newInstance(new Object[]{new Locale[]{locale}});
                    localeList.getMethod("setDefault", localeListObject.getClass()).invoke(null, localeListObject);
                    configuration.getClass().getMethod("setLocales", localeListObject.getClass()).invoke(configuration, localeListObject);
                    context = (Context) context.getClass().getMethod("createConfigurationContext", configuration.getClass()).invoke(context, configuration);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (NetUtils.getSdkVersion() < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                configuration.locale = locale;
                res.updateConfiguration(configuration, res.getDisplayMetrics());
            } else {
                try {
                    // From JELLY_BEAN_MR1 up to N, setLocale plus a configuration context replace
                    // the original; a failed reflective call is printed and the original context
                    // is kept.
                    configuration.getClass().getMethod("setLocale", locale.getClass()).invoke(configuration, locale);
                    context = (Context) context.getClass().getMethod("createConfigurationContext", configuration.getClass()).invoke(context, configuration);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return new LocaleContextWrapper(context);
        }
    }
}
