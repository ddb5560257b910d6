/*
 * Sends an edited book to the server for the edit-basic-info screen and publishes the book the
 * server returns. setContext must be called first, since it builds the API service and the
 * progress dialog that editMyBook uses. editMyBook runs the request on an IO thread and handles
 * the reply on the main thread. Only a success code posts to editBookLiveData, which the fragment
 * observes.
 */
package com.solvimex.cwdb.ui.bookop;

import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.solvimex.cwdb.R;
import com.solvimex.cwdb.entity.book.Book;
import com.solvimex.cwdb.entity.book.BookWrapper;
import com.solvimex.cwdb.entity.common.ResponseWrapper;
import com.solvimex.cwdb.global.LanguageManager;
import com.solvimex.cwdb.network.ApiService;
import com.solvimex.cwdb.network.ResultCode;
import com.solvimex.cwdb.network.RetrofitClient;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

public class EditBookBasicInfoViewModel extends ViewModel {
  /**
   * Holds the request subscriptions so that onCleared can drop them together.
   */
  private CompositeDisposable compositeDisposable = new CompositeDisposable();
  private ApiService apiService;
  private Context context;
  private ProgressDialog progress;




  /**
   * Set only on a success response; the fragment pops back on each new value.
   */
  private MutableLiveData<Book> editBookLiveData = new MutableLiveData<>();
  public void setContext(Context context) {
    this.context = context;
    apiService = RetrofitClient.getInstance(context).create(ApiService.class);

    // Set ProgressDialog.
    progress = new ProgressDialog(context);
    progress.setMessage(context.getResources().getString(R.string.loading));
    // Not cancelable, so the dialog can only be closed by the completion handler or on an error.
    progress.setCancelable(false);
  }

  public MutableLiveData<Book> getEditBookLiveData() {
    return editBookLiveData;
  }



  /* ===== Methods of edit book. ===== */
  // 编辑书本详情。
  public void editMyBook(
      int bid, String name, String authors, String types, String year, String summary,
      String coverUrl) {
    progress.show();

    // The language code travels with every edit request, alongside the book fields.
    String languageCode = LanguageManager.getInstance().getAppLanguageCodeForAPIUsage();

    compositeDisposable.add(apiService.editBook(
        bid, languageCode, name, authors, types, year, summary, coverUrl)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Consumer<ResponseWrapper<BookWrapper>>() {
          @Override
          public void accept(ResponseWrapper<BookWrapper> bookWrapperResponseWrapper)
              throws Exception {
            editMyBookCompletionHandler(bookWrapperResponseWrapper);
          }
        }, throwable -> {
          // Network or parsing failures close the dialog and show a generic error toast; nothing
          // is posted.
          progress.cancel();
          Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
        })
    );
  }

  private void editMyBookCompletionHandler(ResponseWrapper<BookWrapper> response) {
    progress.cancel();

    // Codes other than the two handled here just close the dialog, with no message and no LiveData
    // update.
    switch (response.getCode()) {
      case ResultCode.UNEXPECTED_ERROR_OCCURS:
        Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
        break;
      case ResultCode.SUCCESS_CODE:
        Book book = response.getData().getBook();
        editBookLiveData.setValue(book);
        break;
    }
  }

  @Override
  protected void onCleared() {
    // Clearing the subscriptions stops a reply that arrives after the ViewModel is destroyed from
    // reaching the dialog, the toast or the LiveData.
    compositeDisposable.clear();
  }
}
