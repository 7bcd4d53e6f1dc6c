package jp.co.imobile.android;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;

import java.util.Locale;

/**
 *
 * <pre>
 * The following items can be set using this class.
 *
 * Icon
 * - size
 * - margin
 * - gravity
 *
 * Title
 * - Display
 * - Specifying a font file
 * - Cut the character string
 * - Text size
 * - Text color
 * - Shadow enable
 * - Position of the title
 *
 * Title shadow
 * - Shadow color
 * - Shadow space(x, y)
 * - Shadow radus
 * </pre>
 */
public class AdIconViewParams {

	private final Context appContext;

	/**
	 * The icon width of the AdIconView object
	 */
	private int adIconViewLayoutWidth;

	/**
	 * The size of the user-defined icon
	 */
	private int iconSize;

	/**
	 * The gravity of the icon
	 */
	private int iconGravity;

	/**
	 * The space margin of the icon
	 */
	private int iconSpaceMargin;

	/**
	 * Icon justify flag
	 */
	private boolean iconJustify;

	/**
	 * The icon's left margin
	 */
	private int iconMarginLeft;

	/**
	 * The icon's right margin
	 */
	private int iconMarginRight;

	/**
	 * The icon's top margin
	 */
	private int iconMarginTop;

	/**
	 * The icon's bottom margin
	 */
	private int iconMarginBottom;

	/**
	 * Whether the title is displayed
	 */
	private boolean iconTitleEnable;

	/**
	 * Specify the font file name when using a font other than the default one
	 */
	private String iconTitleFontFileName;

	/**
	 * Title text size
	 */
	private int iconTitleFontSize;

	/**
	 * Text color
	 */
	private int iconTitleFontColor;

	/**
	 * The gravity of the title
	 */
	private int iconTitleGravity;

	/**
	 * Text shadow enable
	 */
	private boolean iconTitleShadowEnable;

	/**
	 * Text shadow color
	 */
	private int iconTitleShadowColor;

	/**
	 * Horizontal offset of the text shadow
	 */
	private float iconTitleShadowDx;

	/**
	 * Vertical offset of the text shadow
	 */
	private float iconTitleShadowDy;

	/**
	 * Text shadow radius
	 */
	private float iconTitleShadowRadus;

	/**
	 * Cut the title character string
	 */
	private boolean iconTitleLengthCut;

	/**
	 * Constructor of AdIconViewParams
	 * @param context context
	 */
	public AdIconViewParams(Context context) {
		// Only the application context is kept, so holding these params does not hold an Activity;
		// it is used only for display metrics.
		appContext = context.getApplicationContext();

		// The defaults go through the setters, so every dimension is converted from SPI to pixels
		// here; e.g. an icon size of 57 becomes 114 px at density 2.0.
		setAdIconViewLayoutWidth(0);
		setIconSize(57);
		setIconGravity(Gravity.CENTER);
		setIconSpaceMargin(20);
		setIconJustify(true);
		setIconMarginLeft(10);
		setIconMarginRight(10);
		setIconMarginTop(0);
		iconMarginBottom = 0;
		setIconMarginBottom(0);
		setIconTitleEnable(true);
		setIconTitleLengthCut(true);
		// An empty name selects Typeface.DEFAULT in loadTypeface.
		setIconTitleFontFileName("");
		// The font size is converted with the display density like every other dimension, so it is
		// stored in pixels and does not follow the user's font scale.
		setIconTitleFontSize(24);
		setIconTitleFontColor(Color.WHITE);
		setIconTitleGravity(Gravity.CENTER);
		setIconTitleShadowEnable(true);
		setIconTitleShadowEnable(true);
		setIconTitleShadowColor(Color.BLACK);
		setIconTitleShadowDx(1.2f);
		setIconTitleShadowDy(1.2f);
		setIconTitleShadowRadus(0.1f);
	}

	/**
	 * Convert SPI to pixels
	 * @param dp SPI
	 * @return pixels
	 */
	private int dpToPx (int dp) {
		// Density is read at the moment each setter is called, so stored pixel values do not
		// follow later density changes.
		final float scale = appContext.getResources().getDisplayMetrics().density;
		// Adding 0.5f before the int cast rounds to the nearest pixel for non-negative input, e.g.
		// 57 dp at density 1.5 gives 85.5 + 0.5 = 86 px. For negative input the cast truncates
		// toward zero, so -10 dp at 1.5 gives -14 px, not -15.
		return (int)(dp * scale + 0.5f);
	}

	/**
	 * Looks up a Gravity constant by name; falls back to CENTER
	 * @param name Gravity character string
	 * @return Gravity's int value
	 */
	private static int parseGravity(String name) {
		int retGravity = Gravity.CENTER;
		try {
			 // Reflection reads the public static field whose name is the upper-cased string, so
			 // "left" gives Gravity.LEFT. An unknown name or a non-int field is caught and leaves
			 // the result at CENTER. A null name is not caught here, which is why both callers
			 // filter out null first.
			 retGravity = Gravity.class.getField(name.toUpperCase(Locale.US)).getInt(Gravity.class);
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		} catch (NoSuchFieldException e) {
		}
		return retGravity;
	}

	/**
	 * Reads the font specified by file name
	 * <li>when not specified, returns default ( {@link android.graphics.Typeface#DEFAULT Typeface.DEFAULT})
	 * @param context Context
	 * @return Typeface
	 */
	final Typeface loadTypeface(Context context){
		Typeface font;
		// A null or empty file name means the default font, with no asset lookup.
		if (iconTitleFontFileName == null || iconTitleFontFileName.equals("")) {
			font = Typeface.DEFAULT;
		} else {
			try{
				// Any failure to create the font, such as a missing asset, is logged and replaced
				// by Typeface.DEFAULT, so this method never throws to the caller. Each call reads
				// the asset again, because nothing is cached.
				font = Typeface.createFromAsset(context.getAssets(), iconTitleFontFileName);
			}catch (Exception e) {
				AdLog.getLogger().log("i-mobile SDK", "The specified font was not found.");
				font = Typeface.DEFAULT;
			}
		}
		return font;
	}

	/**
	 * Acquires the width of the AdIconView object
	 * @return the icon width of the AdIconView object
	 */
	public int getAdIconViewLayoutWidth() {
		// Returns pixels, whichever unit the setter was given.
		return adIconViewLayoutWidth;
	}

	/**
	 * Get the icon gravity
	 * @return icon int Gravity
	 */
	public int getIconGravity() {
		return iconGravity;
	}

	/**
	 * Acquires the user-defined icon's bottom margin
	 * @return bottom margin
	 */
	public int getIconMarginBottom() {
		return iconMarginBottom;
	}

	/**
	 * Acquires user-defined icon's left margin
	 * @return left margin
	 */
	public int getIconMarginLeft() {
		return iconMarginLeft;
	}

	/**
	 * Acquires user-defined icon's right margin
	 * @return right margin
	 */
	public int getIconMarginRight() {
		return iconMarginRight;
	}

	/**
	 * Acquires the user-defined icon's top margin
	 * @return top margin
	 */
	public int getIconMarginTop() {
		return iconMarginTop;
	}

	/**
	 * Acquires the size of the user-defined icon
	 * @return icon size
	 */
	public int getIconSize() {
		return iconSize;
	}

	/**
	 * Gets the spaceMargin of the user-defined icon
	 * @return spaceMargin
	 */
	public int getIconSpaceMargin() {
		return iconSpaceMargin;
	}

	/**
	 * Acquires the text color of the user-defined icon
	 * @return Text color
	 */
	public int getIconTitleFontColor() {
		return iconTitleFontColor;
	}

	/**
	 * Acquires user-defined icon's font file name
	 * @return file name
	 */
	public String getIconTitleFontFileName() {
		return iconTitleFontFileName;
	}

	/**
	 * Acquires the title text size of the user-defined icon
	 * @return Title text size
	 */
	public int getIconTitleFontSize() {
		return iconTitleFontSize;
	}

	/**
	 * Acquires the title gravity of the user-defined icon
	 * @return Position
	 */
	public int getIconTitleGravity() {
		return iconTitleGravity;
	}

	/**
	 * Acquires the title shadow color of the user-defined icon
	 * @return Shadow
	 */
	public int getIconTitleShadowColor() {
		return iconTitleShadowColor;
	}

	/**
	 * Acquires the title shadow Dx (the horizontal distance between shadow and text) of the user-defined icon
	 * @return Shadow Dx
	 */
	public float getIconTitleShadowDx() {
		return iconTitleShadowDx;
	}

	/**
	 * Acquires the title shadow Dy (the vertical distance between shadow and text) of the user-defined icon
	 * @return Shadow Dy
	 */
	public float getIconTitleShadowDy() {
		return iconTitleShadowDy;
	}

	/**
	 * Acquires a title shadow radius of the user-defined icon
	 * @return Shadow radius
	 */
	public float getIconTitleShadowRadus() {
		return iconTitleShadowRadus;
	}

	/**
	 * Acquires the icon justify flag
	 * @return icon justify flag
	 */
	public boolean isIconJustify() {
		return iconJustify;
	}

	/**
	 * Acquires whether the title is displayed
	 * @return true: displayed
	 */
	public boolean isIconTitleEnable() {
		return iconTitleEnable;
	}

	/**
	 * Acquires whether the title length of the user-defined icon is cut
	 * @return true: cut
	 */
	public boolean isIconTitleLengthCut() {
		return iconTitleLengthCut;
	}

	/**
	 * Acquires whether the user-defined icon's title shadow effect is enabled
	 * @return true: there is a shadow effect
	 */
	public boolean isIconTitleShadowEnable() {
		return iconTitleShadowEnable;
	}

	/**
	 * Sets the icon width of the AdIconView object
	 * @param width SPI
	 */
	public void setAdIconViewLayoutWidth(int width) {
		// Width 0 is the constructor default and stays 0 after conversion at any density.
		setAdIconViewLayoutWidth(width, true);
	}

	/**
	 * Sets the icon width of the AdIconView object
	 * @param width
	 * @param isSpi true: width is in SPI/false: in pixels
	 */
	public void setAdIconViewLayoutWidth(int width, boolean isSpi) {
		// The one-argument overloads always pass true, so a plain int is taken as SPI. Pass false
		// to store an exact pixel value without scaling.
		if (isSpi) {
			adIconViewLayoutWidth = dpToPx(width);
		} else {
			adIconViewLayoutWidth = width;
		}
	}

	/**
	 * Sets the icon's int gravity ({@link android.view.Gravity})
	 * @param iconGravity icon gravity
	 */
	public void setIconGravity(int iconGravity) {
		this.iconGravity = iconGravity;
	}

	/**
	 * Sets the icon's gravity by the name of a {@link android.view.Gravity} constant
	 * @param iconGravityString icon gravity
	 */
	public void setIconGravity(String iconGravityString) {
		// A null or empty string leaves the current gravity unchanged. An unrecognised name
		// instead resets it to CENTER.
		if (iconGravityString == null || iconGravityString.equals("")) {
			return;
		}
		// The gravity is looked up once here and stored as an int; the string is not kept.
		iconGravity = parseGravity(iconGravityString);
	}

	/**
	 * Sets the icon justify flag
	 * @param justify
	 */
	public void setIconJustify(boolean justify) {
		iconJustify = justify;
	}

	/**
	 * Sets user-defined icon's bottom margin SPI
	 * @param iconBottomMargin margin SPI
	 */
	public void setIconMarginBottom(int iconBottomMargin) {
		setIconMarginBottom(iconBottomMargin, true);
	}

	/**
	 * Sets the user-defined icon's bottom margin
	 * @param iconBottomMargin
	 * @param isSpi true: iconBottomMargin is in SPI/false: in pixels
	 */
	public void setIconMarginBottom(int iconBottomMargin, boolean isSpi) {
		if (isSpi) {
			iconMarginBottom = dpToPx(iconBottomMargin);
		} else {
			iconMarginBottom = iconBottomMargin;
		}
	}

	/**
	 * Sets user-defined icon's left margin SPI
	 * @param marginLeft SPI
	 */
	public void setIconMarginLeft(int marginLeft) {
		setIconMarginLeft(marginLeft, true);
	}

	/**
	 * Sets user-defined icon's left margin
	 * @param marginLeft left margin
	 * @param isSpi true: marginLeft is in SPI/false: in pixels
	 */
	public void setIconMarginLeft(int marginLeft, boolean isSpi) {
		if (isSpi) {
			iconMarginLeft = dpToPx(marginLeft);
		} else {
			iconMarginLeft = marginLeft;
		}
	}

	/**
	 * Sets user-defined icon's right margin SPI
	 * @param marginRight margin right SPI
	 */
	public void setIconMarginRight(int marginRight) {
		setIconMarginRight(marginRight, true);
	}

	/**
	 * Sets user-defined icon's right margin
	 * @param marginRight right margin
	 * @param isSpi true: marginRight is in SPI/false: in pixels
	 */
	public void setIconMarginRight(int marginRight, boolean isSpi) {
		if (isSpi) {
			iconMarginRight = dpToPx(marginRight);
		} else {
			iconMarginRight = marginRight;
		}
	}

	/**
	 * Sets user-defined icon's top margin SPI
	 * @param marginTop top margin SPI
	 */
	public void setIconMarginTop(int marginTop) {
		setIconMarginTop(marginTop, true);
	}

	/**
	 * Sets user-defined icon's top margin
	 * @param marginTop top margin
	 * @param isSpi true: marginTop is in SPI/false: in pixels
	 */
	public void setIconMarginTop(int marginTop, boolean isSpi) {
		if (isSpi) {
			iconMarginTop = dpToPx(marginTop);
		} else {
			iconMarginTop = marginTop;
		}
	}

	/**
	 * Sets the icon's size SPI
	 * @param size SPI
	 */
	public void setIconSize(int size) {
		setIconSize(size, true);
	}

	/**
	 * Sets the icon's size
	 * @param size
	 * @param isSpi true: size is in SPI/false: in pixels
	 */
	public void setIconSize(int size, boolean isSpi) {
		if (isSpi) {
			this.iconSize = dpToPx(size);
		} else {
			this.iconSize = size;
		}
	}

	/**
	 * Sets the icon's spaceMargin SPI
	 * @param spaceMargin
	 */
	public void setIconSpaceMargin(int spaceMargin) {
		setIconSpaceMargin(spaceMargin, true);
	}

	/**
	 * Sets the icon's spaceMargin
	 * @param spaceMargin
	 * @param isSpi true: spaceMargin is in SPI/false: in pixels
	 */
	public void setIconSpaceMargin(int spaceMargin, boolean isSpi) {
		if (isSpi) {
			this.iconSpaceMargin = dpToPx(spaceMargin);
		} else {
			this.iconSpaceMargin = spaceMargin;
		}
	}

	/**
	 * Sets whether the title is displayed
	 * @param isEnable true: displayed
	 */
	public void setIconTitleEnable(boolean isEnable) {
		iconTitleEnable = isEnable;
	}

	/**
	 * Sets the icon's title text color
	 * @param iconTitleFontColor Text
	 * <li>Specify the int color ({@link android.graphics.Color})
	 */
	public void setIconTitleFontColor(int iconTitleFontColor) {
		this.iconTitleFontColor = iconTitleFontColor;
	}

	/**
	 * Sets font file name in assets
	 * @param fileName
	 */
	public void setIconTitleFontFileName(String fileName) {
		iconTitleFontFileName = fileName;
	}

	/**
	 * Sets the title text size of the user-defined icon SPI
	 * @param size SPI
	 */
	public void setIconTitleFontSize(int size) {
		setIconTitleFontSize(size, true);
	}

	/**
	 * Sets the title text size of the user-defined icon
	 * @param size
	 * @param isSpi true: size is in SPI/false: in pixels
	 */
	public void setIconTitleFontSize(int size, boolean isSpi) {
		if (isSpi) {
			iconTitleFontSize = dpToPx(size);
		} else {
			iconTitleFontSize = size;
		}
	}

	/**
	 * Sets the title's int gravity ({@link android.view.Gravity})
	 * @param iconTitleGravity title gravity
	 */
	public void setIconTitleGravity(int iconTitleGravity) {
		this.iconTitleGravity = iconTitleGravity;
	}

	/**
	 * Sets the title's gravity by the name of a {@link android.view.Gravity} constant
	 * @param iconTitleGravity
	 */
	public void setIconTitleGravity(String iconTitleGravity) {
		// As with the icon gravity, a null or empty string keeps the old value and an unrecognised
		// name resets it to CENTER.
		if (iconTitleGravity == null || iconTitleGravity.equals("")) {
			return ;
		}
		this.iconTitleGravity = parseGravity(iconTitleGravity);
	}

	/**
	 * Sets whether the title character string of the user-defined icon is cut
	 * @param lengthCut
	 */
	public void setIconTitleLengthCut(boolean lengthCut) {
		iconTitleLengthCut = lengthCut;
	}

	/**
	 * Sets the title text shadow color
	 * @param iconTitleShadowColor Shadow color
	 * <li>Specify the int format shadow color ({@link android.graphics.Color})
	 */
	public void setIconTitleShadowColor(int iconTitleShadowColor) {
		this.iconTitleShadowColor = iconTitleShadowColor;
	}

	/**
	 * Sets the length at which the text shadow will be created horizontally from the text base point
	 * @param iconTitleShadowDx Shadow space x
	 */
	public void setIconTitleShadowDx(float iconTitleShadowDx) {
		// Unlike the sizes and margins, shadow offsets are stored as given, with no SPI-to-pixel
		// conversion.
		this.iconTitleShadowDx = iconTitleShadowDx;
	}

	/**
	 * Sets the length at which the text shadow will be created vertically from the text base point
	 * @param iconTitleShadowDy Shadow space y
	 */
	public void setIconTitleShadowDy(float iconTitleShadowDy) {
		this.iconTitleShadowDy = iconTitleShadowDy;
	}

	/**
	 * Sets whether to display the text shadow
	 * @param iconTitleShadowEnable
	 */
	public void setIconTitleShadowEnable(boolean iconTitleShadowEnable) {
		this.iconTitleShadowEnable = iconTitleShadowEnable;
	}

	/**
	 * Sets a blur effect applied to the text shadow
	 * @param iconTitleShadowRadus Shadow radius
	 */
	public void setIconTitleShadowRadus(float iconTitleShadowRadus) {
		// Stored as given, with no density conversion.
		this.iconTitleShadowRadus = iconTitleShadowRadus;
	}

}
