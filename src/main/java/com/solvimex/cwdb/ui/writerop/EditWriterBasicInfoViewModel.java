/*
 * Sends a writer edit to the server and reports the result. setContext must run before
 * editMyWriter, because it creates the Retrofit ApiService and a non-cancelable progress dialog
 * from the given context. editMyWriter shows the dialog, runs the request on an IO thread and
 * handles the response on the main thread. A success code puts the returned Writer into
 * editWriterResultLiveData for the fragment to observe. Each subscription goes into
 * compositeDisposable, which onCleared clears.
 */
package com.solvimex.cwdb.ui.writerop;

import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.solvimex.cwdb.R;
import com.solvimex.cwdb.entity.common.ResponseWrapper;
import com.solvimex.cwdb.entity.writer.Writer;
import com.solvimex.cwdb.entity.writer.WriterWrapper;
import com.solvimex.cwdb.global.LanguageManager;
import com.solvimex.cwdb.network.ApiService;
import com.solvimex.cwdb.network.RetrofitClient;
import com.solvimex.cwdb.network.ResultCode;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

public class EditWriterBasicInfoViewModel extends ViewModel {
    private Context context;
    private ApiService apiService;
    private CompositeDisposable compositeDisposable = new CompositeDisposable();
    private ProgressDialog progress;
    /**
     * Holds the last edited writer. A LiveData keeps its latest value, so an observer attached
     * later still receives it.
     */
    private MutableLiveData<Writer> editWriterResultLiveData = new MutableLiveData<>();

    public void setContext(Context context) {
        this.context = context;
        apiService = RetrofitClient.getInstance(context).create(ApiService.class);
        progress = new ProgressDialog(context);
        progress.setMessage(context.getResources().getString(R.string.loading));
        progress.setCancelable(false);
    }

    public MutableLiveData<Writer> getEditWriterResultLiveData() {
        return editWriterResultLiveData;
    }

    public void editMyWriter(int wid,
                             String name,
                             String types,
                             String affiliation,
                             String position,
                             String summary,
                             String avatarUrl,
                             String videoUrl,
                             String videoThumbnailUrl) {
        // The dialog cannot be cancelled, so it blocks input until the response or error handler
        // closes it.
        progress.show();
        // The language code meant for API usage is sent with every edit request.
        String langCode = LanguageManager.getInstance().getAppLanguageCodeForAPIUsage();
        // Results are moved to the main thread because the handlers close the dialog, show toasts
        // and call setValue, which LiveData allows only on the main thread.
        Disposable disposable = apiService.editWriter(wid, langCode, name, types, affiliation,
                position, summary, avatarUrl, videoUrl, videoThumbnailUrl)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<ResponseWrapper<WriterWrapper>>() {
                            @Override
                            public void accept(ResponseWrapper<WriterWrapper> responseWrapper) throws Exception {
                                editMyWriterCompletionHandler(responseWrapper);
                            }
                        }, throwable -> {
                            // On any error in the stream, the dialog is closed and a generic error
                            // toast is shown. The LiveData is left untouched, so the form stays
                            // open.
                            progress.cancel();
                            Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
                        });
        compositeDisposable.add(disposable);
    }

    private void editMyWriterCompletionHandler(ResponseWrapper<WriterWrapper> responseWrapper) {
        // The dialog is closed first, so it closes for every result code, including codes the
        // switch ignores.
        progress.cancel();
        switch (responseWrapper.getCode()) {
            // 成功
            case ResultCode.SUCCESS_CODE:
                // Only the success case reads getData(). Publishing the writer is what makes the
                // fragment pop back.
                Writer writer = responseWrapper.getData().getWriter();
                editWriterResultLiveData.setValue(writer);
                break;
            // 发生意外错误
            case ResultCode.UNEXPECTED_ERROR_OCCURS:
                Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
                break;
            // Any other code just closes the dialog, with no message and no LiveData update.
            default:
                break;
        }
    }

    @Override
    protected void onCleared() {
        // Clearing disposes pending subscriptions, so no handler touches the dialog or context
        // after the view model is gone.
        compositeDisposable.clear();
    }
}
