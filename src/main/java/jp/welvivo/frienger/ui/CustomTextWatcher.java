/*
 * Keeps bold formatting in step with the owning CustomEditText's enableBold flag while the user
 * types. onTextChanged styles the inserted range, and afterTextChanged then checks the character
 * before the cursor. Each adds a bold span when bold is on and none is present. When bold is off,
 * each cuts the bold span it found around the new text.
 */
package jp.welvivo.frienger.ui;

import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;

import jp.welvivo.frienger.utils.Log;

public class CustomTextWatcher implements TextWatcher
{
	private CustomEditText	editText;

	public CustomTextWatcher(CustomEditText editText)
	{
		this.editText = editText;
	}

	@Override
	public void afterTextChanged(Editable s)
	{
		// Selection start is -1 when there is no selection; it is clamped to 0, which skips the
		// work because no character comes before the cursor.
		int position = Selection.getSelectionStart(CustomTextWatcher.this.editText.getText());
		if (position < 0)
		{
			position = 0;
		}
		if (position > 0)
		{
			CharacterStyle[] c = s.getSpans(position - 1, position, CharacterStyle.class);

			StyleSpan currentPlacedSpan = null;
			// If several bold spans touch the character, the last one returned is used.
			for (int i = 0; i < c.length; i++)
			{
				if (c[i] instanceof StyleSpan)
				{
					if (((StyleSpan) (c[i])).getStyle() == 1)
					{
						currentPlacedSpan = ((StyleSpan) (c[i]));
					}
				}
			}
			if (editText.isEnableBold() && currentPlacedSpan == null)
			{
				Log.printLog(2, "start bold from " + position);
				// Covers only the character just typed, inclusive at both ends so further typing
				// grows it; with bold on and the cursor at 5, the span covers 4..5.
				s.setSpan(new StyleSpan(1), position - 1, position, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			}
			else if (!editText.isEnableBold() && currentPlacedSpan != null)
			{
				int boldstart = s.getSpanStart(currentPlacedSpan);
				int boldend = s.getSpanEnd(currentPlacedSpan);

				s.removeSpan(currentPlacedSpan);
				Log.printLog(2, "boldstart: " + boldstart + ";position: " + position + ";boldend: " + boldend);
				// The bold parts on each side are added back, so only the character before the
				// cursor loses bold.
				if (boldstart <= position - 1)
				{

					s.setSpan(new StyleSpan(1), boldstart, position - 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
				}
				if (boldend > position)
				{
					s.setSpan(new StyleSpan(1), position, boldend, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
				}

			}
		}

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	public CustomEditText getEditText()
	{
		return editText;
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		Editable sb = editText.getEditableText();
		// start..start+count is the text just inserted; spans touching it are found, including a
		// span the insertion landed inside.
		CharacterStyle[] c = sb.getSpans(start, start + count, CharacterStyle.class);

		StyleSpan currentPlacedSpan = null;
		for (int i = 0; i < c.length; i++)
		{
			if (c[i] instanceof StyleSpan)
			{
				if (((StyleSpan) (c[i])).getStyle() == 1)
				{
					currentPlacedSpan = ((StyleSpan) (c[i]));
				}
			}
		}
		if (editText.isEnableBold() && currentPlacedSpan == null)
		{
			Log.printLog(2, "on text changed; start bold from " + start);
			sb.setSpan(new StyleSpan(1), start, start + count, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		}
		else if (!editText.isEnableBold() && currentPlacedSpan != null)
		{
			int boldstart = sb.getSpanStart(currentPlacedSpan);
			int boldend = sb.getSpanEnd(currentPlacedSpan);

			sb.removeSpan(currentPlacedSpan);
			Log.printLog(2, "on text changed; boldstart: " + boldstart + ";edittext: " + start + ";" + (start + count) + ";boldend: "
					+ boldend);
			// Splits the run around the insertion. With bold 0..10, bold off and one character
			// typed at 5, the span first grows to 0..11 and then becomes 0..5 and 6..11.
			if (boldstart <= start)
			{
				sb.setSpan(new StyleSpan(1), boldstart, start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			if (boldend > (start + count))
			{
				sb.setSpan(new StyleSpan(1), (start + count), boldend, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}

		}

	}

	public void setEditText(CustomEditText editText)
	{
		this.editText = editText;
	}

}
