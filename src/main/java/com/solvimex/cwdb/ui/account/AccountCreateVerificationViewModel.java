/*
 * Requests a verification code by phone or by email, and checks a code the user entered, telling
 * the owning screen how each request ended. Every send method shows the shared progress dialog and
 * runs its request on an io thread. The reply is handled on the main thread by that method's
 * private completion handler, which closes the dialog and turns the server's result code into
 * either a toast or true posted on the matching LiveData. setContext must be called before any
 * send method. All subscriptions go into compositeDisposable and are disposed in onCleared.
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
import com.solvimex.cwdb.global.GlobalType;
import com.solvimex.cwdb.network.ApiService;
import com.solvimex.cwdb.network.ResultCode;
import com.solvimex.cwdb.network.RetrofitClient;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

public class AccountCreateVerificationViewModel extends ViewModel {
    /**
     * Used for every toast and for building the dialog and API service; it is assigned only by
     * setContext.
     */
    private Context context;
    private ProgressDialog progress;
    private ApiService apiService;
    /**
     * Holds every subscription made by the send methods, so onCleared can dispose the requests
     * that are still running.
     */
    private CompositeDisposable compositeDisposable = new CompositeDisposable();

    /**
     * Must run before any send method, because those methods use apiService and progress created
     * here. The dialog cannot be cancelled by the user, so it stays up until a completion handler
     * or the error consumer cancels it.
     */
    public void setContext(Context context) {
        this.context = context;

        apiService = RetrofitClient.getInstance(context).create(ApiService.class);

        progress = new ProgressDialog(context);
        progress.setMessage(context.getResources().getString(R.string.loading));
        progress.setCancelable(false);
    }

    // for sendPhoneCode()
    private MutableLiveData<Boolean> sendPhoneCodeResultLiveData = new MutableLiveData<>();
    /**
     * Only true is ever posted here. A failed request shows a toast and leaves the value as it
     * was, so observers get no callback on failure.
     */
    public MutableLiveData<Boolean> getSendPhoneCodeResultLiveData() {
        return sendPhoneCodeResultLiveData;
    }
    public void sendPhoneCode(String phone) {
        // The dialog is shown before subscribing. Both ways out, the completion handler and the
        // error consumer, cancel it, so it never stays on screen after a reply or a failure.
        progress.show();
        Log.d("===>", "sendPhoneCode");

        Disposable disposable =
            apiService
                    .sendPhoneCode(
                            phone,
                            GlobalType.SendType.NO_EXISTING_REQUIRED)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            new Consumer<ResponseWrapper<EmptyResult>>() {
                                @Override
                                public void accept(ResponseWrapper<EmptyResult> emptyResultResponseWrapper) throws Exception {
                                    sendPhoneCodeCompletionHandler(emptyResultResponseWrapper);
                                }
                            }, throwable -> {
                                // Reached on a transport failure or on an exception thrown by the
                                // handler. Both show the generic error message.
                                progress.cancel();
                                Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
                            });

        // If the subscription were not added here, onCleared could not cancel it, and a late reply
        // could update a dialog that is no longer in use.
        compositeDisposable.add(disposable);
    }
    private void sendPhoneCodeCompletionHandler(ResponseWrapper<EmptyResult> responseWrapper) {
        progress.cancel();

        // Result codes other than the three listed fall through silently. The dialog is already
        // closed and the user sees nothing.
        switch (responseWrapper.getCode()) {
            case ResultCode.UNEXPECTED_ERROR_OCCURS:
                Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
                break;
            case ResultCode.PHONE_IS_IN_USE_BY_ANOTHER:
                Toast.makeText(context, R.string.failed_phone_in_use_by_another, Toast.LENGTH_LONG).show();
                break;
            case ResultCode.SUCCESS_CODE:
                sendPhoneCodeResultLiveData.setValue(true);
                break;
        }
    }

    // for sendEmailCode()
    private MutableLiveData<Boolean> sendEmailCodeResultLiveData = new MutableLiveData<>();
    public MutableLiveData<Boolean> getSendEmailCodeResultLiveData() {
        return sendEmailCodeResultLiveData;
    }
    /**
     * Works the same way as sendPhoneCode, with the email address in place of the phone number.
     * The in-use case is reported with the email-specific message.
     */
    public void sendEmailCode(String email) {
        progress.show();
        Log.d("===>", "sendEmailCode");

        Disposable disposable =
                apiService
                        .sendEmailCode(
                                email,
                                GlobalType.SendType.NO_EXISTING_REQUIRED)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                new Consumer<ResponseWrapper<EmptyResult>>() {
                                    @Override
                                    public void accept(ResponseWrapper<EmptyResult> emptyResultResponseWrapper) throws Exception {
                                        sendEmailCodeCompletionHandler(emptyResultResponseWrapper);
                                    }
                                }, throwable -> {
                                    progress.cancel();
                                    Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
                                });

        compositeDisposable.add(disposable);
    }
    private void sendEmailCodeCompletionHandler(ResponseWrapper<EmptyResult> responseWrapper) {
        progress.cancel();

        switch (responseWrapper.getCode()) {
            case ResultCode.UNEXPECTED_ERROR_OCCURS:
                Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
                break;
            case ResultCode.EMAIL_IS_IN_USE_BY_ANOTHER:
                Toast.makeText(context, R.string.failed_email_in_use_by_another, Toast.LENGTH_LONG).show();
                break;
            case ResultCode.SUCCESS_CODE:
                sendEmailCodeResultLiveData.setValue(true);
                break;
        }
    }

    // for sendVerifyCode()
    private MutableLiveData<Boolean> sendVerifyCodeResultLiveData = new MutableLiveData<>();
    public MutableLiveData<Boolean> getSendVerifyCodeResultLiveData() {
        return sendVerifyCodeResultLiveData;
    }
    /**
     * type, phone, email and code are forwarded to the request unchanged.
     */
    public void sendVerifyCode(int type, String phone, String email, String code) {
        // The progress dialog follows the same show and cancel pairing as in the other send
        // methods.
        progress.show();
        Log.d("===>", "sendVerifyCode");

        Disposable disposable =
                apiService
                        .sendVerifyCode(
                                type,
                                phone,
                                email,
                                code)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                new Consumer<ResponseWrapper<EmptyResult>>() {
                                    @Override
                                    public void accept(ResponseWrapper<EmptyResult> emptyResultResponseWrapper) throws Exception {
                                        sendVerifyCodeCompletionHandler(emptyResultResponseWrapper);
                                    }
                                }, throwable -> {
                                    progress.cancel();
                                    Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
                                });

        compositeDisposable.add(disposable);
    }
    private void sendVerifyCodeCompletionHandler(ResponseWrapper<EmptyResult> responseWrapper) {
        progress.cancel();

        // A wrong code shows its own message and keeps the user on the current step. Only
        // SUCCESS_CODE posts true.
        switch (responseWrapper.getCode()) {
            case ResultCode.UNEXPECTED_ERROR_OCCURS:
                Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
                break;
            case ResultCode.VERIFICATION_CODE_WRONG:
                Toast.makeText(context, R.string.failed_verification_code, Toast.LENGTH_LONG).show();
                break;
            case ResultCode.SUCCESS_CODE:
                sendVerifyCodeResultLiveData.setValue(true);
                break;
        }
    }

    @Override
    protected void onCleared() {
        // clear disposes every pending request and leaves the container usable.
        compositeDisposable.clear();
    }

}
