/*
 * Sends a password for the given user's phone or email account and publishes the user the server
 * returns. The fragment calls setContext and setUser first, then appendInternalAccount. The
 * request runs on the IO scheduler and its answer is handled on the main thread, with a blocking
 * progress dialog up for the whole call. A success code posts the user to the LiveData the
 * fragment observes; an error code or a thrown error shows a toast instead.
 */
package com.solvimex.cwdb.ui.account;

import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.solvimex.cwdb.R;
import com.solvimex.cwdb.entity.common.ResponseWrapper;
import com.solvimex.cwdb.entity.user.User;
import com.solvimex.cwdb.entity.user.UserWrapper;
import com.solvimex.cwdb.global.GlobalType;
import com.solvimex.cwdb.global.TokenManager;
import com.solvimex.cwdb.network.ApiService;
import com.solvimex.cwdb.network.ResultCode;
import com.solvimex.cwdb.network.RetrofitClient;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

public class AccountAppendInternalAccountViewModel extends ViewModel {
    private Context context;
    private ApiService apiService;
    private CompositeDisposable compositeDisposable;
    /**
     * Non-cancelable, so the screen stays blocked until the completion handler or the error
     * callback cancels it.
     */
    private ProgressDialog progress;

    private User user;
    private MutableLiveData<User> appendInternalAccountResultLiveData;

    public AccountAppendInternalAccountViewModel() {
        compositeDisposable = new CompositeDisposable();
        appendInternalAccountResultLiveData = new MutableLiveData<>();
    }

    public void setContext(Context context) {
        this.context = context;
        apiService = RetrofitClient.getInstance(context).create(ApiService.class);
        progress = new ProgressDialog(context);
        progress.setMessage(context.getResources().getString(R.string.loading));
        progress.setCancelable(false);
    }

    public void setUser(User user) {
        this.user = user;
    }

    public MutableLiveData<User> getAppendInternalAccountResultLiveData() {
        return appendInternalAccountResultLiveData;
    }

    public void appendInternalAccount(String password) {
        progress.show();

        int accountType;
        // Phone wins when both are present: a user with phone and email is sent as a PHONE
        // account, with both values still passed to the API.
        if (user.getPhone() != null && !user.getPhone().equals(""))
            accountType = GlobalType.CommType.PHONE;
        else if (user.getEmail() != null && !user.getEmail().equals(""))
            accountType = GlobalType.CommType.EMAIL;
        else {
            // Neither contact is set, so there is nothing to attach a password to; the dialog
            // already shown is closed and no request is made.
            progress.cancel();
            return;
        }

        // The uid comes from the stored token profile, not from the user object passed in.
        int uid = TokenManager.getInstance(context).getUid();
        compositeDisposable.add(
                apiService.appendInternalAccount(uid, accountType, user.getPhone(), user.getEmail(), password)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<ResponseWrapper<UserWrapper>>() {
                            @Override
                            public void accept(ResponseWrapper<UserWrapper> wrapper) throws Exception {
                                appendInternalAccountCompletionHandler(wrapper);
                            }
                        }, throwable -> {
                            progress.cancel();
                            Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
                        })
        );
    }

    private void appendInternalAccountCompletionHandler(ResponseWrapper<UserWrapper> wrapper) {
        progress.cancel();
        // Codes other than these two close the dialog with no message and no LiveData update.
        switch (wrapper.getCode()) {
            case ResultCode.SUCCESS_CODE:
                User user = wrapper.getData().getUser();
                appendInternalAccountResultLiveData.setValue(user);
                break;
            case ResultCode.UNEXPECTED_ERROR_OCCURS:
                Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
                break;
        }
    }

    @Override
    protected void onCleared() {
        // Disposes pending requests so their callbacks no longer run against the context once the
        // owner is gone.
        compositeDisposable.clear();
    }
}
