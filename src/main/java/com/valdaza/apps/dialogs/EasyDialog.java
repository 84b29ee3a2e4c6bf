/*
 * Builds a Dialog's whole layout in code from a Builder holding every setting; rebuild makes a
 * vertical LinearLayout, adds each section only when its Builder field is set, and keeps
 * references to the views later methods update. The Builder stays attached to the dialog, so its
 * setters can be called again through getBuilder and rebuild run to redraw. Message, icon and
 * progress views can also be changed in place through the dialog's own setters and getters. List
 * clicks go to the multi-choice listener when one is set, otherwise to the plain item listener.
 */
package com.valdaza.apps.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * A dialog put together by its {@link Builder}: title with icon, message, edit text, custom view,
 * list, progress bars, check box and two buttons, each shown only when set. A button does not
 * dismiss the dialog by itself; its listener decides.
 */
public class EasyDialog extends Dialog {

	/**
	 * Theme ids passed to Dialog's constructor; the one-argument Builder uses THEME_DEFAULT.
	 */
	public static final int THEME_DEFAULT = android.R.style.Theme_Dialog;
	public static final int THEME_HOLO = android.R.style.Theme_Holo_Light_Dialog;

	/**
	 * Ready-made button listener that only closes the dialog, for buttons that have nothing else
	 * to do.
	 */
	public static final DialogInterface.OnClickListener DIALOG_DISMISS_LISTENER = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	};

	/**
	 * Orders by label ignoring case; String.valueOf turns a null label into the text "null", so
	 * such an item sorts among the n's instead of throwing.
	 */
	public static final Comparator<ListItem> LIST_ITEM_COMPARATOR = new Comparator<ListItem>() {
		@Override
		public int compare(ListItem lhs, ListItem rhs) {
			return String.valueOf(lhs.label).compareToIgnoreCase(String.valueOf(rhs.label));
		}
	};

	/**
	 * One list row; on each multi-choice click checked is flipped in place, so the caller's own
	 * ListItem objects hold the current choices.
	 */
	public static class ListItem {
		public Drawable icon;
		public String label;
		public String subLabel;
		public Object data;
		public boolean checked;

		public ListItem() {
		}

		public ListItem(Drawable icon, String label) {
			this.icon = icon;
			this.label = label;
		}

		public ListItem(String label, boolean checked) {
			this.label = label;
			this.checked = checked;
		}
	}

	/**
	 * Kept after construction so rebuild and setMessage read and write the same settings.
	 */
	private final Builder mBuilder;
	private ImageView mTitleIcon;
	private TextView mMessageText;
	private TextView mIndeterminateProgressText;
	private ProgressBar mHorizontalProgress;
	private TextView mHorizontalProgressText;
	private EasyDialogListAdapter mAdapter;

	private EasyDialog(Builder builder) {
		super(builder.mContext, builder.mTheme);
		mBuilder = builder;
		// Must come before rebuild, since a window feature can't be requested after
		// setContentView; the title bar built in rebuild takes the framework title's place.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCanceledOnTouchOutside(builder.mCanceledOnTouchOutside);
		setCancelable(builder.mCancelable);
		setOnCancelListener(builder.mOnCancelListener);
		rebuild();
	}

	/**
	 * Lays the dialog out anew from its builder, after the builder was changed.
	 */
	public void rebuild() {
		// Each call makes all-new views and replaces the content, so view references taken from an
		// earlier call, such as a returned message view, no longer show on screen.
		final Builder b = mBuilder;
		final Context context = getContext();
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		// 8 dp in pixels: a density of 2.0 gives 16; the cast drops any fraction, so 1.33 × 8 =
		// 10.64 becomes 10.
		int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
		root.setPadding(pad, pad, pad, pad);

		LinearLayout titleBar = new LinearLayout(context);
		mTitleIcon = new ImageView(context);
		mTitleIcon.setImageDrawable(b.mIcon);
		mTitleIcon.setVisibility(b.mIcon == null ? View.GONE : View.VISIBLE);
		titleBar.addView(mTitleIcon);
		TextView title = new TextView(context);
		title.setText(b.mTitle);
		title.setTextSize(20);
		title.setPadding(pad, 0, pad, 0);
		titleBar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		if (b.mTitleBarProgress) {
			titleBar.addView(new ProgressBar(context, null, android.R.attr.progressBarStyleSmall));
		}
		// Hidden only when both title and icon are null; a title bar progress alone doesn't keep
		// it visible.
		titleBar.setVisibility(b.mTitle == null && b.mIcon == null ? View.GONE : View.VISIBLE);
		root.addView(titleBar);

		mMessageText = new TextView(context);
		mMessageText.setText(b.mMessage);
		mMessageText.setVisibility(b.mMessage == null ? View.GONE : View.VISIBLE);
		root.addView(mMessageText);

		// The edit text appears only when a watcher is set; text and hint without a watcher are
		// dropped. The watcher is added before setText, so it hears the initial text too.
		if (b.mEditTextWatcher != null) {
			EditText editText = new EditText(context);
			editText.addTextChangedListener(b.mEditTextWatcher);
			editText.setText(b.mEditText);
			editText.setHint(b.mEditTextHint);
			root.addView(editText);
		}

		if (b.mView != null) {
			// A view can have one parent, and after a first rebuild the custom view still sits in
			// the old root, so it is detached first or addView would throw IllegalStateException.
			if (b.mView.getParent() != null) {
				((ViewGroup) b.mView.getParent()).removeView(b.mView);
			}
			root.addView(b.mView);
		}

		if (b.mListItems != null) {
			ListView listView = new ListView(context);
			// The caller's list is handed over as is, so the check flips below change the caller's
			// ListItem objects.
			mAdapter = new EasyDialogListAdapter(context, b.mListItems, b.mListType);
			listView.setAdapter(mAdapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Multi-choice wins when both listeners are set; setItems and
					// setMultiChoiceItems each leave the other's listener in place, so calling
					// both keeps both.
					if (b.mMultiChoiceListener != null) {
						ListItem item = mAdapter.getItem(position);
						item.checked = !item.checked;
						mAdapter.notifyDataSetChanged();
						b.mMultiChoiceListener.onClick(EasyDialog.this, position, item.checked);
					} else if (b.mItemsListener != null) {
						b.mItemsListener.onClick(EasyDialog.this, position);
					}
				}
			});
			// Zero height with weight 1 gives the list the space left over by the other sections.
			root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		}

		// Created even when not shown, so the getter never returns null; text set on it then has
		// no visible effect.
		mIndeterminateProgressText = new TextView(context);
		if (b.mIndeterminateText != null) {
			LinearLayout row = new LinearLayout(context);
			row.addView(new ProgressBar(context));
			mIndeterminateProgressText.setText(b.mIndeterminateText);
			mIndeterminateProgressText.setPadding(pad, 0, 0, 0);
			row.addView(mIndeterminateProgressText);
			root.addView(row);
		}

		// Likewise always created, so setProgress and incrementProgress can be called without a
		// horizontal progress having been set, though the bar they change is then not in the
		// layout.
		mHorizontalProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		mHorizontalProgressText = new TextView(context);
		if (b.mHorizontalText != null) {
			mHorizontalProgress.setIndeterminate(b.mHorizontalIndeterminate);
			mHorizontalProgress.setMax(b.mHorizontalMax);
			mHorizontalProgress.setProgress(b.mHorizontalProgress);
			mHorizontalProgressText.setText(b.mHorizontalText);
			root.addView(mHorizontalProgress);
			root.addView(mHorizontalProgressText);
		}

		// A text id of 0 means no check box, as with the buttons; 0 is never a valid resource id.
		if (b.mCheckBoxText != 0) {
			CheckBox checkBox = new CheckBox(context);
			checkBox.setText(b.mCheckBoxText);
			checkBox.setChecked(b.mCheckBoxChecked);
			checkBox.setOnCheckedChangeListener(b.mCheckBoxListener);
			root.addView(checkBox);
		}

		LinearLayout buttons = new LinearLayout(context);
		// Negative is added first, so it sits left of positive, each taking equal width.
		addButton(buttons, b.mNegativeText, b.mNegativeListener, DialogInterface.BUTTON_NEGATIVE);
		addButton(buttons, b.mPositiveText, b.mPositiveListener, DialogInterface.BUTTON_POSITIVE);
		root.addView(buttons);

		setContentView(root);
	}

	private void addButton(LinearLayout buttons, int text, final DialogInterface.OnClickListener listener,
			final int which) {
		// No text id means no button; a button with text but a null listener just closes the
		// dialog.
		if (text == 0) {
			return;
		}
		Button button = new Button(getContext());
		button.setText(text);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					// The listener gets this dialog and BUTTON_NEGATIVE or BUTTON_POSITIVE, and
					// must dismiss the dialog itself if it should close.
					listener.onClick(EasyDialog.this, which);
				} else {
					dismiss();
				}
			}
		});
		buttons.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
	}

	public Builder getBuilder() {
		return mBuilder;
	}

	public ListItem getListItem(int position) {
		// Valid only once a list was set; mAdapter stays null otherwise.
		return mAdapter.getItem(position);
	}

	public void setMessage(int resId) {
		// Also written to the builder, so a later rebuild keeps the new message.
		mBuilder.mMessage = getContext().getString(resId);
		mMessageText.setText(resId);
		mMessageText.setVisibility(View.VISIBLE);
	}

	public TextView getMessageText() {
		return mMessageText;
	}

	public ImageView getTitleIcon() {
		return mTitleIcon;
	}

	public ProgressBar getHorizontalProgress() {
		return mHorizontalProgress;
	}

	public TextView getIndeterminateProgressText() {
		return mIndeterminateProgressText;
	}

	public void setProgress(int max, int progress) {
		// Clears indeterminate mode first so the bar shows the values set here.
		mHorizontalProgress.setIndeterminate(false);
		mHorizontalProgress.setMax(max);
		mHorizontalProgress.setProgress(progress);
	}

	public void updateProgress(int max, int progress, String text) {
		setProgress(max, progress);
		mHorizontalProgressText.setText(text);
	}

	public void incrementProgress() {
		// Steps by one from the progress last set; ProgressBar stops at the max.
		mHorizontalProgress.incrementProgressBy(1);
	}

	public static class Builder {

		private final Context mContext;
		private final int mTheme;
		private CharSequence mTitle;
		private CharSequence mMessage;
		private Drawable mIcon;
		private View mView;
		/**
		 * Both cancel flags start true, so back and a touch outside close the dialog unless turned
		 * off.
		 */
		private boolean mCancelable = true;
		private boolean mCanceledOnTouchOutside = true;
		private DialogInterface.OnCancelListener mOnCancelListener;
		/**
		 * Button text ids stay 0 until a button is set, which addButton reads as no button.
		 */
		private int mPositiveText;
		private DialogInterface.OnClickListener mPositiveListener;
		private int mNegativeText;
		private DialogInterface.OnClickListener mNegativeListener;
		private List<ListItem> mListItems;
		private int mListType;
		private DialogInterface.OnClickListener mItemsListener;
		private DialogInterface.OnMultiChoiceClickListener mMultiChoiceListener;
		private String mEditText;
		private String mEditTextHint;
		private TextWatcher mEditTextWatcher;
		private int mCheckBoxText;
		private boolean mCheckBoxChecked;
		private CompoundButton.OnCheckedChangeListener mCheckBoxListener;
		private boolean mTitleBarProgress;
		private String mIndeterminateText;
		private String mHorizontalText;
		private boolean mHorizontalIndeterminate;
		/**
		 * Set only by setHorizontalProgress; setIndeterminateHorizontalProgress leaves them at
		 * their earlier values.
		 */
		private int mHorizontalMax;
		private int mHorizontalProgress;

		public Builder(Context context) {
			this(context, THEME_DEFAULT);
		}

		public Builder(Context context, int theme) {
			mContext = context;
			mTheme = theme;
		}

		public Builder setTitle(int resId) {
			return setTitle(mContext.getString(resId));
		}

		public Builder setTitle(CharSequence title) {
			mTitle = title;
			return this;
		}

		public Builder setMessage(int resId) {
			return setMessage(mContext.getString(resId));
		}

		public Builder setMessage(CharSequence message) {
			mMessage = message;
			return this;
		}

		public Builder setIcon(int resId) {
			return setIcon(mContext.getResources().getDrawable(resId));
		}

		public Builder setIcon(Drawable icon) {
			mIcon = icon;
			return this;
		}

		public Builder setView(View view) {
			mView = view;
			return this;
		}

		public Builder setCancelable(boolean cancelable) {
			mCancelable = cancelable;
			return this;
		}

		public Builder setCanceledOnTouchOutside(boolean cancel) {
			mCanceledOnTouchOutside = cancel;
			return this;
		}

		public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
			mOnCancelListener = listener;
			return this;
		}

		public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
			mPositiveText = textId;
			mPositiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
			mNegativeText = textId;
			mNegativeListener = listener;
			return this;
		}

		/**
		 * A click hands the item's position to the listener, with the dialog itself.
		 */
		public Builder setItems(List<ListItem> items, DialogInterface.OnClickListener listener) {
			mListItems = items;
			mListType = EasyDialogListAdapter.TYPE_ITEMS;
			mItemsListener = listener;
			return this;
		}

		public Builder setItems(String[] items, DialogInterface.OnClickListener listener) {
			// Plain labels with no icons, through the icon variant.
			return setItems(null, items, listener);
		}

		public Builder setItems(Drawable[] icons, String[] items, DialogInterface.OnClickListener listener) {
			List<ListItem> listItems = new ArrayList<ListItem>();
			for (int i = 0; i < items.length; i++) {
				// When icons is not null it must be at least as long as items, or this throws
				// ArrayIndexOutOfBoundsException.
				listItems.add(new ListItem(icons == null ? null : icons[i], items[i]));
			}
			return setItems(listItems, listener);
		}

		/**
		 * A click flips the item's check and hands its position and new state to the listener.
		 */
		public Builder setMultiChoiceItems(List<ListItem> items,
				DialogInterface.OnMultiChoiceClickListener listener) {
			mListItems = items;
			mListType = EasyDialogListAdapter.TYPE_MULTI_CHOICE;
			mMultiChoiceListener = listener;
			return this;
		}

		public Builder setEditText(String text, TextWatcher watcher) {
			return setEditText(text, null, watcher);
		}

		/**
		 * The watcher hears the text put in, then each change typed.
		 */
		public Builder setEditText(String text, String hint, TextWatcher watcher) {
			mEditText = text;
			mEditTextHint = hint;
			mEditTextWatcher = watcher;
			return this;
		}

		public Builder setCheckBox(int textId, boolean checked,
				CompoundButton.OnCheckedChangeListener listener) {
			mCheckBoxText = textId;
			mCheckBoxChecked = checked;
			mCheckBoxListener = listener;
			return this;
		}

		public Builder setTitleBarProgress(boolean show) {
			mTitleBarProgress = show;
			return this;
		}

		public Builder setIndeterminateProgress(int resId) {
			return setIndeterminateProgress(mContext.getString(resId));
		}

		public Builder setIndeterminateProgress(String text) {
			mIndeterminateText = text;
			return this;
		}

		public Builder setIndeterminateHorizontalProgress(String text) {
			mHorizontalText = text;
			mHorizontalIndeterminate = true;
			return this;
		}

		public Builder setHorizontalProgress(int max, int progress, String text) {
			mHorizontalText = text;
			mHorizontalIndeterminate = false;
			mHorizontalMax = max;
			mHorizontalProgress = progress;
			return this;
		}

		public EasyDialog create() {
			return new EasyDialog(this);
		}

		public EasyDialog show() {
			// The dialog is returned after showing so callers can keep it to update progress or
			// dismiss it later.
			EasyDialog dialog = create();
			dialog.show();
			return dialog;
		}
	}
}
