package com.bririnex.trucksmart.rx.eventModel;

import com.bririnex.trucksmart.service.WebServices;

public class OnGetAcctInfo {
    private final WebServices.AccountInfo accountInfo;

    public OnGetAcctInfo(WebServices.AccountInfo accountInfo) {
        this.accountInfo = accountInfo;
    }

    public WebServices.AccountInfo getAccountInfo() {
        return accountInfo;
    }
}
