/*
 * Adapts a ParcelFactory to the platform's ClassLoaderCreator contract. Every creation path first
 * casts the stored factory to ViewPagerVertical.SavedState.Factory and rejects null, then builds
 * or allocates ViewPagerVertical.SavedState objects and returns them cast to T.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.cyrobex.ifora.view.ViewPagerVertical;

import java.util.Objects;

/**
 * A wrapper class for the legacy ParcelFactory
 */
@SuppressWarnings("deprecation")
public class ParcelCreatorWrapper<T> implements Parcelable.ClassLoaderCreator<T> {

    public final ParcelFactory<T> factory;

    public ParcelCreatorWrapper(ParcelFactory<T> factory) {
        this.factory = factory;
    }

    @Override public T createFromParcel(Parcel source) {
        Objects.requireNonNull((ViewPagerVertical.SavedState.Factory) factory);
        // The no-loader form passes a null class loader, so it matches the loader overload below
        // called without a loader.
        return (T) new ViewPagerVertical.SavedState(source, null);
    }

    @Override public T[] newArray(int size) {
        Objects.requireNonNull((ViewPagerVertical.SavedState.Factory) factory);
        return (T[]) new ViewPagerVertical.SavedState[size];
    }

    @Override
    public T createFromParcel(Parcel source, ClassLoader loader) {
        Objects.requireNonNull((ViewPagerVertical.SavedState.Factory) factory);
        return (T) new ViewPagerVertical.SavedState(source, loader);
    }
}
