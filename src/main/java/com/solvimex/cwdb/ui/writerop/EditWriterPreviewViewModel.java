/*
 * Loads the current writer from the API and publishes it through a LiveData that the preview
 * fragment observes. setContext must be called first, because it builds the ApiService from
 * RetrofitClient and creates the progress dialog. fetchMyWriter reads the id from TokenManager,
 * runs the request on an IO thread and handles the response on the main thread. A success code
 * stores and posts the writer, while an unexpected-error code or a thrown error shows a toast.
 * Pending subscriptions are held in compositeDisposable and cleared in onCleared.
 */
package com.solvimex.cwdb.ui.writerop;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.solvimex.cwdb.R;
import com.solvimex.cwdb.entity.common.ResponseWrapper;
import com.solvimex.cwdb.entity.writer.Writer;
import com.solvimex.cwdb.entity.writer.WriterWrapper;
import com.solvimex.cwdb.global.LanguageManager;
import com.solvimex.cwdb.global.TokenManager;
import com.solvimex.cwdb.network.ApiService;
import com.solvimex.cwdb.network.RetrofitClient;
import com.solvimex.cwdb.network.ResultCode;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

public class EditWriterPreviewViewModel extends ViewModel {

    private Context context;
    private ApiService apiService;
    private CompositeDisposable compositeDisposable = new CompositeDisposable();

    private MutableLiveData<Writer> myWriterResultLiveData = new MutableLiveData<>();

    private ProgressDialog progress;

    /**
     * Copy of the last successful result, returned by getMyWriter.
     */
    private Writer myWriter;


    public void setContext(Context context) {
        this.context = context;
        apiService = RetrofitClient.getInstance(context).create(ApiService.class);
        progress = new ProgressDialog(context);
        progress.setMessage(context.getResources().getString(R.string.loading));
        // Not cancelable, so the screen stays blocked until a completion or error handler cancels
        // it.
        progress.setCancelable(false);
    }

    public Writer getMyWriter() {
        return myWriter;
    }

    public MutableLiveData<Writer> getMyWriterResultLiveData() {
        return myWriterResultLiveData;
    }


    public void fetchMyWriter() {
        // When getWid returns 0, no request is made, no dialog is shown and the LiveData gets no
        // value.
        if (TokenManager.getInstance(context).getWid() == 0) {
            return;
        }
        progress.show();
        Log.d("===>", "fetchMyWriter");
        // The app's language code goes with the request, alongside the id.
        String languageCode = LanguageManager.getInstance().getAppLanguageCodeForAPIUsage();
        compositeDisposable.add(apiService.fetchWriter(TokenManager.getInstance(context).getWid(), languageCode)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ResponseWrapper<WriterWrapper>>() {
                    @Override
                    public void accept(ResponseWrapper<WriterWrapper> writerWrapperResponseWrapper) throws Exception {
                        fetchMyWriterCompletionHandler(writerWrapperResponseWrapper);
                    }
                }, throwable -> {
                    progress.cancel();
                    Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
                }));

    }

    private void fetchMyWriterCompletionHandler(ResponseWrapper<WriterWrapper> responseWrapper) {
        // The dialog is closed before the code is checked, so it closes for every code. Codes
        // other than the two listed do nothing more.
        progress.cancel();

        int code = responseWrapper.getCode();
        switch (code) {
            case ResultCode.SUCCESS_CODE:
                myWriter = responseWrapper.getData().getWriter();
                // setValue is safe here only because observeOn moved delivery to the main thread.
                myWriterResultLiveData.setValue(myWriter);
                break;
            case ResultCode.UNEXPECTED_ERROR_OCCURS:
                Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
                break;
        }
    }

    @Override
    protected void onCleared() {
        // Clearing disposes any request still in flight, so no handler touches the dialog or
        // context after the view model is gone.
        compositeDisposable.clear();
    }
}
