package app.parcel;

/**
 * A factory for creating instances of a Parcelable type from a Parcel source.
 */
@Deprecated public interface ParcelFactory<T> {
}
