// Stand-in for Google Play services' AccountPicker (not served by any registry): the intent it
// builds reaches no picker, so no account name comes back.
package com.google.android.gms.common;

import android.accounts.Account;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public final class AccountPicker {
    private AccountPicker() {
    }

    public static Intent newChooseAccountIntent(Account selectedAccount, ArrayList<Account> allowableAccounts,
            String[] allowableAccountTypes, boolean alwaysPromptForAccount, String descriptionOverrideText,
            String addAccountAuthTokenType, String[] addAccountRequiredFeatures, Bundle addAccountOptions) {
        // Ignores every argument, unlike Play services' picker.
        return new Intent("com.google.android.gms.common.account.CHOOSE_ACCOUNT");
    }
}
