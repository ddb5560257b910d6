/*
 * Runs the three network calls behind phone binding: sending a code, verifying it and editing the
 * user. Each one goes through ApiService on an io thread with its result handled on the main
 * thread. setContext must be called first, because it creates the ApiService and the progress
 * dialog, and setUser must be called before editUser. Every call shows the progress dialog, and
 * every handler and error consumer closes it. Only SUCCESS_CODE updates a LiveData value; the
 * other listed codes show a toast, and any other code just closes the dialog. Subscriptions are
 * kept in one CompositeDisposable that is cleared in onCleared.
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

public class AccountPhoneBindingViewModel extends ViewModel {
    /**
     * Used for the ApiService, toasts, the dialog and TokenManager; setContext replaces it on
     * every call.
     */
    private Context context;
    private ApiService apiService;
    private ProgressDialog progress;
    /**
     * Holds every request subscription so onCleared can stop them together.
     */
    private CompositeDisposable compositeDisposable = new CompositeDisposable();

    /**
     * This class only ever writes true here; the fragment writes false to reset it after acting on
     * a success.
     */
    private MutableLiveData<Boolean> sendPhoneCodeResultLiveData = new MutableLiveData<>();
    private MutableLiveData<Boolean> sendVerifyCodeResultLiveData = new MutableLiveData<>();
    /**
     * Receives the User returned by a successful edit; the fragment stores its token.
     */
    private MutableLiveData<User> editUserLiveData = new MutableLiveData<>();

    private User user;

    public void setContext(Context context) {
        this.context = context;
        apiService = RetrofitClient.getInstance(context).create(ApiService.class);
        // A new dialog is built on each setContext call, tied to the context just passed in.
        progress = new ProgressDialog(context);
        progress.setMessage(context.getResources().getString(R.string.loading));
        // The progress dialog cannot be dismissed by the user. Each completion handler or error consumer closes it.
        progress.setCancelable(false);
    }

    public void setUser(User user) {
        this.user = user;
    }

    public MutableLiveData<Boolean> getSendPhoneCodeResultLiveData() {
        return sendPhoneCodeResultLiveData;
    }

    public void sendPhoneCode(String phone) {
        progress.show();
        Log.d("===>","sendPhoneCode");
        // subscribeOn moves the request off the main thread, and observeOn brings results back to
        // it, which setValue in the handlers requires. The send type constant goes to the server
        // unchanged.
        compositeDisposable.add(apiService.sendPhoneCode(phone,GlobalType.SendType.NO_EXISTING_REQUIRED)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ResponseWrapper<EmptyResult>>() {
                    @Override
                    public void accept(ResponseWrapper<EmptyResult> emptyResultResponseWrapper) throws Exception {
                        sendPhoneCodeCompletionHandler(emptyResultResponseWrapper);
                    }
                }, throwable -> {
                    progress.cancel();
                    Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
                })
        );
    }

    private void sendPhoneCodeCompletionHandler(ResponseWrapper<EmptyResult> response) {
        progress.cancel();
        int code = response.getCode();
        // A code outside these cases closes the dialog with no toast and leaves the LiveData value
        // unchanged.
        switch (code) {
            case ResultCode.SUCCESS_CODE:
                sendPhoneCodeResultLiveData.setValue(true);
                break;
            case ResultCode.PHONE_IS_IN_USE_BY_ANOTHER:
                Toast.makeText(context, R.string.failed_phone_in_use_by_another, Toast.LENGTH_LONG).show();
                break;
            case ResultCode.UNEXPECTED_ERROR_OCCURS:
                Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
                break;
        }
    }

    public MutableLiveData<Boolean> getSendVerifyCodeResultLiveData() {
        return sendVerifyCodeResultLiveData;
    }

    /**
     * The fragment passes the PHONE type, the trimmed number, null for email and the joined
     * four-box code.
     */
    public void sendVerifyCode(int type,String phone,String email,String code) {
        progress.show();
        Log.d("===>","sendVerifyCode");
        compositeDisposable.add(apiService.sendVerifyCode(type,phone,email,code)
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
                })
        );
    }

    private void sendVerifyCodeCompletionHandler(ResponseWrapper<EmptyResult> response) {
        progress.cancel();
        int code = response.getCode();
        switch (code) {
            case ResultCode.SUCCESS_CODE:
                // The fragment's observer branches on this value: it either navigates or calls
                // editUser.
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

    public MutableLiveData<User> getEditUserLiveData() {
        return editUserLiveData;
    }

    public void editUser(String phone) {
        progress.show();
        // The uid comes from TokenManager, not from the User. The name, avatar and email are sent
        // unchanged from the user field and only the phone is new, so an existing email is kept.
        int uid = TokenManager.getInstance(context).getUid();
        compositeDisposable.add(apiService.editUser(uid, user.getName(), user.getAvatarUrl(), phone, user.getEmail())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ResponseWrapper<UserWrapper>>() {
                    @Override
                    public void accept(ResponseWrapper<UserWrapper> data) throws Exception {
                        editUserCompletionHandler(data);
                    }
                }, throwable -> {
                    progress.cancel();
                    Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
                })
        );
    }

    private void editUserCompletionHandler(ResponseWrapper<UserWrapper> response) {
        progress.cancel();
        int code = response.getCode();
        switch (code) {
            case ResultCode.SUCCESS_CODE:
                // On success, the data and its user are expected to be present, since they are
                // read without a check.
                User user = response.getData().getUser();
                editUserLiveData.setValue(user);
                break;
            case ResultCode.UNEXPECTED_ERROR_OCCURS:
                Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
                break;
        }
    }

    @Override
    protected void onCleared() {
        // Clearing disposes every request still running, so no handler touches the dialog or the
        // LiveData after this ViewModel is gone.
        compositeDisposable.clear();
    }

}
