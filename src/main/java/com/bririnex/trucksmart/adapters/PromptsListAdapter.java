/*
 * Renders a list of prompt fields, each with its question as the input layout's hint and an answer
 * box below it. On each bind the answer box gets a length limit from the field's maxLength and a
 * text watcher chosen by dataType: "N" selects the numeric cleaner and any other value the
 * alphanumeric one. replaceWatcher keeps a single watcher per box by storing it in a view tag, so
 * recycled rows do not pile up watchers. setErrorList marks rows with a red box by position, and
 * setFieldList swaps the data; both then call notifyDataSetChanged.
 */
package com.bririnex.trucksmart.adapters;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.bririnex.trucksmart.R;
import com.bririnex.trucksmart.model.PromptField;

import java.util.ArrayList;
import java.util.List;

public class PromptsListAdapter extends RecyclerView.Adapter<PromptsListAdapter.MyViewHolder> {

    Context context;
    List<PromptField> fields;
    /**
     * Holds whichever field was bound last, and getField returns it; its value depends on bind
     * order, not on the row the user is editing.
     */
    PromptField item;
    PromptsListAdapter.OnItemClickListener itemClickListener;
    /**
     * Positions whose red missing-text box is shown. A null or empty list hides every box.
     */
    ArrayList<Integer> errorPositionList;

    public PromptsListAdapter(Context context, List<PromptField> fields, PromptsListAdapter.OnItemClickListener itemClickListener) {
        this.context = context;
        this.fields = fields;
        this.itemClickListener = itemClickListener;
        this.errorPositionList = new ArrayList<>();

    }

    @NonNull
    @Override
    public PromptsListAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View listItem = LayoutInflater.from(context).inflate(R.layout.userentry_list_item, parent, false);
        return new MyViewHolder(listItem);
    }

    @Override
    public void onBindViewHolder(@NonNull PromptsListAdapter.MyViewHolder holder, int position) {

        holder.tvPromptQuestion.setVisibility(View.VISIBLE);
        holder.etPromptAnswer.setVisibility(View.VISIBLE);
        holder.tvPromptQuestion.setHint(fields.get(position).question);

        filterForPrompts(holder.etPromptAnswer,position );

        if(errorPositionList!=null && errorPositionList.size()>0){
            if(errorPositionList.contains(position)){
                holder.missingTextRedBox.setVisibility(View.VISIBLE);
            }
            else{
                holder.missingTextRedBox.setVisibility(View.GONE);
            }
        }
        else{
            holder.missingTextRedBox.setVisibility(View.GONE);
        }

        // The box is written only when the stored answer is non-empty.
        if(fields.get(position).answer!=null && !fields.get(position).answer.isEmpty()){
            holder.etPromptAnswer.setText(fields.get(position).answer);
        }

        item = fields.get(position);
        holder.bind(itemClickListener);

    }

    private void filterForPrompts(TextInputEditText text, int position) {
        // Only an exact "N" selects numeric cleaning; any other value, including a lowercase "n",
        // maps to "A".
        String fieldsDataType =  !"N".contentEquals(fields.get(position).dataType)
                ? "A"
                : "N";
        
        // setFilters replaces any earlier filters, so a recycled box keeps only the current
        // field's maxLength.
        text.setFilters(new InputFilter[]{new InputFilter.LengthFilter(fields.get(position).maxLength)});
        // Numeric fields also use a plain text input type; letters are removed only by the numeric
        // watcher's trimming.
        text.setInputType(InputType.TYPE_CLASS_TEXT);
        setUpFilterForNumOrTxt(fieldsDataType, text,position );

    }

    private void setUpFilterForNumOrTxt(String fieldsDataType, TextInputEditText text, int position) {
        if(fieldsDataType.equalsIgnoreCase("N")){
            setUpFiltersForNumbers(text,position, fieldsDataType);
        }
        else{
            setUpFilterForAlphaNumeric(text, position, fieldsDataType);
        }
    }

    /**
     * The watcher is stored with et_prompt_answer as the tag key. Removing the previous watcher
     * first leaves each box running exactly one watcher after every rebind.
     */
    private void replaceWatcher(TextInputEditText text, TextWatcher watcher) {
        Object old = text.getTag(R.id.et_prompt_answer);
        if (old instanceof TextWatcher) {
            text.removeTextChangedListener((TextWatcher) old);
        }
        text.addTextChangedListener(watcher);
        text.setTag(R.id.et_prompt_answer, watcher);
    }

    private void setUpFilterForAlphaNumeric(TextInputEditText text, int position, String fieldsDataType) {
        replaceWatcher(text, new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {


            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {


            }

            public void afterTextChanged(Editable editable) {
                // remove leading whitespace
                int i = 0;
                while (i < editable.length() && Character.isWhitespace(editable.charAt(i))) { i++; }
                // Strips the leading whitespace counted above; for example, "  ab" becomes "ab".
                editable.replace(0, i, "");
                // keep at most one trailing whitespace character
                int j;
                // Steps back while the last two characters are both whitespace. For "ab   " it
                // stops at j = 3 and the text becomes "ab ", keeping one trailing space.
                for (j = editable.length(); j > 1; j--) {
                    if (!Character.isWhitespace(editable.charAt(j - 1)) || !Character.isWhitespace(editable.charAt(j - 2))) {
                        break;
                    }
                }

                editable.replace(j, editable.length(), "");
            }
        });

    }

    private void setUpFiltersForNumbers(TextInputEditText etPromptAnswer, int position, String fieldsDataType) {
        replaceWatcher(etPromptAnswer, new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {


            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {


            }

            public void afterTextChanged(Editable editable) {
                // remove leading whitespace and letters
                int i = 0;

                // Counts leading whitespace and letters together; for example, "ab12" loses its
                // first two characters and becomes "12".
                while (i < editable.length() && (Character.isWhitespace(editable.charAt(i)) || Character.isLetter(editable.charAt(i)))) { i++;}
                String before = editable.toString();
                editable.replace(0, i, "");
                String after = editable.toString();
                // When anything was removed, the cleaned text is set again and the cursor is moved
                // to its end.
                if(!before.equalsIgnoreCase(after)){
                    etPromptAnswer.setText(after);
                    etPromptAnswer.setSelection(after.length());
                }

                // strip trailing letters and repeated trailing whitespace
                int j;
                for (j = editable.length(); j > 1; j--) {
                    // Steps back while the last two characters are both whitespace or either of
                    // them is a letter. For "12ab" it stops at j = 2, giving "12". For "1a2" it
                    // reaches j = 1, giving "1", so a letter in the middle cuts off the rest. j
                    // never drops below 1, so this loop never removes the first character.
                    if ((!Character.isWhitespace(editable.charAt(j - 1)) || !Character.isWhitespace(editable.charAt(j - 2))) && !Character.isLetter(editable.charAt(j - 1)) && !Character.isLetter(editable.charAt(j - 2))) {
                        break;
                    }
                }

                String firstBefore = editable.toString();
                editable.replace(j, editable.length(), "");
                String firstAfter = editable.toString();
                if(!firstBefore.equalsIgnoreCase(firstAfter)){
                    etPromptAnswer.setText(firstAfter);
                    etPromptAnswer.setSelection(firstAfter.length());
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return  fields.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        public TextInputLayout tvPromptQuestion;
        public TextInputEditText etPromptAnswer;
        public TextView missingTextRedBox;


        public MyViewHolder(@NonNull View itemView) {
            super(itemView);

            tvPromptQuestion = itemView.findViewById(R.id.tv_prompt_question);
            etPromptAnswer = itemView.findViewById(R.id.et_prompt_answer);
            missingTextRedBox = itemView.findViewById(R.id.userEntry_redColor_box);


        }

        public void bind(final PromptsListAdapter.OnItemClickListener itemClickListener) {
        }
    }

    public PromptField getField() {
        return item;
    }

    public PromptField getItemAtPosition(int position){
        return fields.get(position);

    }
    @Override
    public long getItemId(int position) {
        // Returns the field's own id; RecyclerView relies on it only when stable ids are enabled.
        return fields.get(position).id;
    }


    public void setFieldList(List<PromptField> fields){
        this.fields = fields;
        notifyDataSetChanged();
    }

    /**
     * The positions are compared against adapter positions during binding, so they must match the
     * current field list.
     */
    public void setErrorList(ArrayList<Integer> errorPositionList){
        this.errorPositionList = errorPositionList;
        notifyDataSetChanged();
    }

    public interface OnItemClickListener {
        void onEditFocus(View v, boolean hasFocus);
    }
}
