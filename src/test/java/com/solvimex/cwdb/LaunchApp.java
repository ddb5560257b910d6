package com.solvimex.cwdb;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

/**
 * The README's start command, not a test (surefire leaves it out unless named with -Dtest):
 * starts the backend stand-in, launches the app in Robolectric against it and prints what the
 * home screen shows.
 */
public class LaunchApp extends AppTest {

    @Test
    public void showHome() {
        startApp();
        System.out.println("CWDB on " + server.root() + ", home screen:");
        int[][] rows = {{R.string.featured_writers, R.id.featured_writers_recycler_view},
                {R.string.recent_events, R.id.recent_events_recycler_view},
                {R.string.recent_writers, R.id.recent_writers_recycler_view},
                {R.string.recent_books, R.id.recent_books_recycler_view}};
        for (int[] row : rows) {
            RecyclerView list = view(row[1]);
            waitUntil("row", () -> count(list) > 0);
            StringBuilder items = new StringBuilder();
            for (int i = 0; i < count(list); i++) {
                list.scrollToPosition(i);
                idle();
                TextView title = list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.title_label);
                items.append(i == 0 ? "" : " | ").append(title.getText());
            }
            System.out.println("  " + string(row[0]) + ": " + items);
        }
    }
}
