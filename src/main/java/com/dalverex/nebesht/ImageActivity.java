/*
 * Renders a stored text selection, identified by a name id and an optional info text, into a
 * bitmap and shows it in a zoomable preview that can be saved or shared as PNG or JPEG. The look
 * of the image comes from many user settings: typography, colours, stroke, shadow, title, border
 * and verse lines. Each setting is kept both in the default shared preferences and in a mirror
 * field, and every setter calls refreshPreview, which cancels any running RenderTask and starts a
 * new one. RenderTask reads the lines and title from PoemDatabase, configures a BitmapTextRenderer
 * through applyRendererProperties, and on success stores the result in the activity's bitmap field
 * and fades it in. Save and share render again first and act only when the render callback reports
 * success. The settings are collapsible sections whose open state is kept in view tags "OPEN" and
 * "CLOSE", and opening one section closes any other open one.
 */
package com.dalverex.nebesht;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.os.OperationCanceledException;
import androidx.preference.PreferenceManager;

import androidx.core.graphics.BlendModeCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.snackbar.Snackbar;
import com.dalverex.nebesht.controls.BaseActivity;
import com.dalverex.nebesht.controls.TouchImageView;
import com.dalverex.nebesht.database.PoemDatabase;
import com.dalverex.nebesht.dialogs.ColorPickerDialog;
import com.dalverex.nebesht.dialogs.ColumnTypeDialog;
import com.dalverex.nebesht.dialogs.FontDialog;
import com.dalverex.nebesht.dialogs.ImageBorderDialog;
import com.dalverex.nebesht.dialogs.ImageFormatDialog;
import com.dalverex.nebesht.dialogs.LineSpacingDialog;
import com.dalverex.nebesht.dialogs.LineSpacingDialog2;
import com.dalverex.nebesht.dialogs.MarginsDialog;
import com.dalverex.nebesht.dialogs.NumSpaceDialog;
import com.dalverex.nebesht.dialogs.PathPickerDialog;
import com.dalverex.nebesht.dialogs.ShadowOffsetDialog;
import com.dalverex.nebesht.dialogs.ShadowRadiusDialog;
import com.dalverex.nebesht.dialogs.StrokeWidthDialog;
import com.dalverex.nebesht.dialogs.StrokeWidthDialog2;
import com.dalverex.nebesht.dialogs.TextSizeDialog;
import com.dalverex.nebesht.dialogs.TextStyleDialog;
import com.dalverex.nebesht.font.BitmapTextRenderer;
import com.dalverex.nebesht.util.BackgroundTask;
import com.dalverex.nebesht.util.CommonUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Needs an ARG_NAME_ID extra of at least 1. Without it, onCreate shows an error dialog that
 * finishes the activity and returns early, so no listeners, preferences, render, info sheet or ad
 * are set up.
 */
public class ImageActivity extends BaseActivity {

    /**
     * Both ad fields stay null until the delayed loadAd call runs, which is why onPause, onResume
     * and onDestroy check adView for null.
     */
    private FrameLayout adContainer;
    private AdView adView;

    /**
     * Holds the last successful render, assigned in RenderTask.onPostExecute. It is recycled in
     * onDestroy, onDrawFailed and RenderTask.onCancelled, and every reader checks isRecycled or
     * null before using it.
     */
    private Bitmap bitmap;
    /**
     * -1 means no input. onCreate rejects any value below 1, and the value is passed unchanged to
     * every RenderTask.
     */
    private long nameId = -1L;
    /**
     * Passed to the database query with the name id. The special value "imageCreatorSeen" is not
     * used as text: onCreate turns it into a stored flag and replaces it with "".
     */
    private String infoText = "";
    /**
     * Flipped only by onFullscreenClick. onBackPressed reads it so that Back leaves full screen
     * instead of closing the activity.
     */
    private boolean fullScreen = false;
    /**
     * Copied into each RenderTask when it is created, so toggling it changes only the next render.
     */
    private boolean debugLinesOn = false;
    /**
     * Set in onCreate before loadPreferences, because loadPreferences uses these two values as
     * defaults for the text and title size preferences.
     */
    private float defaultTextSize;
    private float defaultTitleSize;
    /**
     * Counts taps on the action bar toward the debug-line toggle. It is reset by reaching eight
     * taps or by the delayed resetDebugTaps.
     */
    private int debugTapCount = 0;
    /**
     * Caption colours for a settings section: primary while its switch is on, secondary while it
     * is off.
     */
    private int textPrimaryColor;
    private int textSecondaryColor;
    /**
     * The most recently started render. startRender cancels it before replacing it, so at most one
     * task started here is still live.
     */
    private RenderTask renderTask;

    private RelativeLayout actionBar;
    private ProgressBar processingBar;
    private TextView bitmapSizeText;
    private ImageButton fullScreenButton;
    private TextView zoomText;
    private TouchImageView previewImage;
    private ImageButton fullScreenBackButton;
    private ImageButton zoomInButton;
    private ImageButton zoomOutButton;
    /**
     * The percentage last shown in zoomText. It is the start value of the next zoom-text
     * animation.
     */
    private int zoomPercent = 100;
    private LinearLayout settingsAllLayout;
    private FrameLayout generalCapFrame;
    private ImageView generalCapIcon;
    private TextView generalCapText;
    private SwitchCompat generalSwitch;
    private LinearLayout generalSettingsLayout;
    private TextView fontText;
    private TextView textSizeText;
    private TextView textColorText;
    private TextView bgColorText;
    private TextView imageMarginText;
    private TextView colTypeText;
    private TextView styleText;
    private TextView numSpaceText;
    private TextView lineSpacingText;
    private TextView verseSpacingText;
    private FrameLayout strokeCapFrame;
    private ImageView strokeCapIcon;
    private TextView strokeCapText;
    private SwitchCompat strokeSwitch;
    private LinearLayout strokeSettingsLayout;
    private TextView strokeColorText;
    private TextView strokeWidthText;
    private FrameLayout shadowCapFrame;
    private ImageView shadowCapIcon;
    private TextView shadowCapText;
    private SwitchCompat shadowSwitch;
    private LinearLayout shadowSettingsLayout;
    private TextView shadowColorText;
    private TextView shadowRadiusText;
    private TextView shadowXOffsetText;
    private TextView shadowYOffsetText;
    private FrameLayout titleCapFrame;
    private ImageView titleCapIcon;
    private TextView titleCapText;
    private SwitchCompat titleSwitch;
    private LinearLayout titleSettingsLayout;
    private TextView titleColorText;
    private TextView titleSizeText;
    private FrameLayout borderCapFrame;
    private ImageView borderCapIcon;
    private TextView borderCapText;
    private SwitchCompat borderSwitch;
    private LinearLayout borderSettingsLayout;
    private TextView borderColorText;
    private TextView borderOptionsText;
    private FrameLayout verseLineCapFrame;
    private ImageView verseLineCapIcon;
    private TextView verseLineCapText;
    private SwitchCompat verseLineSwitch;
    private LinearLayout verseLineSettingsLayout;
    private TextView verseLineColorText;
    private TextView verseLineWidthText;
    private Button saveButton;
    private ImageButton fileFormatButton;
    private Button shareButton;
    private LinearLayout buttonsLayout;

    /**
     * Each field from here to imageQuality mirrors a shared-preference key. loadPreferences fills
     * them, the set* methods write the key and the field together, and applyRendererProperties
     * hands them to the renderer.
     */
    private String textFont;
    private int textColor;
    private int bgColor;
    private float textSize;
    private boolean fakeBold;
    private int marginTop;
    private int marginLeft;
    private int marginBottom;
    private int marginRight;
    private int colType;
    private int textStyle;
    private int numSpace;
    private float lineSpace;
    private float verseSpace;
	private int strokeColor;
	private float strokeWidth;
	private int shadowColor;
	private float shadowRadius;
	private float shadowOffsetX;
	private float shadowOffsetY;
	private int titleColor;
	private float titleSize;
	private int borderColor;
	private float borderWidth;
	private float borderSpace;
	private float borderRadius;
	private int verseLineColor;
	private float verseLineWidth;
    /**
     * 1 selects PNG and a .png name. Any other value selects JPEG and .jpg, in saving, sharing and
     * file naming alike.
     */
    private int fileFormat;
    /**
     * Passed as the compress quality. JPEG uses it, while PNG is lossless and ignores it.
     */
    private int imageQuality;

    //------------------------------------------------------------------------------------------------------------------------

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Handles the result of the document-create request that openSaveDialog starts with
		// request code 115.
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker returns here without writing anything or showing a message.
		if (resultCode != RESULT_OK) return;
		if (requestCode == 115) {
			if (data != null && data.getData() != null) {
				// Writes the current bitmap to the chosen document and reports success with a
				// snackbar or failure with an error dialog. If the result carries no URI, nothing
				// is written and nothing is reported.
				onSaveResult(saveBitmapToUri(data.getData()));
			}
			// Posted to the main looper rather than called directly, so the keyboard is hidden on
			// a later pass of the message loop.
			new Handler(Looper.getMainLooper()).post(this::hideKeyboard);
		}
	}

    @Override
    public void onBackPressed() {
        // In full screen, Back behaves like the full-screen button and restores the normal layout.
        if (fullScreen) {
            fullScreenButton.callOnClick();
        } else {
            // Cancelling the render also fires the pending callback with false, so a save or share
            // waiting on this render does not proceed.
            if (renderTask != null) {
                renderTask.cancelRender();
            }
            super.onBackPressed();
        }
    }

    //------------------------------------------------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setScreenName("ImageActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image);

        MainActivity.applyTheme(this, findViewById(android.R.id.content), findViewById(R.id.rl_ia_ActionBar));

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.hide();

        // bindViews must run before resetSettingsTags, loadPreferences and the listener wiring
        // below, because they all dereference the bound fields. resetSettingsTags gives every
        // section cap a non-null tag that onSettingsCapClick reads later.
        bindViews();
        resetSettingsTags();
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // A missing extra leaves -1, which the check below rejects.
            nameId = bundle.getLong("ARG_NAME_ID", -1);

            infoText = bundle.getString("ARG_TEXT", "");
            // The match ignores case. The flag is stored, and infoText is cleared so the query
            // receives an empty info text.
            if ("imageCreatorSeen".equalsIgnoreCase(infoText)) {
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("imageCreatorSeen", true).apply();
                infoText = "";
            }
        }

        // Also catches a missing extras bundle, because nameId then keeps its initial -1.
        if (nameId < 1) {
            showNoInputError();
            return;
        }

        // Default sizes are converted through the scaled-pixel unit, so they follow the user's font
        // scale. For example, 18 becomes 18 × scaledDensity pixels.
        defaultTextSize = spToPx(18);
        defaultTitleSize = spToPx(16);
        // Caption colours used by the section toggles to show whether a section is on.
        textPrimaryColor = ContextCompat.getColor(getApplicationContext(), R.color.textPrimary);
        textSecondaryColor = ContextCompat.getColor(getApplicationContext(), R.color.textSecondary);

        //-- Action bar --//

        this.actionBar.setOnClickListener(this::onTitleDebugClick);
        this.actionBar.setOnLongClickListener(this::copyTextProperties);
        // The size text opens an info dialog, but only while it is non-empty, which is after a
        // successful render.
        bitmapSizeText.setOnClickListener(this::showInfoDialog);

        fullScreenButton.setOnClickListener(this::onFullscreenClick);

        //-- Preview --//

        previewImage.setMaxZoom(4.0f);
        previewImage.setDoubleTapScale(2.0f);
        previewImage.setRotateImageToFitScreen(false);
        previewImage.setScaleChangedListener(this::onScaleChanged);
        previewImage.setDrawFailedListener(this::onDrawFailed);
        zoomText.setVisibility(View.VISIBLE);
        // Shows the starting zoom as a localized percentage. For example, a current zoom of 1.0
        // gives Math.round(100.0) = 100 and the text "100%".
        zoomText.setText(CommonUtils.toLocalizedString(String.format(Locale.ENGLISH, "%d%%", Math.round(previewImage.getCurrentZoom() * 100))));
        fullScreenBackButton.setVisibility(View.GONE);
        fullScreenBackButton.setOnClickListener(this::onFullscreenBackClick);

        zoomInButton.setOnClickListener(this::zoomIn);
        zoomOutButton.setOnClickListener(this::zoomOut);

        // Runs after the default sizes are computed and before any switch listener is attached.
        // Restoring the switch states therefore opens no sections, writes no preferences and
        // starts no renders.
        loadPreferences();

        //-- Settings --//

        generalCapFrame.setOnClickListener(this::onSettingsCapClick);
        generalSwitch.setOnCheckedChangeListener(this::onGeneralToggle);
        fontText.setOnClickListener(this::showFontDialog);
        textSizeText.setOnClickListener(this::showTextSizeDialog);
        textColorText.setOnClickListener(this::showTextColorDialog);
        bgColorText.setOnClickListener(this::showBgColorDialog);
        imageMarginText.setOnClickListener(this::showMarginDialog);
        colTypeText.setOnClickListener(this::showColTypeDialog);
        styleText.setOnClickListener(this::showTextStyleDialog);
        numSpaceText.setOnClickListener(this::showNumSpaceDialog);
        lineSpacingText.setOnClickListener(this::showLineSpaceDialog);
        verseSpacingText.setOnClickListener(this::showVerseSpaceDialog);

        strokeCapFrame.setOnClickListener(this::onSettingsCapClick);
        strokeSwitch.setOnCheckedChangeListener(this::onStrokeToggle);
        strokeColorText.setOnClickListener(this::showStrokeColorDialog);
        strokeWidthText.setOnClickListener(this::showStrokeWidthDialog);

        shadowCapFrame.setOnClickListener(this::onSettingsCapClick);
        shadowSwitch.setOnCheckedChangeListener(this::onShadowToggle);
        shadowColorText.setOnClickListener(this::showShadowColorDialog);
        shadowRadiusText.setOnClickListener(this::showShadowRadiusDialog);
        shadowXOffsetText.setOnClickListener(this::showShadowOffsetDialog);
        // The Y-offset row forwards to the X-offset row's listener, so both open the same dialog
        // that edits both offsets.
        shadowYOffsetText.setOnClickListener(this::onShadowYClick);

        titleCapFrame.setOnClickListener(this::onSettingsCapClick);
        titleSwitch.setOnCheckedChangeListener(this::onTitleToggle);
        titleColorText.setOnClickListener(this::showTitleColorDialog);
        titleSizeText.setOnClickListener(this::showTitleSizeDialog);

        borderCapFrame.setOnClickListener(this::onSettingsCapClick);
        borderSwitch.setOnCheckedChangeListener(this::onBorderToggle);
        borderColorText.setOnClickListener(this::showBorderColorDialog);
        borderOptionsText.setOnClickListener(this::showBorderOptions);

        verseLineCapFrame.setOnClickListener(this::onSettingsCapClick);
        verseLineSwitch.setOnCheckedChangeListener(this::onVerseLineToggle);
        verseLineColorText.setOnClickListener(this::showVerseLineColorDialog);
        verseLineWidthText.setOnClickListener(this::showVerseLineWidthDialog);

        // These buttons are bound here rather than in bindViews. setSettingsEnabled dereferences
        // them, so it must not run before this point; the first render, which calls it from
        // onPreExecute, is posted with a delay below.
        saveButton = findViewById(R.id.btn_ia_Save);
        saveButton.setOnClickListener(this::onSaveClick);
        fileFormatButton = findViewById(R.id.ib_ia_FileFormat);
        fileFormatButton.setOnClickListener(this::showFileFormatDialog);
        shareButton = findViewById(R.id.btn_ia_Share);
        shareButton.setOnClickListener(this::onShareClick);

        //-- Initial render --//
        new Handler(Looper.getMainLooper()).postDelayed(this::refreshPreview, MainActivity.ANIM_DURATION);

        //-- Info Dialog --//
        new Handler(Looper.getMainLooper()).postDelayed(this::showInfoSheet, MainActivity.TRANSITION_DURATION);

        //-- Load ad --//
        new Handler(Looper.getMainLooper()).postDelayed(this::loadAd, MainActivity.LOAD_DELAY * 2);
    }

    @Override
    public void onDestroy() {
        // The listener is cleared before destroy, so a late load or failure callback does not
        // touch adContainer.
        if (adView != null) {
            adView.setAdListener(null);
            adView.destroy();
        }
        // The rendered bitmap is recycled only if it still exists and is not already recycled. Any
        // exception from recycle is ignored so super.onDestroy still runs.
        if (bitmap != null && !bitmap.isRecycled()) {
            try {
                bitmap.recycle();
            } catch (Exception ignore) {
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Ad pause and resume are forwarded only after loadAd has created the view.
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    /**
     * Shows the image-info bottom sheet while the "imageFirstInfo" preference is true, which is
     * its default. The sheet is forced to the expanded state when shown.
     */
    private void showInfoSheet() {
        if (!PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("imageFirstInfo", true)) return;
        if (isFinishing()) return;

        final BottomSheetDialog sheet = new BottomSheetDialog(this);
        View contentView = getLayoutInflater().inflate(R.layout.sheet_image_info, null);
        sheet.setContentView(contentView);

		((CheckBox) contentView.findViewById(R.id.cb_sif_DontShow)).setOnCheckedChangeListener((btn, checked) -> onInfoDontShow(sheet, btn, checked));

        sheet.setDismissWithAnimation(true);
        sheet.setOnShowListener(dialog -> {
            FrameLayout bottomSheet = ((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        sheet.show();
    }

	private void onInfoDontShow(BottomSheetDialog sheet, CompoundButton btn, boolean checked) {
		// Checking the box stores false, so the sheet is not shown again; the sheet is dismissed
		// at once. Unchecking would store true again, but the sheet closes on the first check.
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("imageFirstInfo", !checked).apply();
		sheet.dismiss();
	}

	//------------------------------------------------------------------------------------------------------------------------

    //-- Action bar

    private void onFullscreenClick(View v) {
        // Flips the flag, applies the layout change at once, and updates the icon only after
        // ANIM_DURATION.
        fullScreen = !fullScreen;
        setFullscreen(fullScreen);
        new Handler(Looper.getMainLooper()).postDelayed(this::updateFullscreenIcon, MainActivity.ANIM_DURATION);
    }

    private void updateFullscreenIcon() {
        if (isFinishing()) return;
        // Reads fullScreen when the delayed call runs, not when it was posted. After quick
        // repeated taps, every pending update shows the final state.
        fullScreenButton.setImageResource(fullScreen ? R.drawable.ic_fullscreen_off : R.drawable.ic_fullscreen);
    }

    private void zoomIn(View v) {
        // Each step changes the scale by 0.1, which is 10 percentage points. For example, 1.0
        // becomes 1.1, and the scale listener then animates the text from 100% to 110%.
        previewImage.setZoom(previewImage.getCurrentZoom() + 0.1f);
    }

    private void zoomOut(View v) {
        previewImage.setZoom(previewImage.getCurrentZoom() - 0.1f);
    }

    private void onSaveClick(View v) {
        // Saving renders again first. openSaveDialog runs only when the callback reports success,
        // so the saved bitmap matches the current settings.
        startRender(this::onSaveAccessResult);
    }

    private void onSaveAccessResult(boolean result) {
        if (result) {
            openSaveDialog();
        }
    }

    private void showFileFormatDialog(View v) {
        // The chosen format and quality are only stored. No re-render follows, because they affect
        // only encoding at save or share time.
        new ImageFormatDialog(this, fileFormat, imageQuality, true, 0, 100, (fmt, quality) -> {

            saveFileFormat(fmt, quality);

        }).show();
    }

    private void onShareClick(View v) {
        // Sharing follows the same path as saving: render again, then act only on success.
        startRender(this::onShareResult);
    }

    private void onShareResult(boolean result) {
        if (result) {
            shareImage();
        }
    }

    //-- Preview

    private void onScaleChanged(float scaleFactor, String flag) {
        // Animates the percentage text from the previously shown value to the new one. For
        // example, a scale of 1.5 gives 150, and the text runs from 100% to 150% over
        // TRANSITION_DURATION with deceleration.
        int toPercent = Math.round(scaleFactor * 100);
        ValueAnimator valueAnimator = ValueAnimator.ofInt(zoomPercent, toPercent);
        valueAnimator.setInterpolator(new DecelerateInterpolator());
        valueAnimator.setDuration(MainActivity.TRANSITION_DURATION);
        valueAnimator.addUpdateListener(this::updateZoomText);
        valueAnimator.start();
        // Updated at once to the target rather than at the end of the animation, so a scale change
        // during an animation starts its own animation from the new target.
        zoomPercent = toPercent;
    }

    private void updateZoomText(ValueAnimator valueAnimator) {
        if (isFinishing()) return;

        // ofInt produces Integer values, so this cast matches the animator created in
        // onScaleChanged.
        int percent = (Integer) valueAnimator.getAnimatedValue();
        if (zoomText != null) {
            String percentStr = CommonUtils.toLocalizedString(String.format(Locale.ENGLISH, "%d%%", percent));
            zoomText.setText(percentStr);
        }
    }

    private void onFullscreenBackClick(View v) {
        // The back arrow shown in full screen reuses the full-screen button's handler, so both
        // paths flip the same flag.
        fullScreenButton.callOnClick();
    }

    //-- Settings

    private void onSettingsCapClick(View v) {
        // The tag protocol: a cap tagged "OPEN" collapses its section and becomes "CLOSE". A
        // closed cap expands only while its section's switch is on, and expanding also collapses
        // any other section tagged "OPEN". Tags are compared with toString, so every cap needs a
        // non-null tag, which resetSettingsTags provides.
        int vId = v.getId();
        if (vId == R.id.fl_ia_SettingsGeneralCap) {
            if ("OPEN".equalsIgnoreCase(v.getTag().toString())) {
                animateVisibility(generalSettingsLayout, false);
                v.setTag("CLOSE");
            } else if (generalSwitch.isChecked()) {
                expand(generalSettingsLayout);
                v.setTag("OPEN");
				// Closing every other open section keeps at most one section expanded.
				if ("OPEN".equalsIgnoreCase(strokeCapFrame.getTag().toString())) {
					animateVisibility(strokeSettingsLayout, false);
					strokeCapFrame.setTag("CLOSE");
				}
				if ("OPEN".equalsIgnoreCase(shadowCapFrame.getTag().toString())) {
					animateVisibility(shadowSettingsLayout, false);
					shadowCapFrame.setTag("CLOSE");
				}
				if ("OPEN".equalsIgnoreCase(titleCapFrame.getTag().toString())) {
					animateVisibility(titleSettingsLayout, false);
					titleCapFrame.setTag("CLOSE");
				}
				if ("OPEN".equalsIgnoreCase(borderCapFrame.getTag().toString())) {
					animateVisibility(borderSettingsLayout, false);
					borderCapFrame.setTag("CLOSE");
				}
				if ("OPEN".equalsIgnoreCase(verseLineCapFrame.getTag().toString())) {
					animateVisibility(verseLineSettingsLayout, false);
					verseLineCapFrame.setTag("CLOSE");
				}
            }
		} else if (vId == R.id.fl_ia_SettingsStrokeCap) {
			if ("OPEN".equalsIgnoreCase(v.getTag().toString())) {
				animateVisibility(strokeSettingsLayout, false);
				v.setTag("CLOSE");
			} else if (strokeSwitch.isChecked()) {
				expand(strokeSettingsLayout);
				v.setTag("OPEN");
				if ("OPEN".equalsIgnoreCase(generalCapFrame.getTag().toString())) {
					animateVisibility(generalSettingsLayout, false);
					generalCapFrame.setTag("CLOSE");
				}
				if ("OPEN".equalsIgnoreCase(shadowCapFrame.getTag().toString())) {
					animateVisibility(shadowSettingsLayout, false);
					shadowCapFrame.setTag("CLOSE");
				}
				if ("OPEN".equalsIgnoreCase(titleCapFrame.getTag().toString())) {
					animateVisibility(titleSettingsLayout, false);
					titleCapFrame.setTag("CLOSE");
				}
				if ("OPEN".equalsIgnoreCase(borderCapFrame.getTag().toString())) {
					animateVisibility(borderSettingsLayout, false);
					borderCapFrame.setTag("CLOSE");
				}
				if ("OPEN".equalsIgnoreCase(verseLineCapFrame.getTag().toString())) {
					animateVisibility(verseLineSettingsLayout, false);
					verseLineCapFrame.setTag("CLOSE");
				}
			}
		} else if (vId == R.id.fl_ia_SettingsShadowCap) {
			if ("OPEN".equalsIgnoreCase(v.getTag().toString())) {
				animateVisibility(shadowSettingsLayout, false);
				v.setTag("CLOSE");
			} else if (shadowSwitch.isChecked()) {
				expand(shadowSettingsLayout);
				v.setTag("OPEN");
				if ("OPEN".equalsIgnoreCase(generalCapFrame.getTag().toString())) {
					animateVisibility(generalSettingsLayout, false);
					generalCapFrame.setTag("CLOSE");
				}
				if ("OPEN".equalsIgnoreCase(strokeCapFrame.getTag().toString())) {
					animateVisibility(strokeSettingsLayout, false);
					strokeCapFrame.setTag("CLOSE");
				}
				if ("OPEN".equalsIgnoreCase(titleCapFrame.getTag().toString())) {
					animateVisibility(titleSettingsLayout, false);
					titleCapFrame.setTag("CLOSE");
				}
				if ("OPEN".equalsIgnoreCase(borderCapFrame.getTag().toString())) {
					animateVisibility(borderSettingsLayout, false);
					borderCapFrame.setTag("CLOSE");
				}
				if ("OPEN".equalsIgnoreCase(verseLineCapFrame.getTag().toString())) {
					animateVisibility(verseLineSettingsLayout, false);
					verseLineCapFrame.setTag("CLOSE");
				}
			}
		} else if (vId == R.id.fl_ia_SettingsTitleCap) {
			if ("OPEN".equalsIgnoreCase(v.getTag().toString())) {
				animateVisibility(titleSettingsLayout, false);
				v.setTag("CLOSE");
			} else if (titleSwitch.isChecked()) {
				expand(titleSettingsLayout);
				v.setTag("OPEN");
				if ("OPEN".equalsIgnoreCase(generalCapFrame.getTag().toString())) {
					animateVisibility(generalSettingsLayout, false);
					generalCapFrame.setTag("CLOSE");
				}
				if ("OPEN".equalsIgnoreCase(strokeCapFrame.getTag().toString())) {
					animateVisibility(strokeSettingsLayout, false);
					strokeCapFrame.setTag("CLOSE");
				}
				if ("OPEN".equalsIgnoreCase(shadowCapFrame.getTag().toString())) {
					animateVisibility(shadowSettingsLayout, false);
					shadowCapFrame.setTag("CLOSE");
				}
				if ("OPEN".equalsIgnoreCase(borderCapFrame.getTag().toString())) {
					animateVisibility(borderSettingsLayout, false);
					borderCapFrame.setTag("CLOSE");
				}
				if ("OPEN".equalsIgnoreCase(verseLineCapFrame.getTag().toString())) {
					animateVisibility(verseLineSettingsLayout, false);
					verseLineCapFrame.setTag("CLOSE");
				}
			}
		} else if (vId == R.id.fl_ia_SettingsBorderCap) {
			if ("OPEN".equalsIgnoreCase(v.getTag().toString())) {
				animateVisibility(borderSettingsLayout, false);
				v.setTag("CLOSE");
			} else if (borderSwitch.isChecked()) {
				expand(borderSettingsLayout);
				v.setTag("OPEN");
				if ("OPEN".equalsIgnoreCase(generalCapFrame.getTag().toString())) {
					animateVisibility(generalSettingsLayout, false);
					generalCapFrame.setTag("CLOSE");
				}
				if ("OPEN".equalsIgnoreCase(strokeCapFrame.getTag().toString())) {
					animateVisibility(strokeSettingsLayout, false);
					strokeCapFrame.setTag("CLOSE");
				}
				if ("OPEN".equalsIgnoreCase(shadowCapFrame.getTag().toString())) {
					animateVisibility(shadowSettingsLayout, false);
					shadowCapFrame.setTag("CLOSE");
				}
				if ("OPEN".equalsIgnoreCase(titleCapFrame.getTag().toString())) {
					animateVisibility(titleSettingsLayout, false);
					titleCapFrame.setTag("CLOSE");
				}
				if ("OPEN".equalsIgnoreCase(verseLineCapFrame.getTag().toString())) {
					animateVisibility(verseLineSettingsLayout, false);
					verseLineCapFrame.setTag("CLOSE");
				}
			}
		} else if (vId == R.id.fl_ia_SettingsVerseLineCap) {
			if ("OPEN".equalsIgnoreCase(v.getTag().toString())) {
				animateVisibility(verseLineSettingsLayout, false);
				v.setTag("CLOSE");
			} else if (verseLineSwitch.isChecked()) {
				expand(verseLineSettingsLayout);
				v.setTag("OPEN");
				if ("OPEN".equalsIgnoreCase(generalCapFrame.getTag().toString())) {
					animateVisibility(generalSettingsLayout, false);
					generalCapFrame.setTag("CLOSE");
				}
				if ("OPEN".equalsIgnoreCase(strokeCapFrame.getTag().toString())) {
					animateVisibility(strokeSettingsLayout, false);
					strokeCapFrame.setTag("CLOSE");
				}
				if ("OPEN".equalsIgnoreCase(shadowCapFrame.getTag().toString())) {
					animateVisibility(shadowSettingsLayout, false);
					shadowCapFrame.setTag("CLOSE");
				}
				if ("OPEN".equalsIgnoreCase(titleCapFrame.getTag().toString())) {
					animateVisibility(titleSettingsLayout, false);
					titleCapFrame.setTag("CLOSE");
				}
				if ("OPEN".equalsIgnoreCase(borderCapFrame.getTag().toString())) {
					animateVisibility(borderSettingsLayout, false);
					borderCapFrame.setTag("CLOSE");
				}
			}
		}
    }

    /**
     * The listener runs after the switch has changed, so isChecked already returns the new state
     * when onSettingsCapClick runs. Switching on therefore expands the section, and switching off
     * collapses it if it is open. Unlike the other toggles, this one does not re-render, because
     * applyRendererProperties passes no on/off flag for the general values.
     */
    private void onGeneralToggle(CompoundButton btn, boolean checked) {
        if (checked) {
            if ("CLOSE".equalsIgnoreCase(generalCapFrame.getTag().toString())) {
                onSettingsCapClick(generalCapFrame);
            }
        } else if ("OPEN".equalsIgnoreCase(generalCapFrame.getTag().toString())) {
            onSettingsCapClick(generalCapFrame);
        }
        generalCapIcon.setVisibility(checked ? View.VISIBLE : View.GONE);
        generalCapText.setTextColor(checked ? textPrimaryColor : textSecondaryColor);
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("imageSettingGeneral", checked).apply();
    }

	/**
	 * Stroke on/off is passed to the renderer, so the toggle persists the state and re-renders.
	 * The shadow, title, border and verse-line toggles below follow the same steps.
	 */
	private void onStrokeToggle(CompoundButton btn, boolean checked) {
		if (checked) {
			if ("CLOSE".equalsIgnoreCase(strokeCapFrame.getTag().toString())) {
				onSettingsCapClick(strokeCapFrame);
			}
		} else if ("OPEN".equalsIgnoreCase(strokeCapFrame.getTag().toString())) {
			onSettingsCapClick(strokeCapFrame);
		}
		strokeCapIcon.setVisibility(checked ? View.VISIBLE : View.GONE);
		strokeCapText.setTextColor(checked ? textPrimaryColor : textSecondaryColor);
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("imageSettingStroke", checked).apply();

		refreshPreview();
	}

	private void onShadowToggle(CompoundButton btn, boolean checked) {
		if (checked) {
			if ("CLOSE".equalsIgnoreCase(shadowCapFrame.getTag().toString())) {
				onSettingsCapClick(shadowCapFrame);
			}
		} else if ("OPEN".equalsIgnoreCase(shadowCapFrame.getTag().toString())) {
			onSettingsCapClick(shadowCapFrame);
		}
		shadowCapIcon.setVisibility(checked ? View.VISIBLE : View.GONE);
		shadowCapText.setTextColor(checked ? textPrimaryColor : textSecondaryColor);
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("imageSettingShadow", checked).apply();

		refreshPreview();
	}

	private void onTitleToggle(CompoundButton btn, boolean checked) {
		if (checked) {
			if ("CLOSE".equalsIgnoreCase(titleCapFrame.getTag().toString())) {
				onSettingsCapClick(titleCapFrame);
			}
		} else if ("OPEN".equalsIgnoreCase(titleCapFrame.getTag().toString())) {
			onSettingsCapClick(titleCapFrame);
		}
		titleCapIcon.setVisibility(checked ? View.VISIBLE : View.GONE);
		titleCapText.setTextColor(checked ? textPrimaryColor : textSecondaryColor);
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("imageSettingTitle", checked).apply();

		refreshPreview();
	}

	private void onBorderToggle(CompoundButton btn, boolean checked) {
		if (checked) {
			if ("CLOSE".equalsIgnoreCase(borderCapFrame.getTag().toString())) {
				onSettingsCapClick(borderCapFrame);
			}
		} else if ("OPEN".equalsIgnoreCase(borderCapFrame.getTag().toString())) {
			onSettingsCapClick(borderCapFrame);
		}
		borderCapIcon.setVisibility(checked ? View.VISIBLE : View.GONE);
		borderCapText.setTextColor(checked ? textPrimaryColor : textSecondaryColor);
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("imageSettingBorder", checked).apply();

		refreshPreview();
	}

	private void onVerseLineToggle(CompoundButton btn, boolean checked) {
		if (checked) {
			if ("CLOSE".equalsIgnoreCase(verseLineCapFrame.getTag().toString())) {
				onSettingsCapClick(verseLineCapFrame);
			}
		} else if ("OPEN".equalsIgnoreCase(verseLineCapFrame.getTag().toString())) {
			onSettingsCapClick(verseLineCapFrame);
		}
		verseLineCapIcon.setVisibility(checked ? View.VISIBLE : View.GONE);
		verseLineCapText.setTextColor(checked ? textPrimaryColor : textSecondaryColor);
		// The key must stay spelled exactly as in loadPreferences, or the saved state will not be
		// restored.
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("imageSettingVereLine", checked).apply();

		refreshPreview();
	}

    //-- Preferences

	private boolean saveBitmapToFile(File outputFile, boolean scan) {
		// If compress or flush throws, the stream is closed and false is returned; no partial-file
		// cleanup happens.
		try (FileOutputStream outStream = new FileOutputStream(outputFile)) {
			// PNG only for format 1; every other value is written as JPEG.
			Bitmap.CompressFormat compressFormat = fileFormat == 1 ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
			bitmap.compress(compressFormat, imageQuality, outStream);
			outStream.flush();

		} catch (Exception e) {
			return false;
		}

		// Only files saved to a user-chosen path are passed to the media scanner. Temporary share
		// files are not scanned.
		if (scan) scanMediaFile(outputFile.getPath());

		return true;
	}

	private boolean saveBitmapToUri(Uri uri) {
		// openOutputStream can return null for a URI, and that case is reported as a failure. The
		// stream is closed by try-with-resources on every path.
		try (OutputStream outStream = getContentResolver().openOutputStream(uri)) {
			if (outStream == null) return false;

			Bitmap.CompressFormat compressFormat = fileFormat == 1 ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
			bitmap.compress(compressFormat, imageQuality, outStream);
			outStream.flush();

		} catch (Exception e) {
			return false;
		}

		scanMediaFile(uri.toString());
		return true;
	}

    /**
     * Stores and applies the format without re-rendering, because the format matters only when
     * encoding.
     */
    private void saveFileFormat(int fmt, int quality) {
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt("imageFileFormat", fmt).apply();
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt("imageQuality", quality).apply();
        this.fileFormat = fmt;
        this.imageQuality = quality;
    }

    /**
     * The setters from here to setVerseLineWidth share one shape: write the preference, update the
     * mirror field and, for colours, the swatch, then re-render with the new value.
     */
    private void setFont(String font, boolean fakeBold) {
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("imageTextFont", font).apply();
        this.textFont = font;
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("imageFakeBold", fakeBold).apply();
        this.fakeBold = fakeBold;
        refreshPreview();
    }

    private void setTextSize(float size) {
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putFloat("imageTextSize", size).apply();
        this.textSize = size;
        refreshPreview();
    }

    private void setTextColor(int color) {
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt("imageTextColor", color).apply();

        // getCompoundDrawables returns left, top, right and bottom, so index 0 is the left
        // drawable. That drawable is the swatch tinted to the chosen colour, and the same tinting
        // is repeated for every colour row.
        Drawable[] drawables = textColorText.getCompoundDrawables();
        Drawable drawable = DrawableCompat.wrap(drawables[0]);
        DrawableCompat.setTint(drawable, color);

        this.textColor = color;
        refreshPreview();
    }

    private void setBgColor(int color) {
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt("imageBgColor", color).apply();

        Drawable[] drawables = bgColorText.getCompoundDrawables();
        Drawable drawable = DrawableCompat.wrap(drawables[0]);
        DrawableCompat.setTint(drawable, color);

        this.bgColor = color;
        refreshPreview();
    }

    /**
     * Four separate keys are written, one per side, and a single re-render follows after all four
     * fields are updated.
     */
    private void setMargins(int top, int left, int bottom, int right) {
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt("imageMarginTop", top).apply();
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt("imageMarginLeft", left).apply();
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt("imageMarginBottom", bottom).apply();
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt("imageMarginRight", right).apply();
        this.marginTop = top;
        this.marginLeft = left;
        this.marginBottom = bottom;
        this.marginRight = right;
        refreshPreview();
    }

    private void setColType(int colType) {
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt("imageColType", colType).apply();
        this.colType = colType;
        refreshPreview();
    }

    private void setTextStyle(int style) {
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt("imageTextStyle", style).apply();
        this.textStyle = style;
        refreshPreview();
    }

    private void setNumSpace(int num) {
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt("imageNumSpace", num).apply();
        this.numSpace = num;
        refreshPreview();
    }

    private void setLineSpace(float lineSpace) {
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putFloat("imageLineSpace", lineSpace).apply();
        this.lineSpace = lineSpace;
        refreshPreview();
    }

    private void setVerseSpace(float verseSpace) {
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putFloat("imageVerseSpace", verseSpace).apply();
        this.verseSpace = verseSpace;
        refreshPreview();
    }

	private void setStrokeColor(int color) {
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt("imageStrokeColor", color).apply();
		Drawable[] drawables = strokeColorText.getCompoundDrawables();
		Drawable drawable = DrawableCompat.wrap(drawables[0]);
		DrawableCompat.setTint(drawable, color);
		this.strokeColor = color;
		refreshPreview();
	}

	private void setStrokeWidth(float width) {
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putFloat("imageStrokeWidth", width).apply();
		this.strokeWidth = width;
		refreshPreview();
	}

	private void setShadowColor(int color) {
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt("imageShadowColor", color).apply();
		Drawable[] drawables = shadowColorText.getCompoundDrawables();
		Drawable drawable = DrawableCompat.wrap(drawables[0]);
		DrawableCompat.setTint(drawable, color);
		this.shadowColor = color;
		refreshPreview();
	}

	private void setShadowRadius(float radius) {
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putFloat("imageShadowRadius", radius).apply();
		this.shadowRadius = radius;
		refreshPreview();
	}

	/**
	 * Both offsets come from one dialog and are stored together, followed by a single re-render.
	 */
	private void setShadowOffset(float offsetX, float offsetY) {
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putFloat("imageShadowOffsetX", offsetX).apply();
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putFloat("imageShadowOffsetY", offsetY).apply();
		this.shadowOffsetX = offsetX;
		this.shadowOffsetY = offsetY;
		refreshPreview();
	}

	private void setTitleTextColor(int color) {
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt("imageTitleColor", color).apply();

		Drawable[] drawables = titleColorText.getCompoundDrawables();
		Drawable drawable = DrawableCompat.wrap(drawables[0]);
		DrawableCompat.setTint(drawable, color);

		this.titleColor = color;
		refreshPreview();
	}

	private void setTitleSize(float size) {
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putFloat("imageTitleSize", size).apply();
		this.titleSize = size;
		refreshPreview();
	}

	private void setBorderColor(int color) {
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt("imageBorderColor", color).apply();

		Drawable[] drawables = borderColorText.getCompoundDrawables();
		Drawable drawable = DrawableCompat.wrap(drawables[0]);
		DrawableCompat.setTint(drawable, color);

		this.borderColor = color;
		refreshPreview();
	}

	/**
	 * Width, spacing and corner radius come from one dialog and are applied together with one
	 * re-render.
	 */
	private void setBorderValues(float width, float space, float radius) {
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putFloat("imageBorderWidth", width).apply();
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putFloat("imageBorderSpace", space).apply();
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putFloat("imageBorderRadius", radius).apply();
		this.borderWidth = width;
		this.borderSpace = space;
		this.borderRadius = radius;
		refreshPreview();
	}

	private void setVerseLineColor(int color) {
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt("imageVereLineColor", color).apply();
		Drawable[] drawables = verseLineColorText.getCompoundDrawables();
		Drawable drawable = DrawableCompat.wrap(drawables[0]);
		DrawableCompat.setTint(drawable, color);
		this.verseLineColor = color;
		refreshPreview();
	}

	private void setVerseLineWidth(float width) {
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putFloat("imageVereLineWidth", width).apply();
		this.verseLineWidth = width;
		refreshPreview();
	}

	/**
	 * Fills every setting from preferences, falling back to built-in defaults. The text and title
	 * defaults use the sp-converted sizes, so on a first run textSize equals spToPx(18). All six
	 * section switches default to on.
	 */
	private void loadPreferences() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		textFont = prefs.getString("imageTextFont", "google.ttf");
		textSize = prefs.getFloat("imageTextSize", defaultTextSize);
		fakeBold = prefs.getBoolean("imageFakeBold", false);
		textColor = prefs.getInt("imageTextColor", 0xFF6B007D);
		bgColor = prefs.getInt("imageBgColor", 0xFFE6E4E3);
		marginTop = prefs.getInt("imageMarginTop", 66);
		marginLeft = prefs.getInt("imageMarginLeft", 66);
		marginBottom = prefs.getInt("imageMarginBottom", 66);
		marginRight = prefs.getInt("imageMarginRight", 66);
		colType = prefs.getInt("imageColType", 1);
		textStyle = prefs.getInt("imageTextStyle", 1);
		numSpace = prefs.getInt("imageNumSpace", 1);
		lineSpace = prefs.getFloat("imageLineSpace", 1.25f);
		verseSpace = prefs.getFloat("imageVerseSpace", 20f);
		strokeColor = prefs.getInt("imageStrokeColor", 0xFFFFFFFF);
		strokeWidth = prefs.getFloat("imageStrokeWidth", 1f);
		shadowColor = prefs.getInt("imageShadowColor", 0xFFCCCCCC);
		shadowRadius = prefs.getFloat("imageShadowRadius", 5f);
		shadowOffsetX = prefs.getFloat("imageShadowOffsetX", 1f);
		shadowOffsetY = prefs.getFloat("imageShadowOffsetY", 1f);
		titleColor = prefs.getInt("imageTitleColor", 0xFF000000);
		titleSize = prefs.getFloat("imageTitleSize", defaultTitleSize);
		borderColor = prefs.getInt("imageBorderColor", 0xFF888888);
		borderWidth = prefs.getFloat("imageBorderWidth", 4f);
		borderSpace = prefs.getFloat("imageBorderSpace", 35f);
		borderRadius = prefs.getFloat("imageBorderRadius", 18f);
		verseLineColor = prefs.getInt("imageVereLineColor", 0xFF888888);
		verseLineWidth = prefs.getFloat("imageVereLineWidth", 0f);
		fileFormat = prefs.getInt("imageFileFormat", 0);
		imageQuality = prefs.getInt("imageQuality", 100);

		// Tints each colour swatch to match the loaded colour, the same way the individual colour
		// setters do.
		Drawable[] drawables = textColorText.getCompoundDrawables();
		Drawable drawable = DrawableCompat.wrap(drawables[0]);
		DrawableCompat.setTint(drawable, textColor);

		drawables = bgColorText.getCompoundDrawables();
		drawable = DrawableCompat.wrap(drawables[0]);
		DrawableCompat.setTint(drawable, bgColor);

		drawables = strokeColorText.getCompoundDrawables();
		drawable = DrawableCompat.wrap(drawables[0]);
		DrawableCompat.setTint(drawable, strokeColor);

		drawables = shadowColorText.getCompoundDrawables();
		drawable = DrawableCompat.wrap(drawables[0]);
		DrawableCompat.setTint(drawable, shadowColor);

		drawables = titleColorText.getCompoundDrawables();
		drawable = DrawableCompat.wrap(drawables[0]);
		DrawableCompat.setTint(drawable, titleColor);

		drawables = borderColorText.getCompoundDrawables();
		drawable = DrawableCompat.wrap(drawables[0]);
		DrawableCompat.setTint(drawable, borderColor);

		drawables = verseLineColorText.getCompoundDrawables();
		drawable = DrawableCompat.wrap(drawables[0]);
		DrawableCompat.setTint(drawable, verseLineColor);


		// The switch listeners are not attached yet, so setChecked here only restores state. The
		// cap icons are synced by hand because the toggle handlers that normally do this do not
		// run.
		generalSwitch.setChecked(prefs.getBoolean("imageSettingGeneral", true));
		generalCapIcon.setVisibility(generalSwitch.isChecked() ? View.VISIBLE : View.GONE);

		strokeSwitch.setChecked(prefs.getBoolean("imageSettingStroke", true));
		strokeCapIcon.setVisibility(strokeSwitch.isChecked() ? View.VISIBLE : View.GONE);

		shadowSwitch.setChecked(prefs.getBoolean("imageSettingShadow", true));
		shadowCapIcon.setVisibility(shadowSwitch.isChecked() ? View.VISIBLE : View.GONE);

		titleSwitch.setChecked(prefs.getBoolean("imageSettingTitle", true));
		titleCapIcon.setVisibility(titleSwitch.isChecked() ? View.VISIBLE : View.GONE);

		borderSwitch.setChecked(prefs.getBoolean("imageSettingBorder", true));
		borderCapIcon.setVisibility(borderSwitch.isChecked() ? View.VISIBLE : View.GONE);

		verseLineSwitch.setChecked(prefs.getBoolean("imageSettingVereLine", true));
		verseLineCapIcon.setVisibility(verseLineSwitch.isChecked() ? View.VISIBLE : View.GONE);
	}

    //-- Dialogs

    private void showFontDialog(View v) {
        // Each dialog below is opened with the current value, and its callback goes straight to
        // the matching setter, which persists the value, updates the field and re-renders.
        new FontDialog(this, textFont, fakeBold, true, "vazir", false, (fontPath, fakeBold) -> {

            setFont(fontPath, fakeBold);

        }).show();
    }

    private void showTextSizeDialog(View v) {
        new TextSizeDialog(this, textSize, true, 14.0f, size -> {

            setTextSize(size);

        }).show();
    }

    private void showTextColorDialog(View v) {
        new ColorPickerDialog(this, textColor, true, Color.BLACK, true, color -> {

            setTextColor(color);

        }).show();
    }

    private void showBgColorDialog(View v) {
        new ColorPickerDialog(this, bgColor, true, Color.WHITE, true, color -> {

            setBgColor(color);

        }).show();
    }

    private void showMarginDialog(View v) {
        new MarginsDialog(this, marginTop, marginLeft, marginBottom, marginRight,
                true, 15, 15, 15, 15, (top, left, bottom, right) -> {

            setMargins(top, left, bottom, right);

        }).show();
    }

    private void showColTypeDialog(View v) {
        new ColumnTypeDialog(this, colType, true, 2, type -> {

            setColType(type);

        }).show();
    }

    private void showTextStyleDialog(View view) {
        new TextStyleDialog(this, textStyle, true, 1, style -> {

            setTextStyle(style);

        }).show();
    }

    private void showNumSpaceDialog(View view) {
        new NumSpaceDialog(this, numSpace, true, 1, num -> {

            setNumSpace(num);

        }).show();
    }

    private void showLineSpaceDialog(View view) {
        new LineSpacingDialog2(this, lineSpace, true, 1.0f, spacing -> {

            setLineSpace(spacing);

        }).show();
    }

    private void showVerseSpaceDialog(View view) {
        new LineSpacingDialog(this, verseSpace, true, 0.0f, spacing -> {

            setVerseSpace(spacing);

        }).show();
    }

	private void showStrokeColorDialog(View view) {
		new ColorPickerDialog(this, strokeColor, true, Color.GRAY, true, color -> {

			setStrokeColor(color);

		}).show();
	}

	private void showStrokeWidthDialog(View view) {
		new StrokeWidthDialog2(this, strokeWidth, true, 1.0f, width -> {

			setStrokeWidth(width);

		}).show();
	}

	private void showShadowColorDialog(View view) {
		new ColorPickerDialog(this, shadowColor, true, Color.LTGRAY, true, color -> {

			setShadowColor(color);

		}).show();
	}

	private void showShadowRadiusDialog(View view) {
		new ShadowRadiusDialog(this, shadowRadius, true, 5f, radius -> {

			setShadowRadius(radius);

		}).show();
	}

	private void onShadowYClick(View view) {
		// Delegates to the X-offset row so that both rows open the same combined offset dialog.
		shadowXOffsetText.callOnClick();
	}

	private void showShadowOffsetDialog(View view) {
		new ShadowOffsetDialog(this, shadowOffsetX, shadowOffsetY, true, 5f, 5f, (offsetX, offsetY) -> {

			setShadowOffset(offsetX, offsetY);

		}).show();
	}

	private void showTitleColorDialog(View view) {
		new ColorPickerDialog(this, titleColor, true, Color.BLACK, true, color -> {

			setTitleTextColor(color);

		}).show();
	}

	private void showTitleSizeDialog(View view) {
		new TextSizeDialog(this, titleSize, true, 16.0f, size -> {

			setTitleSize(size);

		}).show();
	}

	private void showBorderColorDialog(View view) {
		new ColorPickerDialog(this, borderColor, true, Color.GRAY, true, color -> {

			setBorderColor(color);

		}).show();
	}

	private void showBorderOptions(View view) {
		new ImageBorderDialog(this, borderWidth, borderSpace, borderRadius, true, 4.0f, 10.0f, 5.0f, (width, space, radius) -> {

			setBorderValues(width, space, radius);

		}).show();
	}

	private void showVerseLineColorDialog(View view) {
		new ColorPickerDialog(this, verseLineColor, true, Color.GRAY, true, color -> {

			setVerseLineColor(color);

		}).show();
	}

	private void showVerseLineWidthDialog(View view) {
		new StrokeWidthDialog(this, verseLineWidth, true, 2.0f, width -> {

			setVerseLineWidth(width);

		}).show();
	}

	//----------------------------------------------------------------------------------------

	private void refreshPreview() {
		// A render with no callback, used for setting changes and the first preview. Only save and
		// share pass a callback.
		startRender(null);
	}

	/**
	 * Cancelling the previous task fires its callback with false, so a pending save or share is
	 * dropped rather than run on a stale result. The new task captures nameId, infoText and
	 * debugLinesOn now, while the other settings are read when it calls applyRendererProperties.
	 */
	private void startRender(RenderTask.RenderCallback callback) {
		if (renderTask != null) {
			renderTask.cancelRender();
		}
		// Clearing the size text also makes showInfoDialog do nothing until a render succeeds and
		// fills the text again.
		bitmapSizeText.setText("");
		renderTask = new RenderTask(this, previewImage, nameId, infoText, debugLinesOn, callback);
		renderTask.execute();
	}

	/**
	 * Success shows a snackbar. Failure shows the generic error dialog without detail text,
	 * because null is passed.
	 */
	private void onSaveResult(boolean result) {
		if (result) {
			CommonUtils.showSnackbar(findViewById(android.R.id.content), R.string.msg_image_task_success, Snackbar.LENGTH_LONG);
		} else {
			showErrorDialog(null);
		}
	}

	/**
	 * On KitKat and later, the system document picker creates the file with a suggested
	 * timestamped name, and the write happens in onActivityResult under request code 115. On older
	 * versions, a path picker starting at external storage returns a folder, and the file is
	 * written there directly.
	 */
	private void openSaveDialog() {
		final String fileName = buildFileName();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Intent saveIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
			saveIntent.addCategory(Intent.CATEGORY_OPENABLE);
			saveIntent.setType("image/*");
			saveIntent.putExtra("android.content.extra.SHOW_ADVANCED", true);
			saveIntent.putExtra(Intent.EXTRA_TITLE, fileName);
			try {
				startActivityForResult(saveIntent, 115);
			} catch (ActivityNotFoundException e) {
				// If no activity can handle the create-document intent, the error dialog is shown
				// instead.
				MainActivity.showErrorDialog(this);
			}
		} else {
			new PathPickerDialog(this, fp -> saveToPath(fileName, fp), "", Environment.getExternalStorageDirectory().toString(),
					getString(R.string.msg_path_picker_title), getString(R.string.msg_select), getString(R.string.msg_cancel),
					getString(R.string.msg_path_caption)).show();
		}
	}

	private void saveToPath(String fileName, String fp) {
		// Joins the picked folder and file name with "/". For example, folder "/sdcard/Pictures"
		// and "Nebesht_….png" give "/sdcard/Pictures/Nebesht_….png".
		String savePath = fp.concat("/").concat(fileName);
		File outputFile = new File(savePath);
		onSaveResult(saveBitmapToFile(outputFile, true));
	}

	/**
	 * Called only after the render started by onShareClick succeeds. The bitmap is written to a
	 * temporary file in the app's external files directory and sent through a FileProvider URI
	 * with read permission granted to the receiving app.
	 */
	private void shareImage() {
		if (bitmap != null && !(bitmap.getHeight() < 1 || bitmap.getHeight() < 1)) {
			try {
				File outputDir = getBaseContext().getExternalFilesDir(null);
				String ext = fileFormat == 1 ? ".png" : ".jpg";
				// createTempFile adds generated characters between the timestamp prefix and the
				// extension, so repeated shares in the same second get distinct files.
				File outputFile = File.createTempFile(timestampName(), ext, outputDir);
				if (saveBitmapToFile(outputFile, false)) {
					// The authority is MainActivity's package name plus ".provider". FileProvider
					// needs this to equal the authority its provider entry is registered under.
					Uri uri = FileProvider.getUriForFile(getApplicationContext(), MainActivity.class.getPackage().getName() + ".provider", outputFile);
					Intent shareIntent = new Intent();
					shareIntent.setAction(Intent.ACTION_SEND);
					shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					// The MIME type is taken from the content resolver for the provider URI, so it
					// follows the .png or .jpg extension.
					shareIntent.setDataAndType(uri, getContentResolver().getType(uri));
					shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
					startActivity(Intent.createChooser(shareIntent, MainActivity.appName));
				} else {
					CommonUtils.showSnackbar(findViewById(android.R.id.content), R.string.msg_image_save_error, Snackbar.LENGTH_LONG);
				}
			} catch (IOException e) {
				CommonUtils.showSnackbar(findViewById(android.R.id.content), R.string.msg_image_save_error, Snackbar.LENGTH_LONG);
			}
		} else {
			CommonUtils.showSnackbar(findViewById(android.R.id.content), R.string.msg_image_empty, Snackbar.LENGTH_LONG);
		}
	}

	/**
	 * Gives names of the form "Nebesht_yyyy_MM_dd-HH_mm_ss" followed by ".png" for format 1 and
	 * ".jpg" otherwise.
	 */
	private String buildFileName() {
		String ext = fileFormat == 1 ? ".png" : ".jpg";
		return timestampName().concat(ext);
	}

	private String timestampName() {
		// Locale.ENGLISH keeps the digits ASCII whatever the device locale is, so file names stay
		// consistent.
		return "Nebesht_".concat(new SimpleDateFormat("yyyy_MM_dd-HH_mm_ss", Locale.ENGLISH).format(new Date()));
	}

	private void scanMediaFile(String path) {
		// Passing null for the MIME types lets the scanner infer the type, and the null callback
		// means no completion is awaited.
		MediaScannerConnection.scanFile(getApplicationContext(), new String[]{path}, null, null);
	}

	/**
	 * Collapses a view from its current measured height to zero, then sets it to GONE. The
	 * duration is twice the height in dp, in milliseconds: for example, 300 px at density 2 is 150
	 * dp, giving 300 ms. With showNoAnimation the duration is 0.
	 */
	public static void animateVisibility(final View parentView, final boolean showNoAnimation) {
		final int oldHeight = parentView.getMeasuredHeight();

		Animation animation = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				// The last frame hides the view instead of setting a zero height. expand later
				// overwrites the height left behind here, starting from 1.
				if (interpolatedTime == 1) {
					parentView.setVisibility(View.GONE);
				} else {
					parentView.getLayoutParams().height = oldHeight - (int) (oldHeight * interpolatedTime);
					parentView.requestLayout();
				}
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};
		animation.setInterpolator(new AccelerateInterpolator(1.5f));
		// Dividing by density makes tall sections animate longer in proportion to their size in dp
		// rather than in pixels.
		int duration = (int) (oldHeight / parentView.getContext().getResources().getDisplayMetrics().density);
		animation.setDuration(showNoAnimation ? 0 : duration * 2);
		parentView.startAnimation(animation);
	}

	/**
	 * Expands a view from 1 px to its natural height, measured at the parent's exact width with
	 * unbounded height. The duration is twice that height in dp, in milliseconds: for example, 450
	 * px at density 3 is 150 dp, giving 300 ms.
	 */
	public static void expand(final View parentView) {
		parentView.measure(View.MeasureSpec.makeMeasureSpec(((View) parentView.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		final int targetHeight = parentView.getMeasuredHeight();
		// Starting at 1 px rather than 0 lets the view lay out as visible from the first frame.
		parentView.getLayoutParams().height = 1;
		parentView.setVisibility(View.VISIBLE);
		Animation animation = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				// The final frame switches to WRAP_CONTENT instead of the measured pixel value, so
				// the section can still resize if its content changes later.
				parentView.getLayoutParams().height = interpolatedTime == 1
						? ViewGroup.LayoutParams.WRAP_CONTENT
						: (int) (targetHeight * interpolatedTime);
				parentView.requestLayout();
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};
		animation.setInterpolator(new DecelerateInterpolator(1.5f));
		int duration = (int) (targetHeight / parentView.getContext().getResources().getDisplayMetrics().density);
		animation.setDuration(duration * 2);
		parentView.startAnimation(animation);
	}

	/**
	 * Covers only the column-type row and the verse-line section. onPostExecute calls it after
	 * setSettingsEnabled(true) to enable these controls only when the loaded text has verses.
	 */
	private void setRenderControlsEnabled(boolean enabled) {
		colTypeText.setEnabled(enabled);
		verseLineCapFrame.setEnabled(enabled);
		verseLineSwitch.setEnabled(enabled);
		verseLineCapText.setEnabled(enabled);
		verseLineColorText.setEnabled(enabled);
		verseLineWidthText.setEnabled(enabled);
	}

	/**
	 * Disables or enables all settings rows, section switches and buttons together while a render
	 * runs. The action bar, settings area and buttons are also dimmed to half alpha. The action
	 * bar is only dimmed, not disabled, so its tap, long-press and size-text handlers still
	 * respond during a render.
	 */
	private void setSettingsEnabled(boolean enabled) {
		generalCapFrame.setEnabled(enabled);
		generalSwitch.setEnabled(enabled);
		generalCapText.setEnabled(enabled);
		fontText.setEnabled(enabled);
		textSizeText.setEnabled(enabled);
		textColorText.setEnabled(enabled);
		bgColorText.setEnabled(enabled);
		imageMarginText.setEnabled(enabled);
		colTypeText.setEnabled(enabled);
		styleText.setEnabled(enabled);
		numSpaceText.setEnabled(enabled);
		lineSpacingText.setEnabled(enabled);
		verseSpacingText.setEnabled(enabled);
		strokeCapFrame.setEnabled(enabled);
		strokeSwitch.setEnabled(enabled);
		strokeCapText.setEnabled(enabled);
		strokeColorText.setEnabled(enabled);
		strokeWidthText.setEnabled(enabled);
		shadowCapFrame.setEnabled(enabled);
		shadowSwitch.setEnabled(enabled);
		shadowCapText.setEnabled(enabled);
		shadowColorText.setEnabled(enabled);
		shadowRadiusText.setEnabled(enabled);
		shadowXOffsetText.setEnabled(enabled);
		shadowYOffsetText.setEnabled(enabled);
		titleCapFrame.setEnabled(enabled);
		titleSwitch.setEnabled(enabled);
		titleCapText.setEnabled(enabled);
		titleColorText.setEnabled(enabled);
		titleSizeText.setEnabled(enabled);
		borderCapFrame.setEnabled(enabled);
		borderSwitch.setEnabled(enabled);
		borderCapText.setEnabled(enabled);
		borderColorText.setEnabled(enabled);
		borderOptionsText.setEnabled(enabled);
		verseLineCapFrame.setEnabled(enabled);
		verseLineSwitch.setEnabled(enabled);
		verseLineCapText.setEnabled(enabled);
		verseLineColorText.setEnabled(enabled);
		verseLineWidthText.setEnabled(enabled);
		saveButton.setEnabled(enabled);
		fileFormatButton.setEnabled(enabled);
		shareButton.setEnabled(enabled);
		actionBar.setAlpha(enabled ? 1.0f : 0.5f);
		settingsAllLayout.setAlpha(enabled ? 1.0f : 0.5f);
		buttonsLayout.setAlpha(enabled ? 1.0f : 0.5f);
	}

	/**
	 * Collapses every section with zero-duration animations and tags every cap "CLOSE". This gives
	 * onSettingsCapClick a defined, non-null starting tag for each section.
	 */
	private void resetSettingsTags() {
		animateVisibility(generalSettingsLayout, true);
		generalCapFrame.setTag("CLOSE");

		animateVisibility(strokeSettingsLayout, true);
		strokeCapFrame.setTag("CLOSE");

		animateVisibility(shadowSettingsLayout, true);
		shadowCapFrame.setTag("CLOSE");

		animateVisibility(titleSettingsLayout, true);
		titleCapFrame.setTag("CLOSE");

		animateVisibility(borderSettingsLayout, true);
		borderCapFrame.setTag("CLOSE");

		animateVisibility(verseLineSettingsLayout, true);
		verseLineCapFrame.setTag("CLOSE");
	}

    //------------------------------------------------------------------------------------------------------------------------

    private void showErrorDialog(String error) {
        // A null error shows only the base message. Any non-null error, even "", adds the detail
        // heading and the error text. RenderTask passes "" when it has no error object, so the
        // heading appears with a blank detail line.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.msg_error);
        String msg = getString(R.string.msg_image_task_error);
        if (error != null) {
            msg += "\n\n" + getString(R.string.msg_image_task_error_msg) + "\n" + error;
        }
        builder.setMessage(msg);
        builder.setNeutralButton(R.string.msg_close, null);
        // Not cancelable, so the dialog can be closed only with its button.
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Shown when there is no valid name id. Its only button closes the dialog and then finishes
     * the activity.
     */
    private void showNoInputError() {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(R.string.msg_error);
        alertDialog.setMessage(R.string.msg_image_no_input);
        alertDialog.setNeutralButton(R.string.msg_close, (dialog, which) -> dismissAndFinish(dialog, which));

        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    private void dismissAndFinish(DialogInterface dialog, int which) {
        dialog.dismiss();
        // finish is delayed by ANIM_DURATION after the dismiss.
        new Handler(Looper.getMainLooper()).postDelayed(this::finish, MainActivity.ANIM_DURATION);
    }

	/**
	 * Binds every view used by the settings, preview and action bar. The save, format and share
	 * buttons are bound later in onCreate.
	 */
	private void bindViews() {
		actionBar = findViewById(R.id.rl_ia_ActionBar);
		processingBar = findViewById(R.id.pb_ia_Processing);
		bitmapSizeText = findViewById(R.id.tv_ia_BitmapSize);
		fullScreenButton = findViewById(R.id.ib_ia_FullScreen);
		zoomText = findViewById(R.id.tv_ia_Zoom);
		previewImage = findViewById(R.id.iv_ia_Preview);
		fullScreenBackButton = findViewById(R.id.ib_ia_FullScreenBack);
		zoomInButton = findViewById(R.id.ib_ia_ZoomIn);
		zoomOutButton = findViewById(R.id.ib_ia_ZoomOut);
		settingsAllLayout = findViewById(R.id.ll_ia_SettingsAll);
		generalCapFrame = findViewById(R.id.fl_ia_SettingsGeneralCap);
		generalCapIcon = findViewById(R.id.iv_ia_SettingsGeneralCap);
		generalCapText = findViewById(R.id.tv_ia_SettingsGeneralCap);
		generalSwitch = findViewById(R.id.sw_ia_SettingsGeneral);
		generalSettingsLayout = findViewById(R.id.ll_ia_SettingsGeneral);
		fontText = findViewById(R.id.tv_ia_Font);
		textSizeText = findViewById(R.id.tv_ia_TextSize);
		textColorText = findViewById(R.id.tv_ia_TextColor);
		bgColorText = findViewById(R.id.tv_ia_BgColor);
		imageMarginText = findViewById(R.id.tv_ia_ImageMargin);
		colTypeText = findViewById(R.id.tv_ia_ColType);
		styleText = findViewById(R.id.tv_ia_Style);
		numSpaceText = findViewById(R.id.tv_ia_NumSpace);
		lineSpacingText = findViewById(R.id.tv_ia_LineSpacing);
		verseSpacingText = findViewById(R.id.tv_ia_VerseSpacing);

		strokeCapFrame = findViewById(R.id.fl_ia_SettingsStrokeCap);
		strokeCapIcon = findViewById(R.id.iv_ia_SettingsStrokeCap);
		strokeCapText = findViewById(R.id.tv_ia_SettingsStrokeCap);
		strokeSwitch = findViewById(R.id.sw_ia_SettingsStroke);
		strokeSettingsLayout = findViewById(R.id.ll_ia_SettingsStroke);
		strokeColorText = findViewById(R.id.tv_ia_StrokeColor);
		strokeWidthText = findViewById(R.id.tv_ia_StrokeWidth);

		shadowCapFrame = findViewById(R.id.fl_ia_SettingsShadowCap);
		shadowCapIcon = findViewById(R.id.iv_ia_SettingsShadowCap);
		shadowCapText = findViewById(R.id.tv_ia_SettingsShadowCap);
		shadowSwitch = findViewById(R.id.sw_ia_SettingsShadow);
		shadowSettingsLayout = findViewById(R.id.ll_ia_SettingsShadow);
		shadowColorText = findViewById(R.id.tv_ia_ShadowColor);
		shadowRadiusText = findViewById(R.id.tv_ia_ShadowRadius);
		shadowXOffsetText = findViewById(R.id.tv_ia_ShadowXOffset);
		shadowYOffsetText = findViewById(R.id.tv_ia_ShadowYOffset);

		titleCapFrame = findViewById(R.id.fl_ia_SettingsTitleCap);
		titleCapIcon = findViewById(R.id.iv_ia_SettingsTitleCap);
		titleCapText = findViewById(R.id.tv_ia_SettingsTitleCap);
		titleSwitch = findViewById(R.id.sw_ia_SettingsTitle);
		titleSettingsLayout = findViewById(R.id.ll_ia_SettingsTitle);
		titleColorText = findViewById(R.id.tv_ia_TitleColor);
		titleSizeText = findViewById(R.id.tv_ia_TitleSize);

		borderCapFrame = findViewById(R.id.fl_ia_SettingsBorderCap);
		borderCapIcon = findViewById(R.id.iv_ia_SettingsBorderCap);
		borderCapText = findViewById(R.id.tv_ia_SettingsBorderCap);
		borderSwitch = findViewById(R.id.sw_ia_SettingsBorder);
		borderSettingsLayout = findViewById(R.id.ll_ia_SettingsBorder);
		borderColorText = findViewById(R.id.tv_ia_BorderColor);
		borderOptionsText = findViewById(R.id.tv_ia_BorderOptions);

		verseLineCapFrame = findViewById(R.id.fl_ia_SettingsVerseLineCap);
		verseLineCapIcon = findViewById(R.id.iv_ia_SettingsVerseLineCap);
		verseLineCapText = findViewById(R.id.tv_ia_SettingsVerseLineCap);
		verseLineSwitch = findViewById(R.id.sw_ia_SettingsVerseLine);
		verseLineSettingsLayout = findViewById(R.id.ll_ia_SettingsVerseLine);
		verseLineColorText = findViewById(R.id.tv_ia_VerseLineColor);
		verseLineWidthText = findViewById(R.id.tv_ia_VerseLineWidth);

		buttonsLayout = findViewById(R.id.ll_ia_Buttons);
	}

	/**
	 * Returning true consumes the long press, so it is not also handled as a click.
	 */
	private boolean copyTextProperties(View view) {
		MainActivity.copyText(this, buildRendererPropertiesText());
		return true;
	}

	/**
	 * Called from RenderTask.doInBackground, so the switch states and setting fields are read when
	 * the render runs, not when the task was created. The renderer returns a status string, and
	 * the task treats anything other than "SET_PROP_OK" (case ignored) as a failure and includes
	 * the string in the error.
	 */
	private String applyRendererProperties(BitmapTextRenderer renderer) {
		boolean sStroke = strokeSwitch.isChecked();
		boolean sShadow = shadowSwitch.isChecked();
		boolean sTitle = titleSwitch.isChecked();
		boolean sBorder = borderSwitch.isChecked();
		boolean sVerseLine = verseLineSwitch.isChecked();
		return renderer.setProperties(textFont, textSize, fakeBold, textColor, bgColor, marginTop, marginLeft,
				marginBottom, marginRight, colType, textStyle, numSpace, lineSpace, verseSpace, sStroke, strokeColor, strokeWidth,
				sShadow, shadowColor, shadowRadius, shadowOffsetX, shadowOffsetY, sTitle, titleColor, titleSize, sBorder, borderColor,
				borderWidth, borderSpace, borderRadius, sVerseLine, verseLineColor, verseLineWidth);
	}

	/**
	 * Colours are printed as signed decimal ints, not hex. For example, 0xFF000000 prints as
	 * -16777216. The section switch states are not part of the text.
	 */
	private String buildRendererPropertiesText() {
		return "TextPainter Properties:"
				+ "\nmNameId= " + nameId
				+ "\ntextFont= " + textFont
				+ "\ntextSize= " + textSize
				+ "\nfakeBold= " + fakeBold
				+ "\ntextColor= " + textColor
				+ "\nbgColor= " + bgColor
				+ "\nmarginTop= " + marginTop
				+ "\nmarginLeft= " + marginLeft
				+ "\nmarginBottom= " + marginBottom
				+ "\nmarginRight= " + marginRight
				+ "\ncolType= " + colType
				+ "\ntextStyle= " + textStyle
				+ "\nnumSpace= " + numSpace
				+ "\nlineSpace= " + lineSpace
				+ "\nverseSpace= " + verseSpace
				+ "\nstrokeColor= " + strokeColor
				+ "\nstrokeWidth= " + strokeWidth
				+ "\nshadowColor= " + shadowColor
				+ "\nshadowRadius= " + shadowRadius
				+ "\nshadowOffsetX= " + shadowOffsetX
				+ "\nshadowOffsetY= " + shadowOffsetY
				+ "\ntitleColor= " + titleColor
				+ "\ntitleSize= " + titleSize
				+ "\nborderColor= " + borderColor
				+ "\nborderWidth= " + borderWidth
				+ "\nborderSpace= " + borderSpace
				+ "\nborderRadius= " + borderRadius
				+ "\nverseLineColor= " + verseLineColor
				+ "\nverseLineWidth= " + verseLineWidth + "\n";
	}

	/**
	 * Posted five seconds after each tap. The reset posted by the first tap in a run zeroes the
	 * count, so all eight taps must fall within five seconds of that first tap.
	 */
	private void resetDebugTaps() {
		if (isFinishing()) return;
		debugTapCount = 0;
	}

	// Eight taps within the reset window toggle the renderer's debug lines
	private void onTitleDebugClick(View v) {
		// Every tap posts its own reset, so taps after a toggle start a fresh count that the
		// earlier pending resets may still clear.
		++debugTapCount;
		if (debugTapCount == 8) {
			debugLinesOn = !debugLinesOn;
			String message = "DEBUG LINES ".concat(debugLinesOn ? "ON" : "OFF");
			CommonUtils.showSnackbarText(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG);
			debugTapCount = 0;
		}
		new Handler(Looper.getMainLooper()).postDelayed(this::resetDebugTaps, TimeUnit.SECONDS.toMillis(5));
	}


    /**
     * Hides the action bar, settings and buttons, shows the floating back arrow, and after
     * TRANSITION_DURATION reapplies the bitmap and resets the zoom to fit the new preview size.
     */
    private void setFullscreen(boolean fullscreen) {
        if (isFinishing()) return;
        MainActivity.setFullScreen(this, fullscreen);
        actionBar.setVisibility(fullscreen ? View.GONE : View.VISIBLE);
        settingsAllLayout.setVisibility(fullscreen ? View.GONE : View.VISIBLE);
        buttonsLayout.setVisibility(fullscreen ? View.GONE : View.VISIBLE);
        fullScreenBackButton.setVisibility(fullscreen ? View.VISIBLE : View.GONE);
        new Handler(Looper.getMainLooper()).postDelayed(this::resetPreview, MainActivity.TRANSITION_DURATION);
    }

    /**
     * Does nothing before the first successful render. Otherwise it shows the bitmap without
     * fading and resets the zoom.
     */
    private void resetPreview() {
        if (bitmap != null) {
            showPreview(false);
            previewImage.resetZoom();
        }
    }

    /**
     * Returns early if the activity is finishing or destroyed, or if the bitmap is missing,
     * recycled or empty. The animated path fades the preview out, swaps the bitmap in when the
     * fade ends, then fades it back in, each step lasting ANIM_DURATION.
     */
    private void showPreview(boolean animate) {
        if (isFinishing() || bitmap == null || bitmap.isRecycled() || bitmap.getWidth() < 1 || bitmap.getHeight() < 1) {
            return;
        }
        if (previewImage == null) return;
        // isDestroyed exists only from API 17, so the check is skipped on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed()) return;
        if (animate) {
            ObjectAnimator alpha = ObjectAnimator.ofFloat(previewImage, "alpha", 1f, 0f);
            alpha.setDuration(MainActivity.ANIM_DURATION);
            alpha.setInterpolator(new AccelerateInterpolator());
            alpha.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    // The same checks run again when the fade-out ends, because the activity or
                    // bitmap may have changed during the fade.
                    if (isFinishing() || bitmap == null || bitmap.isRecycled() || bitmap.getWidth() < 1 || bitmap.getHeight() < 1) {
                        return;
                    }
                    if (previewImage == null) return;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed()) return;

                    try {
                        previewImage.setImageBitmap(bitmap);

                    } catch (Exception e) {
                        // Failures while setting the bitmap go to the same handler the
                        // TouchImageView uses for draw failures.
                        onDrawFailed(e);
                    }

                    ObjectAnimator alpha = ObjectAnimator.ofFloat(previewImage, "alpha", 0f, 1f);
                    alpha.setDuration(MainActivity.ANIM_DURATION);
                    alpha.setInterpolator(new DecelerateInterpolator());
                    alpha.start();
                }
            });
			// Clears any view-level Animation on the preview before starting the property fade.
			previewImage.clearAnimation();
			alpha.start();
		} else
			try {
				previewImage.setImageBitmap(bitmap);

			} catch (Exception e) {
				onDrawFailed(e);
			}
    }

	/**
	 * Shows the error message, blanks the preview, then recycles and drops the bitmap so later
	 * showPreview and resetPreview calls return early. If the bitmap is already null, recycle
	 * throws and the catch swallows it, leaving the field null.
	 */
	private void onDrawFailed(Exception e) {
		showErrorDialog(e.getMessage());
		previewImage.setImageDrawable(null);
		try {
			bitmap.recycle();
			bitmap = null;
		} catch (Exception ignore) {
		}
	}

	/**
	 * A non-blank message is also shown as a snackbar. The bar is tinted white and faded in or out
	 * over ANIM_DURATION.
	 */
	private void showProgress(boolean show, String msg) {
		if (msg != null && !msg.trim().isEmpty()) {
			CommonUtils.showSnackbarText(findViewById(android.R.id.content), msg, Snackbar.LENGTH_LONG);
		}
		if (processingBar == null) return;
		if (processingBar.getIndeterminateDrawable() != null) {
			processingBar.getIndeterminateDrawable().setColorFilter(androidx.core.graphics.BlendModeColorFilterCompat.createBlendModeColorFilterCompat(Color.WHITE, BlendModeCompat.SRC_IN));
		}
		processingBar.clearAnimation();
		ObjectAnimator alpha = ObjectAnimator.ofFloat(processingBar, "alpha", show ? 0f : 1f, show ? 1f : 0f);
		alpha.setInterpolator(show ? new AccelerateInterpolator() : new DecelerateInterpolator());
		alpha.setDuration(MainActivity.ANIM_DURATION);
		alpha.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				processingBar.setVisibility(show ? View.VISIBLE : View.GONE);
			}
		});
		// The bar is made visible before the fade starts, so a fade-out is seen too; the end
		// listener sets GONE when hiding.
		processingBar.setVisibility(View.VISIBLE);
		alpha.start();
	}

    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null) {
			View decorView = getWindow().getDecorView();
			// Uses the decor view's root window token, so no focused view is needed to hide the
			// keyboard.
			inputManager.hideSoftInputFromWindow(decorView.getRootView().getWindowToken(), 0);
		}
	}

	/**
	 * Converts scaled pixels to pixels with the current display metrics, so the result follows the
	 * user's font scale.
	 */
	private float spToPx(float sp) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getResources().getDisplayMetrics());
	}

	//----------------------------------------------------------------------------------------

	private void loadAd() {
        // Skips everything once the activity is finishing. Otherwise it creates a banner sized to
        // the container's width, which stays hidden until an ad actually loads.
        if (isFinishing()) return;

        adContainer = findViewById(R.id.fl_ia_adContainer);
        if (adContainer == null) {
            return;
        }
        adView = new AdView(this);
        adView.setAdUnitId(getString(R.string.banner_ad_unit_id_image));
        adContainer.removeAllViews();
        adContainer.addView(adView);
        float density = getResources().getDisplayMetrics().density;
        // Before layout the container can report width 0, so the screen width is used instead.
        float adWidth = adContainer.getWidth();
        if (adWidth == 0) {
            adWidth = CommonUtils.getScreenWidth(this);
        }
        // The adaptive size takes a width in dp. For example, 1080 px at density 2.75 gives (int)
        // 392.7 = 392.
        AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, (int) (adWidth / density));
        adView.setAdSize(adSize);
        adContainer.setVisibility(View.GONE);
        adView.setAdListener(new AdListener() {

            @Override
            public void onAdFailedToLoad(LoadAdError i) {

                adContainer.setVisibility(View.GONE);

                super.onAdFailedToLoad(i);
            }

            @Override
            public void onAdLoaded() {

                adContainer.setVisibility(View.VISIBLE);

                super.onAdLoaded();
            }

        });
        // The view is created and sized either way, but a request is made only when ads are
        // allowed. Otherwise no load callback arrives and the container stays GONE.
        if (MainActivity.isAdsAllowed()) {
            AdRequest.Builder builder = new AdRequest.Builder();
            AdRequest adRequest = builder.build();
            adView.loadAd(adRequest);
        }
    }

    //------------------------------------------------------------------------------------------------------------------------

    public static class RenderTask extends BackgroundTask<Void, Void, Bitmap> {

        /**
         * Result of isAlternatingPattern on the loaded lines. onPostExecute uses it to enable or
         * disable the column-type and verse-line controls.
         */
        private boolean mHasVerses;
        /**
         * Set in doInBackground when anything is caught. onPostExecute treats a non-null value as
         * failure even if a bitmap came back.
         */
        private Throwable mError = null;
        /**
         * The activity and preview are held only weakly, so a running task does not keep a closed
         * activity reachable. Each step re-reads them and falls back to reporting failure when
         * they are gone.
         */
        private final WeakReference<ImageActivity> mReference;
        private final WeakReference<ImageView> mViewReference;
        /**
         * Can receive false from several paths (cancelRender, a caught error, a missing or
         * finishing activity), but receives true only from onPostExecute after the bitmap is
         * shown.
         */
        private final RenderCallback mCallback;
        private final long mNameId;
        private final String mInfoText;
        private final boolean mDebugLinesOn;
        /**
         * Passed to the database query so that cancelRender can abort the read, not only the task.
         */
        private final CancellationSignal mCancellationSignal;

        RenderTask(ImageActivity activity, ImageView previewView, long nameId, String infoText, boolean debugLinesOn, RenderCallback callback) {
            mReference = new WeakReference<>(activity);
            mViewReference = new WeakReference<>(previewView);
            mCallback = callback;
            mNameId = nameId;
            mInfoText = infoText;
            mDebugLinesOn = debugLinesOn;
            mCancellationSignal = new CancellationSignal();
        }

        /**
         * Signals the query first, then cancels the task with interruption, then reports false to
         * the callback at once, without waiting for the task to stop.
         */
        private void cancelRender() {
            if (!mCancellationSignal.isCanceled()) {
                try {
                    mCancellationSignal.cancel();
                } catch (OperationCanceledException ignore) {
                }
            }
            cancel(true);
            if (mCallback != null) {
                mCallback.onRenderComplete(false);
            }
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            // A missing or finishing activity skips all work, reports false and returns no bitmap.
            ImageActivity activity = mReference.get();
            if (activity != null && !activity.isFinishing()) {
                try {
                    // A new database is opened for each render. If the read throws, it is closed
                    // and the error is rethrown to the outer catch; otherwise it is closed after
                    // both reads.
                    PoemDatabase db = new PoemDatabase(activity.getApplicationContext());
                    ArrayList<BitmapTextRenderer.Line> lines;
                    String title;
                    try {
                        lines = db.getLinesTextSelection(mNameId, mInfoText, mCancellationSignal);
                        title = db.getNamePath(mNameId);
                    } catch (Throwable e) {
                        try {
                            db.close();
                        } catch (Throwable ignore) {
                        }
                        throw e;
                    }
                    db.close();
                    mHasVerses = BitmapTextRenderer.isAlternatingPattern(lines);
                    BitmapTextRenderer textRenderer = new BitmapTextRenderer(activity.getApplicationContext());
                    // The renderer takes every setting from the activity's fields at this moment
                    // through applyRendererProperties.
                    String result = activity.applyRendererProperties(textRenderer);
                    if (!"SET_PROP_OK".equalsIgnoreCase(result)) {
                        throw new Exception("TextPainter setProp failed!\n" + result);
                    }
                    // The name path from the database becomes the title, and the debug flag
                    // captured at construction controls the debug lines.
                    Bitmap bitmap = textRenderer.render(lines, title, mDebugLinesOn);
                    // Delays the return by ANIM_DURATION milliseconds, even though the bitmap is
                    // already complete.
                    Thread.sleep(MainActivity.ANIM_DURATION);
                    return bitmap;
                } catch (Exception | OutOfMemoryError e) {
                    mError = e;
                    if (mCallback != null) {
                        mCallback.onRenderComplete(false);
                    }
                    return null;
                }
            }
            if (mCallback != null) {
                mCallback.onRenderComplete(false);
            }
            return null;
        }

        @Override
        protected void onCancelled(Bitmap result) {
            super.onCancelled(result);
            ImageActivity activity = mReference.get();
            ImageView view = mViewReference.get();
            if (activity != null && !activity.isFinishing() && view != null) {
                view.setImageDrawable(null);
                if (activity.bitmap != null) {
                    try {
                        activity.bitmap.recycle();
                    } catch (Exception ignore) {
                    }
                }
                activity.setSettingsEnabled(true);
                activity.showProgress(false, null);
                return;
            }
            if (mCallback != null) {
                mCallback.onRenderComplete(false);
            }
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            System.gc();
            ImageActivity activity = mReference.get();
            ImageView view = mViewReference.get();
            if (activity != null && !activity.isFinishing() && view != null) {
                // Success requires both a bitmap and no recorded error.
                if (result != null && mError == null) {
                    activity.bitmap = result;
                    activity.showPreview(true);
                    // Shows the pixel size and the bitmap's memory allocation in the form "(WxH ~
                    // size)"; the byte count is formatted by CommonUtils.
                    String size = CommonUtils.formatFileSize(androidx.core.graphics.BitmapCompat.getAllocationByteCount(result), true);
                    activity.bitmapSizeText.setText(String.format(Locale.ENGLISH, "(%dx%d ~ %s)", result.getWidth(),
                            result.getHeight(), size));
                    activity.setSettingsEnabled(true);
                    // Column type and verse-line settings are enabled only when the loaded text
                    // has verses, so this runs after setSettingsEnabled(true).
                    activity.setRenderControlsEnabled(mHasVerses);
                    activity.showProgress(false, null);
                    if (mCallback != null) {
                        mCallback.onRenderComplete(true);
                    }
                    return;
                }
                Throwable error = mError;
                // A null error becomes "", so the dialog shows the detail heading with an empty
                // detail line.
                activity.showErrorDialog(error == null ? "" : error.getMessage());
                onCancelled(null);
                if (mCallback != null) {
                    mCallback.onRenderComplete(false);
                }
                return;
            }
            if (mCallback != null) {
                mCallback.onRenderComplete(false);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ImageActivity activity = mReference.get();
            if (activity == null) {
                if (mCallback != null) {
                    mCallback.onRenderComplete(false);
                }
                return;
            }
            activity.setSettingsEnabled(false);
            activity.previewImage.setImageDrawable(null);
            activity.showProgress(true, null);
        }

        /**
         * Reports whether the render finished with a bitmap shown. Save and share proceed only on
         * true.
         */
        public interface RenderCallback {
            void onRenderComplete(boolean success);
        }

    }

	/**
	 * Works only after a successful render has filled the size text. The message is the localized
	 * info text followed by that size line.
	 */
	private void showInfoDialog(View view) {
		if (bitmapSizeText.getText().toString().isEmpty()) return;

		String msg = getString(R.string.msg_image_info).concat("\n").concat(bitmapSizeText.getText().toString());
		msg = CommonUtils.toLocalizedString(msg);

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setMessage(msg);
		dialog.setNeutralButton(R.string.msg_ok, null);
		dialog.show();
	}
}
