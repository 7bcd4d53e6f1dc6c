/*
 * Rich-text input that marks bold runs with bold StyleSpans, applies one AbsoluteSizeSpan across
 * the whole text, and turns text, bold ranges and size into a JSON string. Each constructor
 * attaches a CustomTextWatcher. On every edit, the watcher reads the enableBold flag to bold or
 * unbold new characters. onSelectionChanged recomputes that flag from the spans around the cursor,
 * so typing follows the style where the cursor sits. setEnableBold and setFontSize store their
 * value and then restyle the text at once through toggleStyle.
 */
package jp.welvivo.frienger.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.widget.EditText;

import java.util.ArrayList;

import jp.welvivo.frienger.utils.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomEditText extends EditText
{
	private ArrayList<Integer>	boldStartIndex	= new ArrayList<Integer>();
	private ArrayList<Integer>	boldEndIndex	= new ArrayList<Integer>();
	/**
	 * Stays null until setFontSize is called; getFontSizeValue and generateParseString treat null
	 * like Large.
	 */
	private FontSize			fontSize;
	private boolean				enableBold;
	private static final int	STYLE_BOLD			= 0;
	private static final int	STYLE_CHANGE_FONT_SIZE	= 1;
	/**
	 * Sizes are in dip, because the span is built with dip set to true, and getFontSizeValue picks
	 * one per FontSize. They are static and mutable, so changing one changes later size updates
	 * for every instance.
	 */
	public static int			smallSize				= 10;
	public static int			normalSize				= 14;
	public static int			largeSize				= 20;

	public enum FontSize
	{
		Small, Normal, Large
	}

	public CustomEditText(Context context)
	{
		super(context);
		addTextChangedListener(new CustomTextWatcher(this));
	}

	public CustomEditText(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		addTextChangedListener(new CustomTextWatcher(this));

	}

	public CustomEditText(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		addTextChangedListener(new CustomTextWatcher(this));

	}

	

	/**
	 * Changes spans in place on the live Editable from getText(). No text is edited, so the text
	 * watcher's change callbacks do not run.
	 */
	private void toggleStyle(int styleType)
	{
		switch (styleType)
		{
			case STYLE_BOLD:
				int tmpStart = 0;
				int tmpEnd = 0;
				int start = getSelectionStart();
				int end = getSelectionEnd();

				// A selection dragged backwards reports start after end; swapping keeps the range
				// ordered for getSpans and setSpan.
				if (start > end)
				{
					tmpStart = end;
					tmpEnd = start;
					start = tmpStart;
					end = tmpEnd;
				}

				// A collapsed selection leaves the text untouched; bold at the cursor is handled
				// by the watcher through enableBold.
				if (end > start)
				{

					Spannable str = getText();
					boolean alreadyHasSpan = false;
					StyleSpan[] ss1 = str.getSpans(start, end, StyleSpan.class);
					// getSpans returns every span touching the range, so a bold span reaching past
					// the selection is removed whole: with bold 0..10 and selection 3..6, all ten
					// characters become plain. Bold is added only when no bold span touched the
					// range, so the outcome depends on existing spans, not on the enableBold
					// value.
					for (int i = 0; i < ss1.length; i++)
					{
						if (ss1[i].getStyle() == Typeface.BOLD)
						{
							str.removeSpan(ss1[i]);
							alreadyHasSpan = true;
						}
					}
					if (!alreadyHasSpan)
					{
						// The end is inclusive, so characters typed right after the run extend it.
						str.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

					}
					// Setting the selection again triggers onSelectionChanged, which recomputes
					// enableBold from the updated spans.
					setSelection(start, end);

				}
				break;
			case STYLE_CHANGE_FONT_SIZE:
				int tmp = getText().length();
				Spannable sb1 = getText();
				Log.printLog(2, "change font size from 0to " + tmp);
				// Every size span is dropped first so that only one ever covers the text; the
				// whole current length then gets the new size.
				AbsoluteSizeSpan[] ss2 = sb1.getSpans(0, tmp, AbsoluteSizeSpan.class);
				for (int i = 0; i < ss2.length; i++)
				{
					sb1.removeSpan(ss2[i]);
				}
				int size = getFontSizeValue();
				sb1.setSpan(new AbsoluteSizeSpan(size, true), 0, tmp, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
				break;

		}

	}

	/**
	 * Builds an object with text, bold_indexes as a list of start/end pairs, and size. Offsets
	 * come from the live spans, so a bold run that the watcher split gives two entries. JSON
	 * failures are printed and the partly built object is still returned.
	 */
	public String generateParseString()
	{
		Spannable sb = getText();
		StyleSpan[] ss = sb.getSpans(0, getText().length(), StyleSpan.class);
		JSONObject jsonObject = new JSONObject();
		JSONArray jsonArray = new JSONArray();
		Log.printLog(2, "count of style span: " + ss.length + ";count of txt: " + getText().length());
		for (int i = 0; i < ss.length; i++)
		{

			if (ss[i].getStyle() == Typeface.BOLD)
			{
				Log.printLog(2, "bold style found");
				int start = sb.getSpanStart(ss[i]);
				int end = sb.getSpanEnd(ss[i]);
				if (start == -1 || end == -1)
				{
					continue;
				}
				try
				{
					JSONObject jsonBold = new JSONObject();
					Log.printLog(2, "bold start: " + start + ";bold end: " + end);
					jsonBold.put("start", start);
					jsonBold.put("end", end);
					jsonArray.put(jsonBold);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}

		Log.printLog(2, "bold text JSON: " + jsonArray.toString());
		try
		{
			jsonObject.put("text", getText().toString());
			jsonObject.put("bold_indexes", jsonArray);
			if (fontSize == FontSize.Small)
			{
				jsonObject.put("size", "small");
			}
			else if (fontSize == FontSize.Normal)
			{
				jsonObject.put("size", "normal");
			}
			else
			{
				jsonObject.put("size", "large");
			}

		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		Log.printLog(2, "result JSON: " + jsonObject.toString());
		return jsonObject.toString();

	}

	/**
	 * Produces the same JSON as the no-argument version, but ref is put in front of the text and
	 * each bold offset is shifted by its length. The indexes then point into the combined string:
	 * with a ref of length 4, a bold span 0..3 is written as 4..7.
	 */
	public String generateParseString(String ref)
	{
		Spannable sb = getText();
		StyleSpan[] ss = sb.getSpans(0, getText().length(), StyleSpan.class);
		JSONObject jsonObject = new JSONObject();
		JSONArray jsonArray = new JSONArray();
		Log.printLog(2, "count of style span: " + ss.length + ";count of txt: " + getText().length());
		for (int i = 0; i < ss.length; i++)
		{

			if (ss[i].getStyle() == Typeface.BOLD)
			{
				Log.printLog(2, "bold style found");
				int start = sb.getSpanStart(ss[i]) + ref.length();
				int end = sb.getSpanEnd(ss[i]) + ref.length();
				if (start == -1 || end == -1)
				{
					continue;
				}
				try
				{
					JSONObject jsonBold = new JSONObject();
					Log.printLog(2, "bold start: " + start + ";bold end: " + end);
					jsonBold.put("start", start);
					jsonBold.put("end", end);
					jsonArray.put(jsonBold);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}

		Log.printLog(2, "bold text JSON: " + jsonArray.toString());
		try
		{
			jsonObject.put("text", ref + getText().toString());
			jsonObject.put("bold_indexes", jsonArray);
			if (fontSize == FontSize.Small)
			{
				jsonObject.put("size", "small");
			}
			else if (fontSize == FontSize.Normal)
			{
				jsonObject.put("size", "normal");
			}
			else
			{
				jsonObject.put("size", "large");
			}

		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		Log.printLog(2, "result JSON: " + jsonObject.toString());
		return jsonObject.toString();

	}

	public ArrayList<Integer> getBoldEndIndex()
	{
		return boldEndIndex;
	}

	public ArrayList<Integer> getBoldStartIndex()
	{
		return boldStartIndex;
	}

	public FontSize getFontSize()
	{
		return fontSize;
	}

	/**
	 * With the default static values, Small gives 10, Normal gives 14, and Large or an unset
	 * (null) size gives 20.
	 */
	public int getFontSizeValue()
	{
		return fontSize == FontSize.Small ? smallSize : (fontSize == FontSize.Normal ? normalSize : largeSize);
	}

	public boolean isEnableBold()
	{
		return enableBold;
	}

	/**
	 * With a plain cursor (selStart > 0), the text counts as bold if the character just before the
	 * cursor lies in a bold span, which is the span the watcher extends. With a range, or a cursor
	 * at 0, it counts as bold only when one bold span covers the entire selection, so a half-bold
	 * selection reads as not bold. Style 1 is Typeface.BOLD.
	 */
	@Override
	public void onSelectionChanged(int selStart, int selEnd)
	{
		boolean haveBoldStyle = false;
		if (selStart > 0 && selStart == selEnd)
		{
			CharacterStyle[] c = getText().getSpans(selStart - 1, selStart, CharacterStyle.class);
			for (int i = 0; i < c.length; i++)
			{
				if (c[i] instanceof StyleSpan)
				{
					if (((StyleSpan) (c[i])).getStyle() == 1)
					{
						haveBoldStyle = true;
					}
				}
			}
		}
		else
		{
			CharacterStyle[] c = getText().getSpans(selStart, selEnd, CharacterStyle.class);
			for (int i = 0; i < c.length; i++)
			{

				if (c[i] instanceof StyleSpan)
				{
					if (((StyleSpan) (c[i])).getStyle() == 1)
					{
						if (getText().getSpanStart(c[i]) <= selStart && getText().getSpanEnd(c[i]) >= selEnd)
						{
							haveBoldStyle = true;
						}
					}
				}

			}
		}
		// CustomTextWatcher reads this flag on the next edit, so moving the cursor into bold text
		// makes typing continue in bold.
		enableBold = haveBoldStyle;
	}

	public void setBoldEndIndex(ArrayList<Integer> boldEndIndex)
	{
		this.boldEndIndex = boldEndIndex;
	}

	public void setBoldStartIndex(ArrayList<Integer> boldStartIndex)
	{
		this.boldStartIndex = boldStartIndex;
	}

	/**
	 * The flag is stored first, then toggleStyle restyles the current selection; with no selection
	 * only the flag changes.
	 */
	public void setEnableBold(boolean enableBold)
	{
		this.enableBold = enableBold;
		toggleStyle(STYLE_BOLD);
	}

	/**
	 * The new size applies at once to the whole text by replacing all size spans.
	 */
	public void setFontSize(FontSize fontSize)
	{
		this.fontSize = fontSize;
		toggleStyle(STYLE_CHANGE_FONT_SIZE);
	}
}
