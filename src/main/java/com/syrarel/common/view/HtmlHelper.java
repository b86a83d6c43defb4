package com.syrarel.common.view;

import android.text.Html;
import android.text.Spanned;

/**
 * Turns the HTML snippets of practice questions into styled text for a TextView.
 */
public class HtmlHelper {

    public static Spanned fromHtml(String html) {
        return Html.fromHtml(html == null ? "" : html);
    }
}
