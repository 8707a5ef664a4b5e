// Stand-in for the small picker library's three-level options picker: a dialog with three lists side by side (first
// level, second level of the picked first, third level of the picked second); the picked row of each list shows in
// the "picked" colour; the confirm button reports the three picked indices. Items show getPickerViewText() when they
// are IPickerViewData, else toString().
package com.bigkoo.pickerview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bigkoo.pickerview.model.IPickerViewData;

import java.util.Collections;
import java.util.List;

public class OptionsPickerView {
    public interface OnOptionsSelectListener {
        void onOptionsSelect(int options1, int options2, int options3, View v);
    }

    public static class Builder {
        private final Context context;
        private final OnOptionsSelectListener listener;
        private int pickedColor = Color.BLACK;
        private int otherColor = Color.GRAY;
        private int textSizeSp = 18;

        public Builder(Context context, OnOptionsSelectListener listener) {
            this.context = context;
            this.listener = listener;
        }

        /** Text colour of the picked rows. */
        public Builder setTextColorCenter(int color) {
            pickedColor = color;
            return this;
        }

        /** Text colour of the other rows. */
        public Builder setTextColorOut(int color) {
            otherColor = color;
            return this;
        }

        /** Text size in sp. */
        public Builder setContentTextSize(int size) {
            textSizeSp = size;
            return this;
        }

        public OptionsPickerView build() {
            return new OptionsPickerView(this);
        }
    }

    private final Builder builder;
    private final ListView[] columns = new ListView[3];
    private final int[] picked = new int[3];
    private List<?> level1 = Collections.emptyList();
    private List<? extends List<?>> level2 = Collections.emptyList();
    private List<? extends List<? extends List<?>>> level3 = Collections.emptyList();

    private OptionsPickerView(Builder builder) {
        this.builder = builder;
    }

    public void setPicker(List<?> options1, List<? extends List<?>> options2, List<? extends List<? extends List<?>>> options3) {
        level1 = options1;
        level2 = options2;
        level3 = options3;
    }

    public void show() {
        final LinearLayout content = new LinearLayout(builder.context);
        for (int i = 0; i < columns.length; i++) {
            final int column = i;
            columns[i] = new ListView(builder.context);
            columns[i].setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    pick(column, position);
                }
            });
            content.addView(columns[i], new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
        // Every show starts from the first row of each list; there is no setSelectOptions here to
        // preset a choice.
        pick(0, 0);
        // A plain dialog with three ListViews replaces the library's wheel views: rows scroll as a
        // list, and the picked row is marked only by its text colour.
        new AlertDialog.Builder(builder.context)
                .setView(content)
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        builder.listener.onOptionsSelect(picked[0], picked[1], picked[2], content);
                    }
                })
                .show();
    }

    /** Picks a row; the lists to its right start again at their first row. */
    private void pick(int column, int position) {
        picked[column] = position;
        for (int i = column + 1; i < picked.length; i++) {
            picked[i] = 0;
        }
        List<?> cities = level2.size() > picked[0] ? level2.get(picked[0]) : Collections.emptyList();
        List<? extends List<?>> areas = level3.size() > picked[0] ? level3.get(picked[0]) : Collections.<List<?>>emptyList();
        List<?>[] lists = {level1, cities, areas.size() > picked[1] ? areas.get(picked[1]) : Collections.emptyList()};
        for (int i = column; i < lists.length; i++) {
            fill(i, lists[i]);
        }
    }

    private void fill(final int column, List<?> items) {
        columns[column].setAdapter(new ArrayAdapter<Object>(builder.context, android.R.layout.simple_list_item_1, items.toArray()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                Object item = getItem(position);
                view.setText(item instanceof IPickerViewData ? ((IPickerViewData) item).getPickerViewText() : String.valueOf(item));
                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, builder.textSizeSp);
                view.setTextColor(position == picked[column] ? builder.pickedColor : builder.otherColor);
                return view;
            }
        });
        columns[column].setSelection(picked[column]);
    }
}
