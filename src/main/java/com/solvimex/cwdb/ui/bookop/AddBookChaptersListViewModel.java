/*
 * Loads the chapters of one book for the chapter list shown while a book is being added.
 * setContext builds apiService and the progress dialog, and setBook supplies the book; both must
 * be called before fetchChapters. The request sends the book's bid with the app language code from
 * LanguageManager, runs on the io scheduler and returns on the main thread. A success code
 * publishes the chapter list to chaptersResultLiveData, and any other code only hides the dialog.
 */
package com.solvimex.cwdb.ui.bookop;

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
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class AddBookChaptersListViewModel extends ViewModel {
    private CompositeDisposable compositeDisposable = new CompositeDisposable();

    private Context context;

    private ProgressDialog progress;

    private ApiService apiService;

    private Book book;

    private MutableLiveData<List<Chapter>> chaptersResultLiveData = new MutableLiveData<>();

    public void setContext(Context context){
        this.context = context;
        apiService = RetrofitClient.getInstance(context).create(ApiService.class);
        progress = new ProgressDialog(context);
        progress.setMessage(context.getResources().getString(R.string.loading));
        // Cancelable, so the user can dismiss it while loading; dismissing does not stop the
        // request, and its result is still delivered.
        progress.setCancelable(true);
    }

    public void setBook(Book book) {
        this.book = book;
    }

    public MutableLiveData<List<Chapter>> getChaptersResultLiveData() {
        return chaptersResultLiveData;
    }

    /**
     * Each call starts a new request and shows the dialog again; the previous list stays in the
     * LiveData until the new one arrives.
     */
    public void fetchChapters(){
        progress.show();

        Log.d("===>", "fetchChapters");

        String languageCode = LanguageManager.getInstance().getAppLanguageCodeForAPIUsage();

        // book must already be set through setBook, since its bid selects the chapters.
        Disposable disposable = apiService.fetchChapters(book.getBid(), languageCode)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ResponseWrapper<ChapterSetWrapper>>() {
                    @Override
                    public void accept(ResponseWrapper<ChapterSetWrapper> chaptersResultResponseWrapper) throws Exception {
                        fetchChaptersCompletionHandler(chaptersResultResponseWrapper);
                    }
                }, throwable -> {
                    progress.cancel();
                    Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
                });

        compositeDisposable.add(disposable);
    }

    private void fetchChaptersCompletionHandler(ResponseWrapper<ChapterSetWrapper> responseWrapper) {
        progress.cancel();

        // Any other code leaves the previous list in place and shows no message; only a thrown
        // error produces a toast.
        if(responseWrapper.getCode() == ResultCode.SUCCESS_CODE){
            //process getting chaptersList
            List<Chapter> chapterList = responseWrapper.getData().getChapters();

            //Set chaptersList（MutableLiveData）
            chaptersResultLiveData.setValue(chapterList);
        }
    }

    @Override
    protected void onCleared() {
        // Disposes pending fetches so that no handler runs after the owning fragment has been
        // destroyed.
        compositeDisposable.clear();
    }
}
