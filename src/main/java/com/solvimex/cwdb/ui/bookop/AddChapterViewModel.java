/*
 * View model that sends one add-chapter request and publishes the chapter the server returns.
 * setContext must run first, since it builds the API service and the non-cancelable progress
 * dialog. addChapter shows the dialog, sends the chapter on the io scheduler, and handles the
 * result on the main thread. A success code sets addChapterResultLiveData, which the fragment
 * observes to leave the screen, while failures close the dialog and show a toast.
 */
package com.solvimex.cwdb.ui.bookop;

import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.solvimex.cwdb.R;
import com.solvimex.cwdb.entity.chapter.Chapter;
import com.solvimex.cwdb.entity.chapter.ChapterWrapper;
import com.solvimex.cwdb.entity.common.ResponseWrapper;
import com.solvimex.cwdb.global.LanguageManager;
import com.solvimex.cwdb.network.ApiService;
import com.solvimex.cwdb.network.ResultCode;
import com.solvimex.cwdb.network.RetrofitClient;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

public class AddChapterViewModel extends ViewModel {
    /**
     * Created in setContext; null until then.
     */
    private ApiService apiService;

    private Context context;

    private ProgressDialog progress;

    private CompositeDisposable compositeDisposable = new CompositeDisposable();

    /**
     * Set only on a successful add; each new value makes the observing fragment pop back.
     */
    private MutableLiveData<Chapter> addChapterResultLiveData = new MutableLiveData<>();

    public void setContext(Context context) {
        this.context = context;
        this.apiService = RetrofitClient.getInstance(context).create(ApiService.class);
        progress = new ProgressDialog(context);
        progress.setMessage(context.getResources().getString(R.string.loading));
        progress.setCancelable(false);
    }

    public MutableLiveData<Chapter> getAddChapterResultLiveData() {
        return addChapterResultLiveData;
    }

    public void addChapter(int bid, String title, String subtitle, String content) {
        // The dialog is not cancelable and is closed in the completion handler or on an error.
        progress.show();
        // Sent with the request so the chapter is stored under the app's current language.
        String languageCode = LanguageManager.getInstance().getAppLanguageCodeForAPIUsage();
        // The arguments are passed by position: book id, language code, title, subtitle, and
        // content.
        compositeDisposable.add(this.apiService.addChapter(bid, languageCode, title, subtitle, content)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ResponseWrapper<ChapterWrapper>>() {
                    @Override
                    public void accept(ResponseWrapper<ChapterWrapper> chapterWrapperResponseWrapper) throws Exception {
                        addChapterCompletionHandler(chapterWrapperResponseWrapper);
                    }
                }, throwable -> {
                    // A network failure publishes nothing, so the form stays open with its text
                    // for another try.
                    progress.cancel();
                    Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
                }));
    }

    private void addChapterCompletionHandler(ResponseWrapper<ChapterWrapper> wrapper) {
        progress.cancel();

        // Codes other than the two listed only close the dialog.
        switch (wrapper.getCode()) {    // Do custom error handling
            case ResultCode.SUCCESS_CODE:
                Chapter chapter = wrapper.getData().getChapter();
                // setValue is used directly because observeOn delivers this handler on the main
                // thread.
                addChapterResultLiveData.setValue(chapter);
                break;
            case ResultCode.UNEXPECTED_ERROR_OCCURS:
                Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
                break;
        }
    }

    @Override
    protected void onCleared() {
        // Disposes the pending request so no handler touches the dialog after the view model is
        // gone.
        compositeDisposable.clear();
    }
}
