/*
 * A frame that shows an operator's name and an availability label. The two TextViews are found in
 * onFinishInflate, and init then fills them from an Operator model, so init must follow inflation.
 */
package com.dalveria.PureChat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dalveria.PureChat.R;
import com.dalveria.PureChat.api.models.Operator;

public class WidgetOpItemView extends FrameLayout {

    private TextView mWidgetName;
    private TextView mAvailableView;

    public WidgetOpItemView(Context context) {
        super(context);
    }

    public WidgetOpItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WidgetOpItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mWidgetName = findViewById(R.id.name);
        mAvailableView = findViewById(R.id.available);
    }

    /**
     * operator.available picks the label text and its background together, so they always match:
     * true gives available on available_background, and false gives unavailable on
     * unavailable_background.
     */
    public void init(Operator operator) {
        mWidgetName.setText(operator.name);

        int resIdBackground = operator.available ? R.drawable.available_background : R.drawable.unavailable_background;
        int stringId = operator.available ? R.string.available : R.string.unavailable;

        mAvailableView.setText(stringId);
        mAvailableView.setBackgroundResource(resIdBackground);
    }
}
