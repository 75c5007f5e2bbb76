/*
 * A TableRow that shows one labelled line of three integer statistics. Its four TextViews are
 * found by id in onFinishInflate, so setData works only on a row inflated from a layout that
 * contains those ids.
 */
package com.dalveria.PureChat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TableRow;
import android.widget.TextView;

import com.dalveria.PureChat.R;

public class StatRow extends TableRow {

    TextView mNameCol;
    TextView mStatCol1;
    TextView mStatCol2;
    TextView mStatCol3;

    public StatRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StatRow(Context context) {
        super(context);
    }

    /**
     * nameRes is a string resource id, while each stat is shown as its plain decimal text, so 42
     * becomes "42".
     */
    public void setData(int nameRes, int stat1, int stat2, int stat3) {
        mNameCol.setText(nameRes);
        mStatCol1.setText(Integer.toString(stat1));
        mStatCol2.setText(Integer.toString(stat2));
        mStatCol3.setText(Integer.toString(stat3));
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        mNameCol = findViewById(R.id.stat_label);
        mStatCol1 = findViewById(R.id.stat_col_1);
        mStatCol2 = findViewById(R.id.stat_col_2);
        mStatCol3 = findViewById(R.id.stat_col_3);
    }
}
