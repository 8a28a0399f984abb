/*
 * Callback that receives the parsed list, "Disabled" entry first, after a successful fetch.
 */
package com.zenvalia.vpn.montok.browser.ProxyUtils;

import java.util.ArrayList;

public interface ProxyListFetcherResponse {
    void onFetchProxies(ArrayList<BDProxyItem> proxies);
}
