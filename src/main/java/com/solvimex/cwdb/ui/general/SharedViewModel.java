/*
 * Holds one flag, shared between screens, for a change in the user's sign-in status:
 * markUserSignInStatusChanged sets it to false (not yet handled) and handleUserSignInStatusChanged
 * sets it to true, and it holds no value until the first call.
 */
package com.solvimex.cwdb.ui.general;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class SharedViewModel extends ViewModel {
    private final MutableLiveData<Boolean> hasHandledUserSignInStatusChanged = new MutableLiveData<>();

    public SharedViewModel() {

    }

    public void markUserSignInStatusChanged() {
        this.hasHandledUserSignInStatusChanged.setValue(false);
    }

    public void handleUserSignInStatusChanged() {
        this.hasHandledUserSignInStatusChanged.setValue(true);
    }

    public MutableLiveData<Boolean> getHasHandledUserSignInStatusChanged() {
        return hasHandledUserSignInStatusChanged;
    }
}
