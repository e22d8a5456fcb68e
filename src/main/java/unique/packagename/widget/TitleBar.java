/*
 * Title bar that inflates R.layout.title_bar, shows a label and finishes the hosting activity when
 * its back image is tapped. The label comes from the first attribute of the TitleBar styleable
 * when the view is created from XML, and can be read or replaced later.
 */
package unique.packagename.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import unique.packagename.R;

public class TitleBar extends RelativeLayout {

	TextView labelView;
	
	public TitleBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
		TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.TitleBar);
		// Index 0 is the first attribute of R.styleable.TitleBar; if it is not set, getString
		// returns null.
		String label = styledAttributes.getString(0);
		styledAttributes.recycle();
		setLabel(label);
	}
	
	public TitleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.TitleBar);
		initView(context);
		String label = styledAttributes.getString(0);
		styledAttributes.recycle();
		setLabel(label);
	}

	/**
	 * Without attributes no label is set, so the label view keeps what the layout gives it.
	 */
	public TitleBar(Context context) {
		super(context);
		initView(context);
	}

	private void initView(final Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.title_bar, this);
		
		ImageView back = (ImageView)findViewById(R.id.title_back_btn);
		labelView = (TextView)findViewById(R.id.title_label);
		
		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				((Activity)context).finish();
			}
		});
	}

	public void setLabel (String label) {
		labelView.setText(label);
	}
	
	public String getLabel () {
		return labelView.getText().toString();
	}
}
