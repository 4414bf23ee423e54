/*
 * Turns each align HTML tag in the Markwon preview into an AlignmentSpan. Markwon routes the tag
 * here through supportedTags and calls getSpans for the span, which is chosen from the bare
 * attribute the tag carries.
 */
package app.creator;

import android.text.Layout;
import android.text.style.AlignmentSpan;

import java.util.Collection;
import java.util.Collections;

import io.noties.markwon.MarkwonConfiguration;
import io.noties.markwon.RenderProps;
import io.noties.markwon.html.HtmlTag;
import io.noties.markwon.html.tag.SimpleTagHandler;

/**
 * Renders {@code <align center>} and {@code <align end>} in the preview as aligned text.
 */
public class AlignTagHandler extends SimpleTagHandler {
    @Override
    public Object getSpans(MarkwonConfiguration configuration, RenderProps renderProps, HtmlTag tag) {
        Layout.Alignment alignment;
        // Only whether the attribute key is present counts, and center is tested first, so a tag
        // with both is centred and a tag with neither keeps normal alignment.
        if (tag.attributes().containsKey("center")) {
            alignment = Layout.Alignment.ALIGN_CENTER;
        } else if (tag.attributes().containsKey("end")) {
            // ALIGN_OPPOSITE is the end side of the paragraph's text direction, so right-to-left
            // text goes left.
            alignment = Layout.Alignment.ALIGN_OPPOSITE;
        } else {
            alignment = Layout.Alignment.ALIGN_NORMAL;
        }
        return new AlignmentSpan.Standard(alignment);
    }

    @Override
    public Collection<String> supportedTags() {
        return Collections.singleton("align");
    }
}
