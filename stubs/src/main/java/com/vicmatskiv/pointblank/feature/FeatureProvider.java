// Stand-in for Point Blank: only the members this mod calls.
package com.vicmatskiv.pointblank.feature;

public interface FeatureProvider {
    <T> T getFeature(Class<T> featureType);
}
