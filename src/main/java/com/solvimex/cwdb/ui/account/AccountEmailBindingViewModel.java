/*
 * Runs the three network calls for email binding: sending a code, checking a code and editing the
 * user. Each call shows one shared non-cancelable progress dialog, subscribes on the io scheduler
 * and delivers on the main thread. A completion handler then closes the dialog and turns the
 * server's result code into either a LiveData value or a toast. setContext must be called before
 * any request, because it creates the API service and the dialog. setUser must be called before
 * editUser.
 */
package com.solvimex.cwdb.ui.account;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.solvimex.cwdb.R;
import com.solvimex.cwdb.entity.common.ResponseWrapper;
import com.solvimex.cwdb.entity.empty.EmptyResult;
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

public class AccountEmailBindingViewModel extends ViewModel {

    /**
     * Used for toasts and for TokenManager lookups; the fragment sets it in onCreate.
     */
    private Context context;

    /**
     * One dialog is shared by all three requests; each success handler and each error consumer
     * cancels it.
     */
    private ProgressDialog progress;

    private ApiService apiService;

    /**
     * Collects every subscription so that onCleared can stop the pending ones together.
     */
    private CompositeDisposable compositeDisposable = new CompositeDisposable();

    /**
     * Provides the name, avatar URL and phone that editUser sends unchanged.
     */
    private User user;

    /**
     * These hold their last value, and a new observer receives it at once; the fragment resets the
     * Boolean ones before navigating, and the verify one before editing.
     */
    private MutableLiveData<Boolean> sendEmailCodeResultLiveData = new MutableLiveData<>();
    private MutableLiveData<Boolean> sendVerifyCodeResultLiveData = new MutableLiveData<>();
    private MutableLiveData<User> editUserLiveData = new MutableLiveData<>();

    /**
     * Each call replaces the API service and the progress dialog; the fragment calls it on every
     * onCreate.
     */
    public void setContext(Context context)
    {
        this.context = context;
        apiService = RetrofitClient.getInstance(context).create(ApiService.class);
        progress = new ProgressDialog(context);
        progress.setMessage(context.getResources().getString(R.string.loading));
        // The dialog cannot be dismissed by the user; only a completion handler or an error
        // consumer closes it.
        progress.setCancelable(false);
    }

    public void setUser(User user) {
        this.user = user;
    }

    // send email code
    public MutableLiveData<Boolean> getSendEmailCodeResultLiveData() {
        return sendEmailCodeResultLiveData;
    }

    public void sendEmailCode(String email) {
        progress.show();

        Log.d("===>", "sendEmailCode");
        // An error in the stream (a network or parsing failure) only closes the dialog and shows a
        // toast; the LiveData is left as it was.
        compositeDisposable.add(apiService.sendEmailCode(email, GlobalType.SendType.NO_EXISTING_REQUIRED)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ResponseWrapper<EmptyResult>>() {
                               @Override
                               public void accept(ResponseWrapper<EmptyResult> emptyResultResponseWrapper) throws Exception {
                                   sendEmailCodeCompletionHandler(emptyResultResponseWrapper);
                               }
                           }, throwable -> {
                               progress.cancel();
                               Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
                           }
                ));
    }

    // send email code completion
    private void sendEmailCodeCompletionHandler(ResponseWrapper<EmptyResult> result) {
        progress.cancel();

        // Only success posts a value, and it is always true; the fragment supplies false when it
        // resets. A code not listed here closes the dialog and shows nothing.
        switch (result.getCode())
        {
            case ResultCode.SUCCESS_CODE:
                sendEmailCodeResultLiveData.setValue(true);
                break;

            case ResultCode.EMAIL_IS_IN_USE_BY_ANOTHER:
                Toast.makeText(context, R.string.failed_email_in_use_by_another, Toast.LENGTH_LONG).show();
                break;

            case ResultCode.UNEXPECTED_ERROR_OCCURS:
                Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
                break;
        }
    }

    // send verify code
    public MutableLiveData<Boolean> getSendVerifyCodeResultLiveData() {
        return sendVerifyCodeResultLiveData;
    }

    /**
     * The fragment passes the email type with a null phone; the phone argument lets the same call
     * check a phone code.
     */
    public void sendVerifyCode(int type, String phone, String email, String veriCode) {
        progress.show();

        Log.d("===>", "sendVerifyCode");
        compositeDisposable.add(apiService.sendVerifyCode(type, phone, email, veriCode)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ResponseWrapper<EmptyResult>>() {
                               @Override
                               public void accept(ResponseWrapper<EmptyResult> emptyResultResponseWrapper) throws Exception {
                                   sendVerifyCodeCompletionHandler(emptyResultResponseWrapper);
                               }
                           }, throwable -> {
                               progress.cancel();
                               Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
                           }
                ));
    }

    // send verify code completion
    private void sendVerifyCodeCompletionHandler(ResponseWrapper<EmptyResult> result) {
        progress.cancel();

        // As with sending, only success posts true. A wrong code only shows a toast, so the
        // fragment's observer does not run.
        switch (result.getCode())
        {
            case ResultCode.SUCCESS_CODE:
                sendVerifyCodeResultLiveData.setValue(true);
                break;

            case ResultCode.VERIFICATION_CODE_WRONG:
                Toast.makeText(context, R.string.failed_verification_code, Toast.LENGTH_LONG).show();
                break;

            case ResultCode.UNEXPECTED_ERROR_OCCURS:
                Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
                break;
        }
    }

    // edit user
    public MutableLiveData<User> getEditUserLiveData() {
        return editUserLiveData;
    }

    public void editUser(String email) {
        progress.show();

        // The uid comes from TokenManager rather than from the user object; only the email differs
        // from the stored user's fields.
        int uid = TokenManager.getInstance(context).getUid();
        compositeDisposable.add(apiService.editUser(uid, user.getName(), user.getAvatarUrl(), user.getPhone(), email)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ResponseWrapper<UserWrapper>>() {
                               @Override
                               public void accept(ResponseWrapper<UserWrapper> userWrapperResponseWrapper) throws Exception {
                                   editUserCompletionHandler(userWrapperResponseWrapper);
                               }
                           }, throwable -> {
                               progress.cancel();
                               Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
                           }
                ));
    }

    // edit user completion
    private void editUserCompletionHandler(ResponseWrapper<UserWrapper> result) {
        progress.cancel();

        switch (result.getCode())
        {
            case ResultCode.SUCCESS_CODE:
                // The server's returned user is posted as is; the fragment checks its token before
                // saving the profile.
                User user = result.getData().getUser();
                editUserLiveData.setValue(user);
                break;

            case ResultCode.UNEXPECTED_ERROR_OCCURS:
                Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
                break;
        }
    }

    @Override
    protected void onCleared() {
        // clear() disposes every pending subscription, so no completion handler touches the dialog
        // or the LiveData after the view model is gone.
        compositeDisposable.clear();
    }
}
