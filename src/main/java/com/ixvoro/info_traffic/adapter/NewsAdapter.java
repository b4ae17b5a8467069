package com.ixvoro.info_traffic.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvoro.info_traffic.R;
import com.ixvoro.info_traffic.model.HighwayNews;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Shows up to five highway news items, newest first, each with its publication time and body text.
 */
public class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.NewsViewHolder> {

    private List<HighwayNews> highwayNewsList;

    public NewsAdapter() {
        highwayNewsList = new ArrayList<>();
    }

    public void populateAdapter(List<HighwayNews> highwayNewsList) {
        // The caller's list is stored without copying and is sorted in place whenever a row is
        // bound.
        this.highwayNewsList = highwayNewsList;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public NewsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_news, parent, false);
        return new NewsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull NewsViewHolder holder, int position) {
        // sort news so that the oldest ones show last
        // Newest first: created "100", "300", "200" becomes 300, 200, 100. The sort is stable, so
        // items of the same second keep their order from one bind to the next.
        Collections.sort(highwayNewsList, Collections.reverseOrder(new EpochComparator()));

        HighwayNews news = highwayNewsList.get(position);

        // "created" holds epoch seconds as a decimal string; Date needs milliseconds, so
        // 1700000000 becomes 1700000000000.
        long epochSeconds = Long.parseLong(news.getCreated());
        Date date = new Date(epochSeconds * 1000L);
        String formattedDate = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss").format(date);
        
        holder.newsTime.setText("Publiée le "+formattedDate);
        // Only the first value of the body's "und" list is shown.
        holder.news.setText(news.getBody().getUnd().get(0).getValue());
    }

    @Override
    public int getItemCount() {
        // Caps the rows at five, which are the five newest because of the descending sort.
        return Math.min(highwayNewsList.size(), 5);
    }

    static class NewsViewHolder extends RecyclerView.ViewHolder {
        private final TextView newsTime, news;

        public NewsViewHolder(@NonNull View itemView) {
            super(itemView);
            newsTime = itemView.findViewById(R.id.tv_news_time);
            news = itemView.findViewById(R.id.tv_news);
        }
    }

    static class EpochComparator implements Comparator<HighwayNews> {

        /**
         * Compares two objects and returns an integer representing a
         * value indicating their relation.
         *
         * @param new1 the first <code>HighwayNews</code> object to be compared.
         * @param new2 the second <code>HighwayNews</code> object to be compared.
         * @return an integer result of the comparison.
         * @implNote The method checks <code>epoch</code> value of the passed in <code>HighwayNews</code>.
         */
        @Override
        public int compare(HighwayNews new1, HighwayNews new2) {
            // Compares as numbers, not strings, so "99" sorts before "100".
            Long epoch2 = Long.valueOf(new2.getCreated());
            return Long.valueOf(new1.getCreated()).compareTo(epoch2);
        }
    }
}
