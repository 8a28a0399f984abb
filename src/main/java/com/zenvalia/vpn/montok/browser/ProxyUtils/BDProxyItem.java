/*
 * Holds one proxy entry's connection fields and its country label, and looks up a flag drawable id
 * for the country once, when the entry is built. After construction the fields are only read, and
 * getCountryName turns an empty or "0" code into a fixed "Disabled" label.
 */
package com.zenvalia.vpn.montok.browser.ProxyUtils;

import android.content.Context;

import java.util.Locale;

public class BDProxyItem {
    private String proxyHost = "";
    private int proxyPort = 0;
    private String proxyUser = "";
    private String proxyPass = "";
    private String countryCode = "";
    private String countryName = "";
    private int countryFlag = 0;

    public BDProxyItem(Context context, String proxyHost, int proxyPort,
            String proxyUser, String proxyPass,
            String countryCode, String countryName) {
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.proxyUser = proxyUser;
        this.proxyPass = proxyPass;
        this.countryCode = countryCode;
        this.countryName = countryName;
        
        // Get flag resource
        String flagResName = "flag_" + countryCode.toLowerCase(Locale.ROOT);
        this.countryFlag = context.getResources().getIdentifier(
                flagResName, "drawable", context.getPackageName());
    }

    // Getters
    public String getProxyHost() { return proxyHost; }
    public int getProxyPort() { return proxyPort; }
    public String getProxyUser() { return proxyUser; }
    public String getProxyPass() { return proxyPass; }
    public String getCountryCode() { return countryCode; }
    public String getCountryName() { 
        // The first entry that the fetcher builds uses code "0", so it reads "Disabled". For any
        // other code, an empty name falls back to showing the code.
        if (countryCode.equals("") || countryCode.equals("0")) {
            return "Disabled";
        }
        return countryName.equals("") ? countryCode : countryName;
    }
    public int getCountryFlag() { return countryFlag; }
}
