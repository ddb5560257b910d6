/*
 * Fetches the chapters of one book for the app's language and publishes them through
 * chaptersResultLiveData, with a loading dialog over the screen while the request runs. setContext
 * builds both apiService and the dialog, and setBook supplies the book id, so both must come
 * before fetchChapters. The dialog is closed in the success and error callbacks alike.
 */
package com.solvimex.cwdb.ui.list;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.solvimex.cwdb.R;
import com.solvimex.cwdb.entity.book.Book;
import com.solvimex.cwdb.entity.chapter.Chapter;
import com.solvimex.cwdb.entity.chapter.ChapterSetWrapper;
import com.solvimex.cwdb.entity.common.ResponseWrapper;
import com.solvimex.cwdb.global.LanguageManager;
import com.solvimex.cwdb.network.ApiService;
import com.solvimex.cwdb.network.ResultCode;
import com.solvimex.cwdb.network.RetrofitClient;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class ChaptersListViewModel extends ViewModel {
    private CompositeDisposable compositeDisposable = new CompositeDisposable();

    private ApiService apiService;
    private Context context;

    /**
     * Created in setContext; fetchChapters shows it, and each of the request's callbacks cancels
     * it.
     */
    private ProgressDialog progress;
    private MutableLiveData<List<Chapter>> chaptersResultLiveData = new MutableLiveData<>();

    private Book book;

    public ChaptersListViewModel() {
        super();
    }

    public void setContext(Context context) {
        this.context = context;
        this.apiService = RetrofitClient.getInstance(context).create(ApiService.class);
        this.progress = new ProgressDialog(context);
        this.progress.setMessage(this.context.getResources().getString(R.string.loading));
        // The user cannot dismiss the loading dialog; it closes only when the request ends.
        this.progress.setCancelable(false);
    }

    public void setBook(Book book) {
        this.book = book;
    }

    public MutableLiveData<List<Chapter>> getChaptersResultLiveData() {
        return this.chaptersResultLiveData;
    }

    public void fetchChapters() {
        // Shown before subscribing, so the dialog is up for the whole request, including the time
        // spent on the io scheduler.
        this.progress.show();

        Log.d("===>", "fetchChapters");

        // The language code is sent along with the book id, so the chapter list depends on the app
        // language at the moment of the call.
        String language = LanguageManager.getInstance().getAppLanguageCodeForAPIUsage();
        compositeDisposable.add(apiService.fetchChapters(book.getBid(), language)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ResponseWrapper<ChapterSetWrapper>>() {
                    @Override
                    public void accept(ResponseWrapper<ChapterSetWrapper> chapterSetWrapperResponseWrapper) throws Exception {
                        fetchChaptersCompletionHandler(chapterSetWrapperResponseWrapper);
                    }
                }, throwable -> {
                    // Closing the dialog on error is required because the user cannot dismiss it;
                    // without this the screen would stay blocked.
                    progress.cancel();
                    Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
                }));
    }

    private void fetchChaptersCompletionHandler(ResponseWrapper<ChapterSetWrapper> chapterSetResultWrapper) {
        // Cancelled before the result code is checked, so a reply with a non-success code also
        // closes the dialog; in that case nothing is published and no message is shown.
        progress.cancel();
        int code = chapterSetResultWrapper.getCode();
        if (code == ResultCode.SUCCESS_CODE) {
            List<Chapter> chapters = chapterSetResultWrapper.getData().getChapters();
            chaptersResultLiveData.setValue(chapters);
        }
    }

    @Override
    protected void onCleared() {
        // Disposes a request still pending when the view model is cleared, so its callbacks no
        // longer run.
        compositeDisposable.clear();
    }
}
