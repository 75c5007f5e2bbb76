/*
 * A card that shows a widget's name and an availability label. The two TextViews are found in
 * onFinishInflate, and init then fills them from a Widget model, so init must follow inflation.
 */
package com.dalveria.PureChat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.dalveria.PureChat.R;
import com.dalveria.PureChat.api.models.Widget;

public class WidgetItemView extends CardView {

    private TextView mWidgetName;
    private TextView mAvailableView;

    public WidgetItemView(Context context) {
        super(context);
    }

    public WidgetItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WidgetItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mWidgetName = findViewById(R.id.name);
        mAvailableView = findViewById(R.id.available);
    }

    /**
     * widgetAvailable picks the label text and its background together, so they always match: true
     * gives available on available_background, and false gives unavailable on
     * unavailable_background.
     */
    public void init(Widget widget) {
        mWidgetName.setText(widget.name);

        int resIdBackground = widget.widgetAvailable ? R.drawable.available_background : R.drawable.unavailable_background;
        int stringId = widget.widgetAvailable ? R.string.available : R.string.unavailable;

        mAvailableView.setText(stringId);
        mAvailableView.setBackgroundResource(resIdBackground);
    }
}
