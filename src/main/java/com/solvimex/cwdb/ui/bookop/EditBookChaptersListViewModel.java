/*
 * Loads the chapters of one book for the chapter-list screen and publishes them through LiveData.
 * setContext builds the API service and a cancelable progress dialog, and setBook supplies the
 * book. Both must run before fetchChapters, which reads the book's bid. Replies are handled on the
 * main thread, and only a success code updates the list.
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
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class EditBookChaptersListViewModel extends ViewModel {
  private CompositeDisposable compositeDisposable = new CompositeDisposable();
  private ApiService apiService;
  private Context context;
  private ProgressDialog progress;


  /**
   * Only its bid is used, as the key of the chapter request.
   */
  private Book book;


  private MutableLiveData<List<Chapter>> chaptersResultLiveData = new MutableLiveData<>();


  public void setContext(Context context) {
    this.context = context;
    apiService = RetrofitClient.getInstance(context).create(ApiService.class);

    // Set ProgressDialog.
    progress = new ProgressDialog(context);
    progress.setMessage(context.getResources().getString(R.string.loading));
    // Unlike the edit screen's dialog, this one can be dismissed by the user; the request keeps
    // running and its reply is still handled.
    progress.setCancelable(true);
  }

  public void setBook(Book book) {
    this.book = book;
  }



  public MutableLiveData<List<Chapter>> getChaptersResultLiveData() {
    return chaptersResultLiveData;
  }


  public void fetchChapters() {
    progress.show();
    Log.d("===>", "fetchChapters");

    String languageCode = LanguageManager.getInstance().getAppLanguageCodeForAPIUsage();

    compositeDisposable.add(apiService.fetchChapters(book.getBid(), languageCode)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Consumer<ResponseWrapper<ChapterSetWrapper>>() {
          @Override
          public void accept(ResponseWrapper<ChapterSetWrapper> chapterSetWrapperResponseWrapper)
              throws Exception {
            fetchChaptersCompletionHandler(chapterSetWrapperResponseWrapper);
          }
        }, throwable -> {
          // Request failures close the dialog and show a generic error toast without touching the
          // list.
          progress.cancel();
          Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
        })
    );
  }
  private void fetchChaptersCompletionHandler(
      ResponseWrapper<ChapterSetWrapper> response) {
    progress.cancel();

    // Any other code just closes the dialog; no toast is shown and the previous list stays in the
    // LiveData.
    if (response.getCode() == ResultCode.SUCCESS_CODE) {
      List<Chapter> chapters = response.getData().getChapters();
      chaptersResultLiveData.setValue(chapters);
    }
  }

  @Override
  protected void onCleared() {
    // Disposes pending requests so that a late reply cannot reach the dialog or the LiveData after
    // the ViewModel is destroyed.
    compositeDisposable.clear();
  }
}
