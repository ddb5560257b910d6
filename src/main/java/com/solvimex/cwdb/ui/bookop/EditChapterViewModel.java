/*
 * Performs three server calls for one chapter, fetch, edit and delete, and reports each result
 * through its own LiveData. setContext must be called before any request, because it creates the
 * API service and the single loading dialog that all three calls share. Each call shows the
 * dialog, runs on the IO scheduler, returns to the main thread and closes the dialog in its
 * completion or error handler. A network failure or the unexpected-error code shows a toast
 * instead of a result. Fetch and edit also send the app's language code for API use.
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
import com.solvimex.cwdb.entity.empty.EmptyResult;
import com.solvimex.cwdb.global.LanguageManager;
import com.solvimex.cwdb.network.ApiService;
import com.solvimex.cwdb.network.ResultCode;
import com.solvimex.cwdb.network.RetrofitClient;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

public class EditChapterViewModel extends ViewModel {

    private Context context;
    private ApiService apiService;
    private CompositeDisposable compositeDisposable = new CompositeDisposable();
    private ProgressDialog progress;

    /**
     * Holds the fetched chapter; the fragment resets it to null after filling the form, so only
     * non-null values carry data.
     */
    private MutableLiveData<Chapter> chapterResultLiveData = new MutableLiveData<>();
    /**
     * Set only after a successful edit, with the chapter returned by the server.
     */
    private MutableLiveData<Chapter> editChapterResultLiveData = new MutableLiveData<>();
    /**
     * Set only to true, after a successful delete.
     */
    private MutableLiveData<Boolean> deleteChapterResultLiveData = new MutableLiveData<>();

    public void setContext(Context context) {
        this.context = context;
        apiService = RetrofitClient.getInstance(context).create(ApiService.class);

        progress = new ProgressDialog(context);
        progress.setMessage(context.getResources().getString(R.string.loading));
        progress.setCancelable(false);
    }

    public MutableLiveData<Chapter> getChapterResultLiveData(){
        return chapterResultLiveData;
    }

    public void fetchChapter(int bid, int cid){
        progress.show();

        // The language code is read when the call is made, so a language change applies to the
        // next request.
        String appLanguageCode = LanguageManager.getInstance().getAppLanguageCodeForAPIUsage();

        compositeDisposable.add(apiService.fetchChapter(bid, cid, appLanguageCode)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(response -> fetchChapterCompletionHandler(response), throwable -> {
                progress.cancel();
                Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
            })
        );
    }

    private void fetchChapterCompletionHandler(ResponseWrapper<ChapterWrapper> response){
        progress.cancel();
        // Only SUCCESS_CODE and UNEXPECTED_ERROR_OCCURS are handled; any other code closes the
        // dialog and leaves the LiveData unchanged.
        switch(response.getCode()){
            case ResultCode.SUCCESS_CODE:
                //1000: Success
                Chapter chapter = response.getData().getChapter();
                chapterResultLiveData.setValue(chapter);
                break;
            case ResultCode.UNEXPECTED_ERROR_OCCURS:
                //1001: Unexpected error occurred, please try again.
                Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
                break;
        }
    }

    public MutableLiveData<Chapter> getEditChapterResultLiveData(){
        return editChapterResultLiveData;
    }

    public void editChapter(int bid, int cid, String title, String subtitle, String content){
        progress.show();

        String appLanguageCode = LanguageManager.getInstance().getAppLanguageCodeForAPIUsage();

        compositeDisposable.add(apiService.editChapter(bid, cid, appLanguageCode, title, subtitle, content)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(response -> editChapterCompletionHandler(response), throwable -> {
                progress.cancel();
                Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
            })
        );
    }

    private void editChapterCompletionHandler(ResponseWrapper<ChapterWrapper> response){
        progress.cancel();
        // Same code handling as the fetch; on success the server's copy of the edited chapter is
        // published.
        switch(response.getCode()){
            case ResultCode.SUCCESS_CODE:
                //1000: Success
                Chapter chapter = response.getData().getChapter();
                editChapterResultLiveData.setValue(chapter);
                break;
            case ResultCode.UNEXPECTED_ERROR_OCCURS:
                //1001: Unexpected error occurred, please try again.
                Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
                break;
        }
    }

    public MutableLiveData<Boolean> getDeleteChapterResultLiveData(){
        return deleteChapterResultLiveData;
    }

    /**
     * Delete sends only the book and chapter ids, with no language code.
     */
    public void deleteChapter(int bid, int cid){
        progress.show();

        compositeDisposable.add(apiService.deleteChapter(bid, cid)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(response -> deleteChapterCompletionHandler(response), throwable -> {
                progress.cancel();
                Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
            })
        );
    }

    /**
     * EmptyResult carries no data, so success is signalled by posting true.
     */
    private void deleteChapterCompletionHandler(ResponseWrapper<EmptyResult> response){
        progress.cancel();
        switch(response.getCode()){
            case ResultCode.SUCCESS_CODE:
                //1000: Success
                deleteChapterResultLiveData.setValue(true);
                break;
            case ResultCode.UNEXPECTED_ERROR_OCCURS:
                //1001: Unexpected error occurred, please try again.
                Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
                break;
        }
    }

    @Override
    protected void onCleared() {
        // Disposes pending requests so no handler touches the dialog or context after the
        // ViewModel is gone.
        compositeDisposable.clear();
    }
}
