/*
 * Runs the backend sign-in requests for AccountPromptFragment. setContext builds the API service
 * and a modal progress dialog. signInInternal and signInExternal then show the dialog, make the
 * call on an I/O thread and pass the response on the main thread to a completion handler. Each
 * handler closes the dialog and shows a toast chosen by the result code. Only on success does it
 * post the returned User to signInResultLiveData, which the fragment observes. A network failure
 * also closes the dialog and shows the generic error toast.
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
import com.solvimex.cwdb.entity.user.User;
import com.solvimex.cwdb.entity.user.UserWrapper;
import com.solvimex.cwdb.network.ApiService;
import com.solvimex.cwdb.network.ResultCode;
import com.solvimex.cwdb.network.RetrofitClient;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

public class AccountPromptViewModel extends ViewModel {

    /**
     * This is the context handed over by the fragment. It is used for the dialog, the toasts and
     * the Retrofit client.
     */
    private Context context;
    private ApiService apiService;
    private ProgressDialog progress;
    /**
     * The LiveData is set only when the result code is SUCCESS_CODE, so failed attempts never
     * reach the fragment's observer.
     */
    private MutableLiveData<User> signInResultLiveData = new MutableLiveData<>();

    /**
     * This must be called before either sign-in method. Both methods use apiService and progress
     * without checking them for null.
     */
    public void setContext(Context context) {
        this.context = context;

        apiService = RetrofitClient.getInstance(context).create(ApiService.class);

        progress = new ProgressDialog(context);
        progress.setMessage(context.getResources().getString(R.string.loading));
        // The dialog cannot be cancelled, so the user cannot dismiss it while a request is in
        // flight. Only the progress.cancel() calls in the result and error paths close it.
        progress.setCancelable(false);
    }

    public MutableLiveData<User> getSignInResultLiveData() {
        return signInResultLiveData;
    }

    public void signInInternal(final int type, final String phone, final String email,
                               String password) {


        progress.show();
        Log.d("===>", "signInOfInternal");
        // Each call creates its own composite that holds just this one subscription.
        CompositeDisposable disposable = new CompositeDisposable();

        // subscribeOn moves the network call off the main thread. observeOn brings the result back
        // to the main thread, because the handler shows toasts and calls setValue, which must run
        // there.
        disposable.add(apiService.signInOfInternal(type, phone, email, password)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(
                        new Consumer<ResponseWrapper<UserWrapper>>() {
                            @Override
                            public void accept(ResponseWrapper<UserWrapper> response)
                                    throws Exception {

                                signInInternalCompletionHandler(response);
                            }
                        }, throwable -> {
                            // A thrown error, such as a network failure, skips the completion
                            // handler. It closes the dialog here and shows the generic error
                            // toast.
                            progress.cancel();
                            Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
                        }));
    }

    private void signInInternalCompletionHandler(ResponseWrapper<UserWrapper> response) {
        progress.cancel();

        int code = response.getCode();

        switch (code) {
            case ResultCode.SUCCESS_CODE:
                Toast.makeText(context, R.string.operate_successfully,
                        Toast.LENGTH_LONG).show();

                // setValue notifies the fragment's observer right away, on the main thread. The
                // observer then checks the user's token.
                User user = response.getData().getUser();
                signInResultLiveData.setValue(user);
                break;
            case ResultCode.UNEXPECTED_ERROR_OCCURS:
                Toast.makeText(context, R.string.unexpected_error_occurs,
                        Toast.LENGTH_LONG).show();
                break;
            case ResultCode.ACCOUNT_NOT_EXISTS:
                Toast.makeText(context, R.string.account_not_exists,
                        Toast.LENGTH_LONG).show();
                break;
            case ResultCode.PASSWORD_NOT_CORRECT:
                Toast.makeText(context, R.string.password_not_correct,
                        Toast.LENGTH_LONG).show();
                break;
            case ResultCode.ACCOUNT_IS_DISABLE:
                Toast.makeText(context, R.string.account_is_disable,
                        Toast.LENGTH_LONG).show();
                break;
            // Any code not listed here closes the dialog without a message.
            default:
                break;
        }
    }

    public void signInExternal(final int type, String uuid, String userName,
                               String avatarUrl, String email) {

        progress.show();
        Log.d("===>", "signInOfExternal");
        CompositeDisposable disposable = new CompositeDisposable();

        disposable.add(apiService.signInOfExternal(type, uuid, userName, avatarUrl, email)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(
                        new Consumer<ResponseWrapper<UserWrapper>>() {
                            @Override
                            public void accept(ResponseWrapper<UserWrapper> response)
                                    throws Exception {

                                signInExternalCompletionHandler(response);
                            }
                        }, throwable -> {
                            progress.cancel();
                            Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
                        }));
    }

    /**
     * External sign-in tells apart only success and the unexpected-error code. Every other code
     * ends silently once the dialog is closed.
     */
    private void signInExternalCompletionHandler(ResponseWrapper<UserWrapper> response) {
        progress.cancel();

        int code = response.getCode();

        switch (code) {
            case ResultCode.SUCCESS_CODE:
                Toast.makeText(context, R.string.operate_successfully,
                        Toast.LENGTH_LONG).show();

                User user = response.getData().getUser();
                signInResultLiveData.setValue(user);
                break;
            case ResultCode.UNEXPECTED_ERROR_OCCURS:
                Toast.makeText(context, R.string.unexpected_error_occurs,
                        Toast.LENGTH_LONG).show();
                break;
            default:
                break;
        }
    }
}
