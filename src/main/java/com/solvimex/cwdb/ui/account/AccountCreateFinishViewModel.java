/*
 * Registers a new account on the server and publishes the created user. setContext must be called
 * before signUp; it builds the API service and a non-cancelable progress dialog. The request runs
 * on the IO scheduler and is handled on the main thread. A success code shows a toast and posts
 * the user to signUpResultLiveData; an error code or a thrown error shows an error toast.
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

public class AccountCreateFinishViewModel extends ViewModel {
    private Context context;
    private ApiService apiService;
    private ProgressDialog progress;

    private MutableLiveData<User> signUpResultLiveData;

    public AccountCreateFinishViewModel() {
        this.signUpResultLiveData = new MutableLiveData<>();
    }

    public void setContext(Context context) {
        this.context = context;
        apiService = RetrofitClient.getInstance(context).create(ApiService.class);
        progress = new ProgressDialog(context);
        progress.setMessage(context.getResources().getString(R.string.loading));
        progress.setCancelable(false);
    }

    public MutableLiveData<User> getSignUpResultLiveData() {
        return signUpResultLiveData;
    }

    public void signUp(int type, String phone, String email, String name, String password) {
        progress.show();
        Log.d("===>", "signUp");
        // Subscribing starts the request at once; the dialog stays up until the completion handler
        // or the error callback cancels it.
        new CompositeDisposable().add(apiService.signUp(type, phone, email, name, password)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ResponseWrapper<UserWrapper>>() {
                    @Override
                    public void accept(ResponseWrapper<UserWrapper> wrapper) throws Exception {
                        signUpCompletionHandler(wrapper);
                    }
                }, throwable -> {
                    progress.cancel();
                    Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
                })
        );
    }

    /**
     * Closes the dialog before looking at the code, so it is dismissed for every response,
     * including codes not handled below.
     */
    private void signUpCompletionHandler(ResponseWrapper<UserWrapper> wrapper) {
        progress.cancel();
        switch (wrapper.getCode()) {
            case ResultCode.SUCCESS_CODE:
                // The toast comes before the LiveData update, which is what triggers the
                // fragment's navigation to the avatar step.
                Toast.makeText(context, R.string.operate_successfully, Toast.LENGTH_LONG).show();
                User user = wrapper.getData().getUser();
                signUpResultLiveData.setValue(user);
                break;
            case ResultCode.UNEXPECTED_ERROR_OCCURS:
                Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
                break;
        }
    }
}
