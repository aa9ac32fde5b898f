/*
 * An EditText that checks its own content on demand. A validation attribute read from XML selects
 * no check, a non-empty check, or a non-empty valid-email check, and isValid runs that check,
 * shows or clears the error, and returns the result. setError is overridden so the icon shows as
 * the right compound drawable instead of inside the error popup, while the other three drawables
 * stay as they were.
 */
package com.brisatix.utilities.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Patterns;
import android.widget.EditText;

import com.brisatix.R;

public class EditTextWithValidation extends EditText {

	/**
	 * Built without attributes, so validation stays NO_VALIDATION and isValid always returns true.
	 */
	public EditTextWithValidation(Context context) {
		super(context);
	}

	public EditTextWithValidation(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(attrs);
	}

	public EditTextWithValidation(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(attrs);
	}

	@TargetApi(21)
	public EditTextWithValidation(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		readAttributes(attrs);
	}
	
	private enum Validation {
		NO_VALIDATION, VALIDATE_NORMAL, VALIDATE_EMAIL
	};

	private Validation validation = Validation.NO_VALIDATION;
	
	private int validationAttribute = 0;

	private void readAttributes(AttributeSet attrs) {
		final TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.EditTextWithValidation, 0, 0);
		try {
			validationAttribute = a.getInteger(R.styleable.EditTextWithValidation_validation, 0);
		} finally {
			// recycle runs in finally, so the TypedArray is released even when reading throws.
			a.recycle();
		}
		
		// 1 selects VALIDATE_NORMAL and 2 selects VALIDATE_EMAIL, while 0 or any other value keeps
		// NO_VALIDATION.
		if(validationAttribute == 1) {
			validation = Validation.VALIDATE_NORMAL;
		} else if(validationAttribute == 2){
			validation = Validation.VALIDATE_EMAIL;
		}
	}
	
	private boolean checkValidation() {
		boolean isValid = true;
		
		String totalError = "";
		
		switch(validation) {
		case VALIDATE_EMAIL:
			// An empty field reports only the empty-field message, and the email pattern is tried
			// only on non-empty text.
			if(this.getText().toString().isEmpty()) {
				totalError += getContext().getString(R.string.FIELD_CANT_BE_EMPTY) + "\n";
			} else if(!Patterns.EMAIL_ADDRESS.matcher(this.getText().toString()).matches()) {
				totalError += getContext().getString(R.string.EMAIL_NOT_VALID) + "\n";
			}
			break;
		case VALIDATE_NORMAL:
			if(this.getText().toString().isEmpty()) {
				totalError += getContext().getString(R.string.FIELD_CANT_BE_EMPTY) + "\n";
			}
			break;
		default:
			// Do nothing...
			break;
		
		}
		
		// A non-empty message sets the error with the negative-tick icon, and an empty one clears
		// any earlier error.
		if(!totalError.isEmpty()) {
			setError(totalError, getContext().getResources().getDrawable(R.drawable.icon_negative_tick));
			isValid = false;
		} else {
			setError(null);
		}
		
		return isValid;
	}
	
	@Override
	public void setError(CharSequence error, Drawable icon) {
		super.setError(error, null); // Don't let editText draw icon
		// Indexes 0 to 3 are left, top, right and bottom, and only the right slot changes: it gets
		// the icon when an error is set and nothing when it is cleared.
		Drawable currentDrawables[] = getCompoundDrawables();
		if(error != null) {
			setCompoundDrawablesWithIntrinsicBounds(
                    currentDrawables[0],
                    currentDrawables[1],
                    icon,
                    currentDrawables[3]);
		} else {
			setCompoundDrawablesWithIntrinsicBounds(
                    currentDrawables[0],
                    currentDrawables[1],
                    null,
                    currentDrawables[3]);
		}
	}
	
	public boolean isValid() {
		return checkValidation();
	}
	
	
	

}
