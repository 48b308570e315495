/*
 * Builds and pushes the home-screen views for the world clock widgets, running as an intent
 * service that handles an update action and a delete action. The static methods updateWidgets,
 * deleteWidgets and updateAllWidgets start the service with an action string and an int array of
 * widget ids. onHandleIntent then reads each widget's stored configuration through
 * WidgetConfigHelper. For an update, createTimeInfo turns the configured timezone into a TimeInfo,
 * and either a square clock bitmap or the two text bitmaps from WidgetBitmaps go into RemoteViews,
 * which AppWidgetManager pushes. Unconfigured widgets get a loading layout and unusable timezones
 * an error layout, while a delete only drops the stored configuration.
 */
package net.garvotec.android.worldclock.services;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import activities.BaseConfigurationActivity;

import base.BaseIntentService;

import colors.NightColorScheme;
import colors.PlainColorScheme;

import helpers.DateFormatHelper;
import helpers.TimezoneLabelHelper;
import helpers.WidgetConfigHelper;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import logging.Logger;

import model.ClockOptions;
import model.RendererOptions;
import model.TimeInfo;
import model.WidgetColors;

import net.garvotec.android.worldclock.exceptions.ErrorUpdatingWidgetsException;
import net.garvotec.android.worldclock.exceptions.InvalidTimezoneException;
import net.garvotec.android.worldclock.pro.R;
import net.garvotec.android.worldclock.widgets.WorldClockWidget;
import net.garvotec.android.worldclock.widgets.WorldClockWidget_1x1;
import net.garvotec.android.worldclock.widgets.WorldClockWidget_2x2;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;

import renderers.BackgroundWidgetRenderer;
import renderers.ClockRenderer;
import renderers.PlainWidgetRenderer;
import renderers.WidgetRenderer;

import types.Renderer;
import types.WidgetBackground;

public class WidgetUpdateService extends BaseIntentService {

    /**
     * Extra prefix for extra
     */
    private static final String EXTRA_PREFIX = WidgetUpdateService.class.getName() + ".extra.";

    /**
     * Array of app widget ids passed to the service
     */
    private static final String EXTRA_APP_WIDGET_IDS = EXTRA_PREFIX + "APP_WIDGET_IDS";

    /**
     * List of all widget classes that need updating.
     */
    private static final Class<?>[] WIDGET_CLASSES = new Class<?>[]{
            WorldClockWidget.class,
            WorldClockWidget_1x1.class,
            WorldClockWidget_2x2.class
    };

    /**
     * @param context                         context
     * @param showAmPm                        show am/pm
     * @param use24h                          use 24hour
     * @param timezoneLabel                   timezone label
     * @param timezoneId                      timezone id
     * @param showDate                        show date
     * @param dateFormat                      date format
     * @return time info
     */
    public static TimeInfo createTimeInfo(final Context context, final boolean showAmPm, boolean use24h,
                                          String timezoneLabel, String timezoneId,
                                          final boolean showDate, String dateFormat) {
        // On failure this TimeInfo is returned with only error set, and its other fields keep
        // their defaults.
        final TimeInfo info = new TimeInfo();

        // The current instant is taken once, and every field below derives from this one value, so
        // the hour and minute cannot come from different moments.
        final DateTime dtm = new DateTime(new Date());
        // timezoneId must not be null, because normalizeTimezone calls equals on it.
        final String trueTz = normalizeTimezone(timezoneId);
        final DateTimeZone dtZone;
        try {
            // Joda rejects an unknown id with IllegalArgumentException. The catch logs it and
            // returns early, and the view builders then show the error layout.
            dtZone = DateTimeZone.forID(trueTz);
            Logger.debug("Calculating time for timezone %s, dtZone is %s", timezoneId, dtZone);
        } catch (IllegalArgumentException ex) {
            Logger.error(new InvalidTimezoneException("Unable to use timezone `" + timezoneId + "` corrected to `" + trueTz + "`", ex));
            info.error = true;
            return info;
        }
        // Converting to a LocalDateTime fixes the wall-clock fields in the target zone, so the
        // getters below read local values.
        LocalDateTime ldt = dtm.withZone(dtZone).toLocalDateTime();
        Logger.debug("Local time is %s", ldt);

        final int hour = ldt.getHourOfDay();

        // When 24-hour display or the marker is wanted, the raw 0-23 hour is kept, and two spaces
        // fill the marker slot if the marker is off. Otherwise the hour is folded to 12-hour form:
        // hour 0 gives 12, and hour 15 gives 3 with PM.
        if (use24h || showAmPm) {
            info.displayHour = hour;
            info.amPm = showAmPm ? getAmPm(hour) : "  ";
        } else {
            info.displayHour = (hour % 12 == 0 ? 12 : hour % 12);
            info.amPm = getAmPm(hour);
        }


        // The date text is formatted only when showDate is set, and it stays empty otherwise.
        info.dateText = showDate ?
                DateFormatHelper.INSTANCE.format(context, dateFormat, ldt.toDate()).toString() : "";

        // hour always holds the 24-hour value, whatever displayHour became, and isNightHours
        // compares against it.
        info.hour = hour;
        info.minute = ldt.getMinuteOfHour();
        info.year = ldt.getYear();
        info.month = ldt.getMonthOfYear();
        info.dayOfMonth = ldt.getDayOfMonth();

        info.timezoneName = TimezoneLabelHelper.INSTANCE.format(timezoneLabel);
        return info;

    }

    /**
     * Normalizes timezone that is supplied by user
     *
     * @param tmpTz tz to normalize
     * @return normalize timezone
     */
    public static String normalizeTimezone(String tmpTz) {
        // Both spellings of a zero offset, with a plus-minus sign or with a plain zero, collapse
        // to GMT.
        if (tmpTz.equals("Etc/GMT\u00b100") || tmpTz.equals("Etc/GMT0")) {
            return "GMT";
        }
        if (tmpTz.startsWith("Etc/GMT")) {
            // A typographic minus sign (U+2212) becomes an ASCII hyphen so that the prefix tests
            // below can match it.
            tmpTz = tmpTz.replace('\u2212', '-');
            // time zones that have to be inverted
            if (tmpTz.startsWith("Etc/GMT+")) {
                // IANA Etc/GMT ids carry the opposite sign to the usual offset notation, so the
                // sign is swapped. The eight-character prefix is cut off and the rest kept, which
                // turns Etc/GMT+3 into Etc/GMT-3.
                tmpTz = "Etc/GMT-" + tmpTz.substring(8);
            } else if (tmpTz.startsWith("Etc/GMT-")) {
                tmpTz = "Etc/GMT+" + tmpTz.substring(8);
            }
        }
        return tmpTz;
    }

    private PendingIntent createWidgetIntent(final Context context, final Class<? extends BaseConfigurationActivity> widgetClass,
                                             final int widgetId) {
        // The intent opens the renderer's configuration activity and carries the widget id as an
        // extra.
        final Intent intent = new Intent(context, widgetClass);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // Make this sufficiently unique
        intent.setData(Uri.withAppendedPath(Uri.parse("world_clock_widget://widget/id/"), String.valueOf(widgetId)));
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private RemoteViews buildClockViews(Context context, final TimeInfo timeInfo,
                                        final WidgetConfigHelper configHelper,
                                        final PendingIntent pendingIntent,
                                        final Renderer renderer) {
        // A TimeInfo that createTimeInfo flagged as an error short-circuits to the error layout,
        // which still opens configuration on click.
        if (timeInfo.error) {
            return buildErrorViews(context, pendingIntent);
        }

        final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_clock_1x1);

        final boolean automatic = configHelper.isAutoNightMode();
        // The night-hour settings are stored as strings. A non-numeric value throws
        // NumberFormatException here, which onHandleIntent catches, so this widget is not pushed.
        final boolean nightHour = isNightHours(timeInfo, automatic,
                Integer.parseInt(configHelper.getNightHourStart()),
                Integer.parseInt(configHelper.getNightHourEnd()));

        // The clock is drawn into one bitmap sized by the renderer and shown in the 1x1 layout,
        // and a click on it opens configuration.
        final Bitmap clockBitmap = renderClockBitmap(context, timeInfo, configHelper, renderer, automatic,
                nightHour);
        views.setImageViewBitmap(R.id.clockImage, clockBitmap);
        views.setOnClickPendingIntent(R.id.clockImage, pendingIntent);
        // When the name is hidden, the view is set to GONE and its text is cleared, so the layout
        // keeps no space for it.
        if (configHelper.isShowTimezoneName()) {
            views.setViewVisibility(R.id.timezoneName, View.VISIBLE);
            views.setTextViewText(R.id.timezoneName, truncateTimezoneName(timeInfo.timezoneName, renderer));
        } else {
            views.setViewVisibility(R.id.timezoneName, View.GONE);
            views.setTextViewText(R.id.timezoneName, "");
        }
        return views;
    }

    private RemoteViews buildBitmapViews(Context context, TimeInfo timeInfo,
                                         final WidgetConfigHelper configHelper,
                                         final PendingIntent pendingIntent,
                                         final Renderer renderer) {
        if (timeInfo.error) {
            return buildErrorViews(context, pendingIntent);
        }

        // The layout comes from the renderer, and both image ids set below must exist in it.
        final int widgetLayoutToUse = renderer.getLayoutRes();
        final boolean automatic = configHelper.isAutoNightMode();
        final boolean nightHour = isNightHours(timeInfo, automatic,
                Integer.parseInt(configHelper.getNightHourStart()),
                Integer.parseInt(configHelper.getNightHourEnd()));

        // WidgetBitmaps renders both orientations in one call. Both bitmaps are set on the two
        // image ids, and each id gets the same click intent.
        final WidgetBitmaps widgetBitmaps =
                new WidgetBitmaps(context, timeInfo, configHelper)
                        .render(nightHour, automatic);
        final Bitmap bitmapPort = widgetBitmaps.getLandscapeBitmap();
        final Bitmap bitmapLand = widgetBitmaps.getPortraitBitmap();

        final RemoteViews views = new RemoteViews(context.getPackageName(), widgetLayoutToUse);
        views.setImageViewBitmap(R.id.bitmapPort, bitmapPort);
        views.setImageViewBitmap(R.id.bitmapLand, bitmapLand);
        views.setOnClickPendingIntent(R.id.bitmapPort, pendingIntent);
        views.setOnClickPendingIntent(R.id.bitmapLand, pendingIntent);
        return views;
    }

    private RemoteViews buildErrorViews(Context context, final PendingIntent pendingIntent) {
        // The error layout keeps only a clickable image, so the user can reopen configuration and
        // pick another timezone.
        final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_error);
        views.setOnClickPendingIntent(R.id.widget_error_image, pendingIntent);
        return views;
    }

    private TimeInfo loadTimeInfo(Context context, final WidgetConfigHelper configHelper,
                                  boolean showAmPm) {
        // The display settings come from the widget's stored configuration, but showAmPm comes
        // from the caller, because updateWidget chooses it by renderer.
        final boolean use24h = configHelper.isUse24h();
        final String timezoneLabel = configHelper.getTimezoneLabel();
        final String timezoneId = configHelper.getTimezoneId();
        final boolean showDate = configHelper.isShowDate();
        final String dateFormat = configHelper.getDateFormat();

        return createTimeInfo(context, showAmPm, use24h, timezoneLabel, timezoneId,
                showDate, dateFormat);
    }

    /**
     * @param widgetIds array of widget ids that should be deleted
     * @return intent for WidgetUpdateService with action
     */
    private static Intent deleteWidgetsIntent(final Context context, int... widgetIds) {
        // The action string must match the DELETE case in onHandleIntent, and the ids travel under
        // EXTRA_APP_WIDGET_IDS.
        final Intent intent = new Intent(context, WidgetUpdateService.class);
        intent.setAction("net.garvotec.android.worldclock.pro.actions.DELETE_WIDGETS");
        intent.putExtra(EXTRA_APP_WIDGET_IDS, widgetIds);
        return intent;
    }

    /**
     * @param widgetIds array of widget ids that should be updated
     * @return intent for WidgetUpdateService with action
     */
    private static Intent updateWidgetsIntent(final Context context, int... widgetIds) {
        // The action string must match the UPDATE case in onHandleIntent, which loops over exactly
        // these ids.
        final Intent intent = new Intent(context, WidgetUpdateService.class);
        intent.setAction("net.garvotec.android.worldclock.pro.actions.UPDATE_WIDGETS");
        intent.putExtra(EXTRA_APP_WIDGET_IDS, widgetIds);
        return intent;
    }

    /**
     * Render a clock bitmap for given time info and configuration helper.
     *
     * @param context        context
     * @param info           time info
     * @param configHelper   config helper
     * @param renderer       what renderer is used
     * @param automatic      if auto toggle is used
     * @param nightHour      false = bright, true = dark
     * @return rendered bitmap
     */
    public static Bitmap renderClockBitmap(final Context context, final TimeInfo info,
                                           final WidgetConfigHelper configHelper, Renderer renderer, final boolean automatic,
                                           final boolean nightHour) {
        // The clock is square, because the renderer's clock size serves as both the width and the
        // height.
        final ClockRenderer clockRenderer =
                new ClockRenderer(context, renderer.getClockSize(), renderer.getClockSize());
        // There are three color pairs. In automatic mode at night, the nighttime background and
        // foreground keys feed a NightColorScheme. In automatic mode by day, the daytime keys
        // apply. Without automatic mode, nightHour is ignored and the analog background and dial
        // colors apply.
        final ClockOptions clockOptions = new ClockOptions();
        clockOptions.variant = configHelper.getClockVariant();
        clockOptions.showDate = configHelper.isShowDate();
        clockOptions.rendererMode = renderer.getRendererMode();
        // night and day colors in automatic mode, analog colors otherwise
        return clockRenderer.render(info, clockOptions,
                automatic
                        ? nightHour
                        ? new NightColorScheme(
                        configHelper.getColor("nighttime.bkg.color"),
                        configHelper.getColor("nightime.fg.color"))
                        : new PlainColorScheme(
                        configHelper.getColor("daytime.bkg.color"),
                        configHelper.getColor("daytime.fg.color"))
                        : new PlainColorScheme(
                        configHelper.getColor("analog.bkg.color"),
                        configHelper.getColor("analog.dial.color")));
    }

    /**
     * When start equals end, the wrapped branch applies and every hour counts as night. For
     * example, with both at 6, hour 3 passes the end test and hour 10 passes the start test.
     */
    private boolean isNightHours(TimeInfo info, final boolean automatic,
                                 final int nightHourStart, final int nightHourEnd) {
        boolean nightHour = false;

        if (automatic) {
            // A window with start below end lies within one day: with start 0 and end 6, hours
            // 0-5 count as night. Otherwise it wraps past midnight: with start 22 and end 6,
            // hours 22-23 and 0-5 count as night. Outside automatic mode the result is always
            // false.
            if (nightHourStart < nightHourEnd
                    ? info.hour >= nightHourStart && info.hour < nightHourEnd
                    : info.hour >= nightHourStart || info.hour < nightHourEnd) {
                nightHour = true;
            }
        }
        return nightHour;
    }


    /**
     * A name longer than the renderer's limit keeps its first limit-minus-one characters plus an
     * ellipsis, so the result is exactly the limit long. With a limit of 10, America/New_York
     * becomes America/N followed by the ellipsis. The limit is assumed to be at least 1.
     */
    private String truncateTimezoneName(String timezoneName, Renderer renderer) {
        int sz = renderer.getMaxTimezoneNameLength();
        if (timezoneName.length() > sz) {
            timezoneName = timezoneName.substring(0, sz - 1) + "\u2026";
        }
        return timezoneName;
    }

    /**
     * Update all widgets
     *
     * @param context context
     */
    public static void updateAllWidgets(final Context context) {
        // A HashSet drops ids reported by more than one provider class, so each widget is updated
        // once. Set iteration has no fixed order, so the ids go out in no set order.
        final Set<Integer> uniqueIds = new HashSet<>();

        for (Class<?> clasz : WIDGET_CLASSES) {
            final int[] ids = AppWidgetManager.getInstance(context)
                    .getAppWidgetIds(new ComponentName(context, clasz));
            for (int id : ids) {
                uniqueIds.add(id);
            }
        }

        // The set is copied into an int array because the update intent carries its ids as an int
        // array extra. With no widgets placed, an empty array is sent and the update loop does
        // nothing.
        final int[] allIds = new int[uniqueIds.size()];

        int i = 0;
        for (Integer id : uniqueIds) {
            Logger.debug("- requesting update of widget #%d", id);
            allIds[i] = id;
            i++;
        }

        updateWidgets(context, allIds);
    }


    private void updateWidget(final Context context, final AppWidgetManager appWidgetManager,
                              final int appWidgetId) {
        // All per-widget settings for this id, such as renderer, timezone, colors and night hours,
        // are read through this helper.
        final WidgetConfigHelper configHelper = WidgetConfigHelper.forWidget(context, appWidgetId);
        Logger.debug("Config helper for widget %d is %s", appWidgetId, configHelper);

        final RemoteViews views;

        // A widget without saved configuration gets the loading layout and no click intent.
        if (configHelper.isConfigured()) {/* the widget has been configured */
            Renderer currentRenderer = configHelper.getRenderer();
            Logger.debug("Updating widget #%d with renderer %s", appWidgetId, currentRenderer.name());

            final PendingIntent pendingIntent = createWidgetIntent(context,
                    currentRenderer.getConfigurationActivity(), appWidgetId);
            // The 2x1 renderer uses the text bitmap layout and passes showAmPm false, so with
            // 24-hour display off its hour is folded to 12-hour form. Every other renderer draws
            // the clock face and passes true, which keeps the 0-23 hour with an AM/PM marker.
            if (currentRenderer == Renderer.RENDERER_2x1) {
                final TimeInfo timeInfo =
                        loadTimeInfo(context, configHelper, false);

                views = buildBitmapViews(context, timeInfo, configHelper, pendingIntent, currentRenderer);
            } else {
                final TimeInfo timeInfo =
                        loadTimeInfo(context, configHelper, true);

                views = buildClockViews(context, timeInfo, configHelper, pendingIntent, currentRenderer);
            }
        } else { // not yet configured
            Logger.debug("Widget #%d not configured yet", appWidgetId);
            views =
                    new RemoteViews(context.getPackageName(), R.layout.widget_loading);
        }

        // Push update for this widget to the home screen
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Updates or deletes the widgets whose ids are passed in the intent.
     *
     * @param intent intent with action and widget ids
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // With a null action nothing happens, and an action matching neither case is also
            // ignored.
            final String action = intent.getAction();

            if (action != null) {
                switch (action) {
                    case "net.garvotec.android.worldclock.pro.actions.UPDATE_WIDGETS": {
                        // A missing ids extra leaves the array null, and the loop then throws.
                        // Like any failure in this try block, it is caught below, and widgets
                        // after a failing one in the same array are not updated.
                        final int[] appWidgetIds = intent.getIntArrayExtra(EXTRA_APP_WIDGET_IDS);

                        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);

                        for (final int appWidgetId : appWidgetIds) {
                            Logger.info("Updating widget %d", appWidgetId);
                            updateWidget(this,
                                    appWidgetManager, appWidgetId);
                        }
                        break;
                    }
                    case "net.garvotec.android.worldclock.pro.actions.DELETE_WIDGETS": {
                        final int[] appWidgetIds = intent.getIntArrayExtra(EXTRA_APP_WIDGET_IDS);
                        for (final int appWidgetId : appWidgetIds) {
                            // Deleting only removes each widget's stored configuration, and no
                            // views are pushed.
                            WidgetConfigHelper.forWidget(this, appWidgetId).delete();
                        }
                    }
                }
            }
        } catch (Throwable tr) {
            // Catching Throwable keeps any error, including one from rendering, from leaving
            // onHandleIntent. The error is logged wrapped in ErrorUpdatingWidgetsException.
            Logger.error(new ErrorUpdatingWidgetsException(tr));
        }
    }

    private static String getAmPm(final int myHour) {
        // Hours 0-11 are AM and hours 12-23 are PM, so noon reads PM and midnight reads AM.
        return myHour < 12 ? "AM" : "PM";
    }

    /**
     * Delete widgets with the widgetIds that are given.
     *
     * @param context   context
     * @param widgetIds array of ids for widgets
     */
    public static void deleteWidgets(final Context context, int... widgetIds) {
        // ContextCompat.startForegroundService uses startForegroundService on API 26 and later,
        // and plain startService before that.
        ContextCompat.startForegroundService(context,
                deleteWidgetsIntent(context, widgetIds));
    }

    /**
     * Update widgets the widgetIds that are given.
     *
     * @param context   context
     * @param widgetIds array of ids for widgets
     */
    public static void updateWidgets(final Context context, int... widgetIds) {
        // This is the path updateAllWidgets and outside callers use. The ids are handled one by
        // one in onHandleIntent.
        ContextCompat.startForegroundService(context,
                updateWidgetsIntent(context, widgetIds));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null offers no binding, so the service is reached through started intents.
        return null;
    }

    /**
     * Compute portrait and landscape bitmaps for the widget.
     */
    public static class WidgetBitmaps {

        private final Context context;

        private final TimeInfo timeInfo;

        private final WidgetConfigHelper config;

        /**
         * Both bitmaps stay null until render runs, so render must be called before either getter.
         */
        private Bitmap portraitBitmap;

        private Bitmap landscapeBitmap;


        public WidgetBitmaps(final Context context,
                             final TimeInfo timeInfo,
                             final WidgetConfigHelper config) {
            this.context = context;
            this.timeInfo = timeInfo;
            this.config = config;
        }

        /**
         * render returns this so that callers can chain a getter after rendering.
         */
        public WidgetBitmaps render(final boolean nightHour, final boolean automatic) {


            final String currentTheme = config.getTheme();
            // Three named themes apply a matching WidgetBackground through applyBackground before
            // any color is read from config, and any other theme name skips this step.
            if (currentTheme.equals("None")) {
                BaseConfigurationActivity.Companion.applyBackground(config, WidgetBackground.NONE, false);
            } else if (currentTheme.equals("Dark Transparent")) {
                BaseConfigurationActivity.Companion.applyBackground(config, WidgetBackground.DARK_TRANSPARENT, false);
            } else if (currentTheme.equals("Light Transparent")) {
                BaseConfigurationActivity.Companion.applyBackground(config, WidgetBackground.LIGHT_TRANSPARENT, false);
            }

            final RendererOptions rendererOptions = new RendererOptions();
            final WidgetBackground wallpaperType;

            int color;

            final String DB_COLOR_TEXT_ID = "ct";
            final String DB_COLOR_TEXT_SHADOW_ID = "color.text.shadow";
            final String DB_COLOR_DATE_ID = "cd";
            final String DB_COLOR_TZ_ID = "ctz";
            final String DB_COLOR_BKG_ID = "cbkg";

            final WidgetColors widgetColors = new WidgetColors();

            // These base colors apply in every mode. Automatic mode below replaces the background
            // and text colors but keeps the shadow, date and timezone colors.
            widgetColors.setTextColor(config.getColor(DB_COLOR_TEXT_ID));
            widgetColors.setTextShadowColor(config.getColor(DB_COLOR_TEXT_SHADOW_ID));
            widgetColors.setDateColor(config.getColor(DB_COLOR_DATE_ID));
            widgetColors.setTimezoneColor(config.getColor(DB_COLOR_TZ_ID));

            color = config.getColor(DB_COLOR_BKG_ID);
            // The stored background color's own alpha is replaced by the configured percentage.
            widgetColors.setBackgroundColor(argbWithAlpha(config.getBackgroundAlpha(), color));

            rendererOptions.setShowDate(config.isShowDate());
            rendererOptions.setCompactMode(config.isCompactMode());
            rendererOptions.setShowTimezoneName(config.isShowTimezoneName());

            rendererOptions.setFontType(config.getFontType());
            rendererOptions.setFontSize(config.getFontSize());

            NinePatchDrawable background = null;

            // In automatic mode the background drawable comes from the night or day choice and not
            // from the theme.
            if (automatic) {
                if (nightHour) {
                    // get night choice of background
                    wallpaperType = WidgetBackground.Companion.fromName(config.getNightBackground());
                } else {
                    wallpaperType = WidgetBackground.Companion.fromName(config.getDayBackground());
                }

                if (wallpaperType != null && wallpaperType.getDrawableRes() > 0) {
                    // The drawable must be a NinePatchDrawable, or the cast throws. A name that
                    // fromName does not resolve, or a background with no drawable, leaves
                    // background null, which selects the plain renderers.
                    background = (NinePatchDrawable) context.getResources().getDrawable(wallpaperType.getDrawableRes());
                }

                // The same alpha percentage is reused but applied to the day or night background
                // color, and the text color switches along with it.
                color = config.getBackgroundAlpha();
                if (nightHour) {
                    color = argbWithAlpha(color, config.getColor("nighttime.bkg.color"));
                    widgetColors.setBackgroundColor(color);
                    widgetColors.setTextColor(config.getColor("night.time.text.color"));
                } else {
                    color = argbWithAlpha(color, config.getColor("daytime.bkg.color"));
                    widgetColors.setBackgroundColor(color);
                    widgetColors.setTextColor(config.getColor("day.time.text.color"));
                }
            } else {
                // Outside automatic mode the theme name itself is looked up as a background. A
                // theme that maps to no drawable leaves background null.
                wallpaperType = WidgetBackground.Companion.fromName(config.getTheme());
                if (wallpaperType != null && wallpaperType.getDrawableRes() > 0) {
                    background = (NinePatchDrawable) context.getResources().getDrawable(wallpaperType.getDrawableRes());
                }
            }

            final WidgetRenderer landscapeRenderer;
            final WidgetRenderer portraitRenderer;

            // The bitmap sizes are fixed: landscape is 156 by 96 and portrait is 208 by 68.
            final int landWidth = 156;
            final int landHeight = 96;
            final int portWidth = 208;
            final int portHeight = 68;
            // A drawable background selects BackgroundWidgetRenderer for both orientations, and
            // otherwise both use PlainWidgetRenderer, so the two bitmaps always share a renderer
            // kind.
            if (background != null) {
                landscapeRenderer = new BackgroundWidgetRenderer(context, landWidth, landHeight);
            } else {
                landscapeRenderer = new PlainWidgetRenderer(context, landWidth, landHeight);
            }

            if (background != null) {
                portraitRenderer = new BackgroundWidgetRenderer(context, portWidth, portHeight);
            } else {
                portraitRenderer = new PlainWidgetRenderer(context, portWidth, portHeight);
            }

            // compute renderer options
            rendererOptions.setTextStyle(config.getTextStyle());
            rendererOptions.setLayoutStyle(config.getLayoutStyle());

            // hasBackground is set here only when a drawable was found, on a RendererOptions built
            // fresh for this render call.
            if (background != null) {
                rendererOptions.setHasBackground(true);
            }
            // prepare runs after every option is set and before either bitmap is drawn.
            rendererOptions.prepare();

            portraitBitmap = portraitRenderer.renderPortrait(timeInfo, widgetColors, rendererOptions, background);

            // The doubling happens after the portrait render, so only the landscape bitmap gets
            // the wider padding. For example, a prepared padding of 4 becomes 8.
            if (background == null) {// leave some space around
                rendererOptions.setPadding(rendererOptions.getPadding() * 2);
            }
            landscapeBitmap = landscapeRenderer.renderLandscape(timeInfo, widgetColors, rendererOptions, background);
            return this;
        }


        /**
         * Converts a 0-100 percentage to a 0-255 alpha with integer division and keeps only the
         * RGB of color. A value of 50 gives 127, 100 gives 255, and 0 makes the color fully
         * transparent.
         */
        private int argbWithAlpha(int alpha, int color) {

            int red = Color.red(color);
            int green = Color.green(color);
            int blue = Color.blue(color);

            int newAlpha = (alpha * 255) / 100;
            return Color.argb(newAlpha, red, green, blue);
        }

        Bitmap getPortraitBitmap() {
            return portraitBitmap;
        }

        public Bitmap getLandscapeBitmap() {
            return landscapeBitmap;
        }
    }
}
