/*
 * Sends a delete request for a book id through the Retrofit ApiService on an IO thread and reports
 * success to the UI as true on a LiveData. setContext must run before deleteBook, because it
 * creates the service and the progress dialog that deleteBook shows and both result paths dismiss.
 */
package com.solvimex.cwdb.ui.bookop;

import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.solvimex.cwdb.R;
import com.solvimex.cwdb.entity.common.ResponseWrapper;
import com.solvimex.cwdb.entity.empty.EmptyResult;
import com.solvimex.cwdb.network.ApiService;
import com.solvimex.cwdb.network.ResultCode;
import com.solvimex.cwdb.network.RetrofitClient;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

public class EditBookMainViewModel extends ViewModel {
    private Context context;
    private ApiService apiService;
    private ProgressDialog progress;

    private CompositeDisposable compositeDisposable = new CompositeDisposable();

    /**
     * Only ever set to true. Failures are shown as a Toast instead of being posted here.
     */
    private MutableLiveData<Boolean> deleteBookResultLiveData = new MutableLiveData<Boolean>();

    public void setContext(Context context) {
        this.context = context;
        this.apiService = RetrofitClient.getInstance(context).create(ApiService.class);
        progress = new ProgressDialog(context);
        progress.setMessage(context.getResources().getString(R.string.loading));
        // Not cancelable, so the user cannot dismiss it while the request is running.
        progress.setCancelable(false);
    }

    public MutableLiveData<Boolean> getDeleteBookResultLiveData() {
        return deleteBookResultLiveData;
    }

    /**
     * The dialog stays up until a response or an error is handled. The subscription is held in
     * compositeDisposable, and results are observed on the main thread, so setValue and Toast are
     * allowed there.
     */
    public void deleteBook(int bid) {
        progress.show();
        compositeDisposable.add(
                apiService.deleteBook(bid)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe((ResponseWrapper<EmptyResult> responseWrapper) -> deleteBookCompletionHandler(responseWrapper), throwable -> {
                            progress.cancel();
                            Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
                        }));
    }

    private void deleteBookCompletionHandler(ResponseWrapper<EmptyResult> responseWrapper) {
        // Dismissed before the code is checked, so the dialog closes for every response code.
        progress.cancel();

        // Codes other than the two listed leave the LiveData unchanged and show nothing.
        switch (responseWrapper.getCode()) {
            case ResultCode.SUCCESS_CODE: // Default
                deleteBookResultLiveData.setValue(true);
                break;
            case ResultCode.UNEXPECTED_ERROR_OCCURS: // Unexpected error occurs
                Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
                break;
        }
    }

    @Override
    protected void onCleared() {
        // Disposes every pending request, so no handler touches the dialog, Toast or LiveData
        // after the view model is cleared.
        compositeDisposable.clear();
    }
}
