/*
 * Sends a verification code to a phone or an email and then checks a code the user submits, all
 * through ApiService. setContext must run first. Each public method shows the shared progress
 * dialog, starts one request on the io scheduler and hands the response to a private handler on
 * the main thread. The handler or the error consumer cancels the dialog, then either sets a
 * LiveData or shows a toast. Every subscription goes into one CompositeDisposable, which onCleared
 * clears so that pending requests are dropped.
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

/**
 * Drives the password reset by verification code. A code is first sent to a phone or an email,
 * then the code is submitted for checking. Each step publishes true on its own LiveData
 * only when the response code is 1000; other handled codes show a toast instead.
 */
public class AccountResetPasswordVerificationViewModel extends ViewModel {
    /**
     * Holds the subscription of every request started here so onCleared can cancel those still in
     * flight.
     */
    private CompositeDisposable compositeDisposable = new CompositeDisposable();

    /**
     * Context given to setContext, used by every toast in the handlers and error consumers.
     */
    private Context context;

    /**
     * One dialog shared by all three requests: if two overlap, the first response to arrive hides
     * it while the other is still pending.
     */
    private ProgressDialog progress;

    private ApiService apiService;

    /**
     * These three fields are only ever set to true; a failure shows a toast and leaves the value
     * as it was, so observers learn only of success.
     */
    private MutableLiveData<Boolean> sendPhoneCodeResultLiveData = new MutableLiveData<>();
    private MutableLiveData<Boolean> sendEmailCodeResultLiveData = new MutableLiveData<>();
    private MutableLiveData<Boolean> sendVerifyCodeResultLiveData = new MutableLiveData<>();

    /**
     * Must be called before any send method, because apiService and progress are created here. The
     * dialog is not cancelable, so it stays until a response handler or an error consumer cancels
     * it.
     */
    public void setContext(Context context){
        this.context = context;
        apiService = RetrofitClient.getInstance(context).create(ApiService.class);
        progress = new ProgressDialog(context);
        progress.setMessage(context.getResources().getString(R.string.loading));
        progress.setCancelable(false);
    }

    public MutableLiveData<Boolean> getSendPhoneCodeResultLiveData() {
        return sendPhoneCodeResultLiveData;
    }

    /**
     * The number is sent unchanged together with GlobalType.SendType.EXISTING_REQUIRED, and the
     * handler gives PHONE_NOT_EXISTS its own toast.
     */
    public void sendPhoneCode(String phoneNumber){
        progress.show();

        Log.d("===>", "sendPhoneCode");

        // subscribeOn puts the network call on the io scheduler, and observeOn delivers both
        // callbacks on the main thread, where setValue and Toast must be called.
        Disposable disposable = apiService.sendPhoneCode(phoneNumber, GlobalType.SendType.EXISTING_REQUIRED)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ResponseWrapper<EmptyResult>>() {
                    @Override
                    public void accept(ResponseWrapper<EmptyResult> emptyResultResponseWrapper) throws Exception {
                        sendPhoneCodeCompletionHandler(emptyResultResponseWrapper);
                    }
                }, throwable -> {
                    // Transport or parsing failures come here instead of to the handler, so the
                    // dialog must also be cancelled here; it is not cancelable and would otherwise
                    // stay on screen.
                    progress.cancel();
                    Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
                });

        // Without this add, onCleared could not cancel the request and the handler could still run
        // after the ViewModel is gone.
        compositeDisposable.add(disposable);
    }

    private void sendPhoneCodeCompletionHandler(ResponseWrapper<EmptyResult> responseWrapper) {
        // Cancelled before looking at the code, so the dialog goes away whichever branch follows.
        progress.cancel();

        int code = responseWrapper.getCode();

        // A code other than the three listed matches no case, so the user gets no toast and no
        // LiveData change.
        switch (code) {
            case ResultCode.SUCCESS_CODE:
                //success
                sendPhoneCodeResultLiveData.setValue(true);
                break;

            case ResultCode.UNEXPECTED_ERROR_OCCURS:
                //system error
                Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
                break;

            case ResultCode.PHONE_NOT_EXISTS:
                //Phone number not exists.
                Toast.makeText(context, R.string.phone_not_exists, Toast.LENGTH_LONG).show();
                break;
        }
    }

    public MutableLiveData<Boolean> getSendEmailCodeResultLiveData() {
        return sendEmailCodeResultLiveData;
    }

    /**
     * Same flow as sendPhoneCode but for an email address, with EMAIL_NOT_EXISTS as the handled
     * "not found" case.
     */
    public void sendEmailCode(String email){
        progress.show();

        Log.d("===>", "sendEmailCode");

        Disposable disposable = apiService.sendEmailCode(email, GlobalType.SendType.EXISTING_REQUIRED)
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
                });

        compositeDisposable.add(disposable);
    }

    private void sendEmailCodeCompletionHandler(ResponseWrapper<EmptyResult> responseWrapper) {
        progress.cancel();

        int code = responseWrapper.getCode();

        switch (code) {
            case ResultCode.SUCCESS_CODE:
                //success
                sendEmailCodeResultLiveData.setValue(true);
                break;

            case ResultCode.UNEXPECTED_ERROR_OCCURS:
                //system error
                Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
                break;

            // Reports that no account matches the email; sendEmailCodeResultLiveData stays
            // unchanged, so the caller does not move on.
            case ResultCode.EMAIL_NOT_EXISTS:
                //Email not exists.
                Toast.makeText(context, R.string.email_not_exists, Toast.LENGTH_LONG).show();
                break;

        }
    }

    public MutableLiveData<Boolean> getSendVerifyCodeResultLiveData() {
        return sendVerifyCodeResultLiveData;
    }

    /**
     * type, phone, email and code are passed to apiService unchanged and in this
     * order.
     */
    public void sendVerifyCode(int type, String phone, String email, String code){
        progress.show();

        Log.d("===>", "sendVerifyCode");

        // Unlike the two send requests, no SendType is added here; the caller chooses the channel
        // through type and passes the phone or the email.
        Disposable disposable = apiService.sendVerifyCode(type, phone, email, code)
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
                });

        compositeDisposable.add(disposable);
    }

    private void sendVerifyCodeCompletionHandler(ResponseWrapper<EmptyResult> responseWrapper) {
        progress.cancel();

        int code = responseWrapper.getCode();

        switch (code) {
            case ResultCode.SUCCESS_CODE:
                //success
                sendVerifyCodeResultLiveData.setValue(true);
                break;

            case ResultCode.UNEXPECTED_ERROR_OCCURS:
                //system error
                Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
                break;

            // A wrong code only shows a toast, so the user can correct it and call sendVerifyCode
            // again.
            case ResultCode.VERIFICATION_CODE_WRONG:
                //verification failed.
                Toast.makeText(context, R.string.failed_verification_code, Toast.LENGTH_LONG).show();
                break;

        }
    }

    @Override
    protected void onCleared() {
        // clear() disposes the pending subscriptions but leaves the composite usable; the progress
        // dialog is not dismissed here.
        compositeDisposable.clear();
    }

}
