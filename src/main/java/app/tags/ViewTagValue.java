package app.tags;

/** A payload that ViewTags stores on a view. */
public interface ViewTagValue {
}
