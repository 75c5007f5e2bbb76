/*
 * A dialog title text view that re-lays itself out when its text is cut off. After the normal
 * measure, it checks whether the last line ends in an ellipsis. If so, it allows two lines and
 * switches to the medium text-appearance size, then measures again.
 */
package com.dalveria.PureChat.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Layout;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

import com.dalveria.PureChat.R;

public class DialogTitle extends AppCompatTextView {

	public DialogTitle(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public DialogTitle(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DialogTitle(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		final Context context = getContext();

		final Layout layout = getLayout();
		if (layout != null) {
			final int lineCount = layout.getLineCount();
			if (lineCount > 0) {
				// A non-zero ellipsis count on the last line means the text did not fit.
				final int ellipsisCount = layout.getEllipsisCount(lineCount - 1);
				if (ellipsisCount > 0) {
					setSingleLine(false);
					setMaxLines(2);

					final TypedArray a = context
							.obtainStyledAttributes(null, R.styleable.TextAppearance,
									android.R.attr.textAppearanceMedium,
									android.R.style.TextAppearance_Medium);
					// Reads the text size from TextAppearance.Medium; a result of 0 means none was
					// found, and the current size is kept.
					final int textSize = a.getDimensionPixelSize(R.styleable.TextAppearance_android_textSize, 0);
					if (textSize != 0) {
						setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
					}
					a.recycle();

					// Measuring again is needed because the line limit and text size have just
					// changed.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
		}
	}
}
