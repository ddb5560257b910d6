/*
 * Runs the password-reset request for AccountResetPasswordFinishFragment and follows the same
 * pattern as the sign-in view model. setContext builds the API service and a modal progress
 * dialog, and resetPassword makes the call on an I/O thread. The response arrives on the main
 * thread in the completion handler, which closes the dialog and shows a toast for the result code.
 * On success it posts the returned User for the fragment to observe.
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

public class AccountResetPasswordFinishViewModel extends ViewModel {

    private Context context;
    private ApiService apiService;
    private ProgressDialog progress;
    /**
     * This LiveData is set only on SUCCESS_CODE. The fragment then treats a non-empty token on the
     * User as a completed reset.
     */
    private MutableLiveData<User> resetPasswordResultLiveData = new MutableLiveData<>();

    /**
     * This must be called before resetPassword, which uses apiService and progress without
     * checking them.
     */
    public void setContext(Context context) {
        this.context = context;

        apiService = RetrofitClient.getInstance(context).create(ApiService.class);

        progress = new ProgressDialog(context);
        progress.setMessage(context.getResources().getString(R.string.loading));
        progress.setCancelable(false);
    }

    public MutableLiveData<User> getResetPasswordResultLiveData() {
        return resetPasswordResultLiveData;
    }

    public void resetPassword(int type, String phone, String email, String password) {

        progress.show();
        Log.d("===>", "resetPassword");
        CompositeDisposable disposable = new CompositeDisposable();

        // The call runs on an I/O thread and is observed on the main thread, because the handler
        // shows toasts and calls setValue.
        disposable.add(apiService.resetPassword(type, phone, email, password)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(
                        new Consumer<ResponseWrapper<UserWrapper>>() {
                            @Override
                            public void accept(ResponseWrapper<UserWrapper> response)
                                    throws Exception {

                                resetPasswordCompletionHandler(response);
                            }
                        }, throwable -> {
                            // A thrown error closes the dialog and shows the generic error toast,
                            // and it never reaches the completion handler.
                            progress.cancel();
                            Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
                        }));
    }

    private void resetPasswordCompletionHandler(ResponseWrapper<UserWrapper> response) {
        progress.cancel();

        int code = response.getCode();

        switch (code) {
            case ResultCode.SUCCESS_CODE:
                Toast.makeText(context, R.string.operate_successfully,
                        Toast.LENGTH_LONG).show();

                User user = response.getData().getUser();
                resetPasswordResultLiveData.setValue(user);
                break;
            case ResultCode.UNEXPECTED_ERROR_OCCURS:
                Toast.makeText(context, R.string.unexpected_error_occurs,
                        Toast.LENGTH_LONG).show();
                break;
            // Any other result code closes the dialog silently and leaves the LiveData unchanged.
            default:
                break;
        }
    }
}
