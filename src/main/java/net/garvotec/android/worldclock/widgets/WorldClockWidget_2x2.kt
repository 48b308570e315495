/*
 * Another provider class; onUpdate sends this class's name with each request.
 */
package net.garvotec.android.worldclock.widgets

import net.garvotec.android.commons.widgets.service.AbstractAppWidgetProvider

class WorldClockWidget_2x2 : AbstractAppWidgetProvider()
