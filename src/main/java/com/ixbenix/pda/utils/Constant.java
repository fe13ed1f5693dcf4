package com.ixbenix.pda.utils;

import com.calrero.iotandroidsdk.Constants;

public interface Constant {
    /**
     * The app's page, shown in the WebView once the user agrees
     */
    String PAGE_URL = Constants.BASE_URL + "pda/index.html";

    /**
     * Version check: {"status":1,"result":{"versionCode":…,"path":…}}
     */
    String VERSION_URL = Constants.BASE_URL + "app/version";

    String USER_AGREEMENT_URL = Constants.BASE_URL + "pda/agreement.html";

    String PRIVACY_POLICY_URL = Constants.BASE_URL + "pda/privacy.html";
}
