/*
 * Turns plain FAQ text into styled TextViews and inserts them at the top of a LinearLayout.
 * faqEntries splits the text into lines, making a bold-italic view for each "Q:" line and an
 * italic, bottom-padded view for each "A:" line. prependFaq places those views, in their text
 * order, ahead of the layout's existing children.
 */
package com.bririnex.trucksmart.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class FaqAssist {
    
    Context context;
    
    public FaqAssist(Context context) {
        this.context = context;
    }
    
    public void prependFaq(LinearLayout v, String faqInfo) {
        List<View> faq = faqEntries(faqInfo);
        // Walking the list backwards while inserting at index 0 leaves the entries in text order
        // above whatever the layout already held; for Q1, A1 they end up at indexes 0 and 1.
        for (int idx = faq.size() - 1; idx >= 0; idx--) {
            View w = faq.get(idx);
            w.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            v.addView(w, 0);
        }
    }

    // assumes 'faq' in the form: ([\s\r\n]*[AQ]:[^\r\n]*[\r\n]*)+ 
    public List<View> faqEntries(String faqInfo) {
        List<View> ent = new ArrayList<>();
        // Splits on single line-break characters, so "\r\n" yields an empty piece between them.
        // Empty pieces and lines without a Q: or A: prefix are dropped, and the prefix stays in
        // the displayed text.
        for (String line: faqInfo.split("\n|\r")) {
            String trimmed = line.replaceAll("^\\s+","");
            if (trimmed.startsWith("Q:")) {
                ent.add(questionView(trimmed));
            } else if (trimmed.startsWith("A:")) {
                ent.add(answerView(trimmed));
            }
        }
        return ent;
    }
    
    private TextView basicView(int style) {
        TextView view = new TextView(context);
        view.setTypeface(Typeface.create("sans-serif-medium", style));
        view.setTextColor(Color.WHITE);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        view.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        return view;
    }
    
    private View questionView(String text) {
        TextView view = basicView(Typeface.BOLD_ITALIC);
        view.setText(text);
        return view;
    }
    
    private View answerView(String text) {
        TextView view = basicView(Typeface.ITALIC);
        view.setText(text);
        float scale = context.getResources().getDisplayMetrics().density;
        // Ten dp of bottom padding converted to pixels and truncated; at density 2.0 that is 20
        // px, separating each answer from the next question.
        int padVert = (int) (scale * 10);
        view.setPadding(0, 0, 0, padVert);
        return view;
    }
}
