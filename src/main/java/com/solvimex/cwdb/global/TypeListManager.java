/*
 * Holds in-memory lists of writer and book types fetched from the API in the app's current
 * language and turns comma-separated type ids into their names. Each reload clears its list, runs
 * the request on an IO thread and, back on the main thread, replaces the list only when the
 * response code is success; any error shows a toast and leaves the list empty. The converters read
 * these static lists, so until a fetch succeeds they return their input unchanged.
 * LanguageManager.initInstance must have run first, since each reload reads the API language code
 * through getInstance.
 */
package com.solvimex.cwdb.global;

import android.content.Context;
import android.widget.Toast;

import com.solvimex.cwdb.R;
import com.solvimex.cwdb.entity.common.ResponseWrapper;
import com.solvimex.cwdb.entity.type.BookType;
import com.solvimex.cwdb.entity.type.BookTypeSetWrapper;
import com.solvimex.cwdb.entity.type.WriterType;
import com.solvimex.cwdb.entity.type.WriterTypeSetWrapper;
import com.solvimex.cwdb.network.ApiService;
import com.solvimex.cwdb.network.ResultCode;
import com.solvimex.cwdb.network.RetrofitClient;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class TypeListManager {

    /**
     * A reference taken earlier keeps pointing at the cleared old list after a successful reload,
     * because the field is reassigned rather than refilled.
     */
    public static List<WriterType> writerTypeList = new ArrayList<>();

    public static List<BookType> bookTypeList = new ArrayList<>();

    public static void reloadWriterTypes(Context context) {
        // Cleared first so conversions fall back to the raw ids while the request is in flight.
        writerTypeList.clear();

        ApiService apiService = RetrofitClient.getInstance(context).create(ApiService.class);
        CompositeDisposable compositeDisposable = new CompositeDisposable();
        Disposable disposable = apiService.fetchAllWriterTypes(LanguageManager.getInstance().getAppLanguageCodeForAPIUsage())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ResponseWrapper<WriterTypeSetWrapper>>() {
                    @Override
                    public void accept(ResponseWrapper<WriterTypeSetWrapper> writerTypeSetWrapperResponseWrapper) throws Exception {
                        // A non-success code leaves the list empty from the earlier clear.
                        if (writerTypeSetWrapperResponseWrapper.getCode() == ResultCode.SUCCESS_CODE) {
                            writerTypeList = writerTypeSetWrapperResponseWrapper.getData().getTypes();
                        }
                    }
                }, throwable -> {
                    Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
                });
        compositeDisposable.add(disposable);
    }

    public static void reloadBookTypes(Context context) {
        bookTypeList.clear();

        ApiService apiService = RetrofitClient.getInstance(context).create(ApiService.class);
        CompositeDisposable compositeDisposable = new CompositeDisposable();
        Disposable disposable = apiService.fetchAllBookTypes(LanguageManager.getInstance().getAppLanguageCodeForAPIUsage())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ResponseWrapper<BookTypeSetWrapper>>() {
                    @Override
                    public void accept(ResponseWrapper<BookTypeSetWrapper> bookTypeSetWrapperResponseWrapper) throws Exception {
                        if (bookTypeSetWrapperResponseWrapper.getCode() == ResultCode.SUCCESS_CODE) {
                            bookTypeList = bookTypeSetWrapperResponseWrapper.getData().getTypes();
                        }

                    }
                }, throwable -> {
                    Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
                });
        compositeDisposable.add(disposable);
    }

    /**
     * Conversions
     */

    public static String convertWriterTypesFromNumsToString(String writerTypesNum) {
        // Checked before the argument, so while no types are loaded even a null argument is
        // returned as is.
        if (writerTypeList.isEmpty()) {
            return writerTypesNum;
        }

        // Past the first check a null argument throws NullPointerException here.
        if (writerTypesNum.isEmpty()) {
            return writerTypesNum;
        }

        StringBuilder writerTypesStr = new StringBuilder();
        // Example: with types 1 "Novelist" and 3 "Poet", "1,3" becomes "Novelist | Poet"; an id
        // with no match is skipped, a repeated id appears twice, and "1, 3" throws
        // NumberFormatException because " 3" is not a plain integer.
        String[] writerTypesNumArray = writerTypesNum.split(",");
        for (String num : writerTypesNumArray) {
            for (WriterType writerType : writerTypeList) {
                if (writerType.getWriterTypeId() == Integer.parseInt(num)) {
                    writerTypesStr.append(writerType.getValue());
                    writerTypesStr.append(" | ");
                }
            }
        }

        // Drops the trailing " | " of 3 characters; if no id matched, nothing was appended and the
        // empty string is returned.
        if (writerTypesStr.toString().endsWith(" | ")) {
            writerTypesStr.setLength(writerTypesStr.length() - 3);
        }

        return writerTypesStr.toString();
    }

    public static String convertBookTypesFromNumsToString(String bookTypesNum) {
        if (bookTypeList.isEmpty()) {
            return bookTypesNum;
        }

        if (bookTypesNum.isEmpty()) {
            return bookTypesNum;
        }

        StringBuilder bookTypesStr = new StringBuilder();
        // Same walk as the writer conversion, matching ids against bookTypeList through
        // getBookTypeId.
        String[] bookTypesNumArray = bookTypesNum.split(",");
        for (String num : bookTypesNumArray) {
            for (BookType bookType : bookTypeList) {
                if (bookType.getBookTypeId() == Integer.parseInt(num)) {
                    bookTypesStr.append(bookType.getValue());
                    bookTypesStr.append(" | ");
                }
            }
        }

        if (bookTypesStr.toString().endsWith(" | ")) {
            bookTypesStr.setLength(bookTypesStr.length() - 3);
        }

        return bookTypesStr.toString();
    }
}
