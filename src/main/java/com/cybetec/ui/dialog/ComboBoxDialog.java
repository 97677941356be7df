/*
 * Dialog listing titled choices as clickable rows and reporting the picked row's value. Each row's
 * TextView carries its item's value as a tag, and onClick passes that tag to the listener and then
 * cancels the dialog.
 */
package com.cybetec.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cybetec.R;

import java.util.List;

public class ComboBoxDialog extends Dialog implements View.OnClickListener {
    private final OnValueSelectListener mListener;

    public ComboBoxDialog(Context context, String title, List<ComboItem> items,OnValueSelectListener listener) {
        super(context);
        mListener = listener;
        // Clears the window's default background so only the layout's own drawing shows.
        getWindow().setBackgroundDrawable(null);
        setContentView(R.layout.dialog_combobox);

        View divider = findViewById(R.id.dialog_title_divider);

        TextView titleView = (TextView) findViewById(R.id.dialog_title);
        // A null or empty title hides both the title and its divider.
        if (TextUtils.isEmpty(title)){
            titleView.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        }else
            titleView.setText(title);
        LinearLayout itemsContainer = (LinearLayout)findViewById(R.id.dialog_items_container);
        for (int i=0;i< items.size();i++){
            ComboItem item = items.get(i);
            View v = LayoutInflater.from(context).inflate(R.layout.dialog_combobox_item,null);
            TextView textView = (TextView) v.findViewById(R.id.dialog_item_text);
            View itemDivider = v.findViewById(R.id.dialog_item_divider);
            textView.setText(item.title);
            textView.setOnClickListener(this);
            textView.setTag(item.value);
            // Dividers go between rows only, e.g. three items show dividers under the first two.
            itemDivider.setVisibility((i<items.size()-1)?View.VISIBLE:View.GONE);
            itemsContainer.addView(v);
        }
    }

    @Override
    public void onClick(View v) {
        // A row whose value is null closes the dialog without notifying the listener; cancel
        // rather than dismiss also runs any cancel listener.
        if (v.getTag()!=null)
            mListener.onSelect(v.getTag());

        cancel();
    }

    public interface OnValueSelectListener {
        void onSelect(Object value);
    }

    /**
     * Title shown in a row and the value handed back when it is chosen; the value may be any
     * object.
     */
    public static class ComboItem{
    String title;
    Object value;

    public ComboItem(String title, Object value) {
        this.title = title;
        this.value = value;
    }
}
}
