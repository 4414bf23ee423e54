/*
 * Callback that ObservableScrollView invokes after each change of its scroll position.
 */
package app.creator;

public interface ScrollViewListener {
    void onScrollChanged(ObservableScrollView scrollView);
}
