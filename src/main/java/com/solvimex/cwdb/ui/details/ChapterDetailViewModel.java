/*
 * Loads one chapter's content from the API, publishes it through chapterLiveData, and shows a
 * cancelable progress dialog while the request runs. setContext must come before
 * fetchChapterDetail, because it builds both the ApiService and the dialog, and setChapter
 * supplies the book and chapter ids. The request runs on the io scheduler, and its result or error
 * is handled on the main thread, where the dialog is closed.
 */
package com.solvimex.cwdb.ui.details;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;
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

public class ChapterDetailViewModel extends ViewModel {

    private Chapter chapter;

    private Context context;

    private ApiService apiService;

    /**
     * Created in setContext from the same context. It is shown when each fetch starts and
     * cancelled on success, on a non-success code and on failure.
     */
    private ProgressDialog progress;

    private CompositeDisposable compositeDisposable = new CompositeDisposable();

    private MutableLiveData<Chapter> chapterLiveData = new MutableLiveData<>();

    public void setContext(Context context) {
        this.context = context;
        apiService = RetrofitClient.getInstance(context).create(ApiService.class);
        // The dialog is built here rather than in a field initializer because it needs the
        // context.
        progress = new ProgressDialog(context);
        progress.setMessage(context.getResources().getString(R.string.loading));
        progress.setCancelable(true);
    }

    public void setChapter(Chapter chapter) {
        this.chapter = chapter;
    }

    public void fetchInitialData() {
        fetchChapterDetail();
    }

    public MutableLiveData<Chapter> getChapterLiveData() {
        return chapterLiveData;
    }

    /**
     * Sends the book id, chapter id and app language. The chapter returned by the server is
     * published through the LiveData, and the chapter field keeps the one passed to setChapter.
     */
    public void fetchChapterDetail() {
        progress.show();
        Log.d("===>", "fetchChapterDetail");
        String language = LanguageManager.getInstance().getAppLanguageCodeForAPIUsage();
        compositeDisposable.add(apiService.fetchChapter(chapter.getBid(), chapter.getCid(), language)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ResponseWrapper<ChapterWrapper>>() {
                    @Override
                    public void accept(ResponseWrapper<ChapterWrapper> chapterInfoResponseWrapper) throws Exception {
                        fetchChapterDetailCompletionHandler(chapterInfoResponseWrapper);
                    }
                }, throwable -> {
                    // The dialog is closed on a network error as well; otherwise it would stay on
                    // screen.
                    progress.cancel();
                    Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
                })
        );
    }

    /**
     * Cancels the dialog before checking the code, so a non-success response closes it as well
     * while publishing nothing.
     */
    private void fetchChapterDetailCompletionHandler(ResponseWrapper<ChapterWrapper> responseWrapper) {
        progress.cancel();
        if (responseWrapper.getCode() == ResultCode.SUCCESS_CODE) {
            Chapter chapter = responseWrapper.getData().getChapter();
            chapterLiveData.setValue(chapter);
        }
    }

    @Override
    protected void onCleared() {
        // Disposes any pending request so its handlers do not run after the ViewModel is cleared.
        compositeDisposable.clear();
    }
}
