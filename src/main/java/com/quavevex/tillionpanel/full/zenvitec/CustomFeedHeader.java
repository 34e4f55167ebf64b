/*
 * Feed header adapter that inflates the reward header layout and writes the total reward into its
 * totalReward TextView; onDestroyView releases nothing.
 */
package com.quavevex.tillionpanel.full.zenvitec;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.zenvitec.buzzad.benefit.presentation.feed.header.FeedHeaderViewAdapter;
import com.quavevex.tillionpanel.full.R;

public class CustomFeedHeader implements FeedHeaderViewAdapter {
    @Override
    public View onCreateView(@NonNull Context context, @NonNull ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(R.layout.activity_buzzvill_header, parent, false);
    }

    @Override
    public void onBindView(@NonNull View view, int totalReward) {
        TextView reward = view.findViewById(R.id.totalReward);
        // %,d adds the default locale's grouping separators and a fixed suffix character follows.
        // In a comma-grouping locale, 12345 becomes "12,345" plus the suffix.
        reward.setText(String.format("%,d\uc6d0",totalReward));
    }

    @Override
    public void onDestroyView() {

    }
}
