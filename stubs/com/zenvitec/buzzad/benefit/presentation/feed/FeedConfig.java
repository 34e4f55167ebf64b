// Stand-in for the feed library's FeedConfig: unit id, opt-in features and header adapter of a feed.
package com.zenvitec.buzzad.benefit.presentation.feed;

import androidx.annotation.Nullable;

import com.zenvitec.buzzad.benefit.config.UnitConfig;
import com.zenvitec.buzzad.benefit.presentation.feed.config.OptInFeature;
import com.zenvitec.buzzad.benefit.presentation.feed.header.FeedHeaderViewAdapter;

import java.util.Collections;
import java.util.List;

public class FeedConfig implements UnitConfig {
    private final String unitId;
    private final List<OptInFeature> optInFeatureList;
    private final Class<? extends FeedHeaderViewAdapter> feedHeaderViewAdapterClass;

    private FeedConfig(Builder builder) {
        unitId = builder.unitId;
        optInFeatureList = builder.optInFeatureList;
        feedHeaderViewAdapterClass = builder.feedHeaderViewAdapterClass;
    }

    @Override
    public String getUnitId() {
        return unitId;
    }

    public List<OptInFeature> getOptInFeatureList() {
        return optInFeatureList;
    }

    @Nullable
    public Class<? extends FeedHeaderViewAdapter> getFeedHeaderViewAdapterClass() {
        return feedHeaderViewAdapterClass;
    }

    public static class Builder {
        private final String unitId;
        private List<OptInFeature> optInFeatureList = Collections.emptyList();
        private Class<? extends FeedHeaderViewAdapter> feedHeaderViewAdapterClass;

        public Builder(String unitId) {
            this.unitId = unitId;
        }

        /** The stand-in's feed has no navigation bar, so the value changes nothing. */
        public Builder navigationBarVisibility(boolean visible) {
            return this;
        }

        /** The stand-in's feed always shows its own opt-in button, so the class changes nothing. */
        public Builder optInAndShowPopButtonHandlerClass(@Nullable Class<?> handlerClass) {
            return this;
        }

        public Builder optInFeatureList(List<OptInFeature> optInFeatureList) {
            this.optInFeatureList = optInFeatureList;
            return this;
        }

        public Builder feedHeaderViewAdapterClass(Class<? extends FeedHeaderViewAdapter> feedHeaderViewAdapterClass) {
            this.feedHeaderViewAdapterClass = feedHeaderViewAdapterClass;
            return this;
        }

        public FeedConfig build() {
            return new FeedConfig(this);
        }
    }
}
