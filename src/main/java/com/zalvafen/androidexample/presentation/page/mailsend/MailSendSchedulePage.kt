/*
 * Shows a half-height bottom sheet where the user picks a future send time: first a day on a
 * calendar grid, then an hour and minute on two scrolling wheels. The combined time is reported
 * through onConfirm. MailSendScheduleBottomSheet owns the selected date (as start-of-day millis),
 * the hour, the minute and the visible stage. It passes them down to the header, the date grid and
 * the time wheels, which only call back with new values. A minimum time, the next whole minute
 * when the sheet first composes, clamps the initial value, the confirmed value and the wheel
 * ranges. When a time is already scheduled, the confirm button moves from the header to a bottom
 * row that also offers clearing it.
 */
package com.zalvafen.androidexample.presentation.page.mailsend

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zalvafen.androidexample.R
import com.zalvafen.androidexample.common.LanguageManager

import java.text.DateFormatSymbols
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map

/**
 * Milliseconds in a 24-hour day, used only to turn a millisecond span into a day count in the date
 * grid.
 */
private const val DAY_MILLIS = 86_400_000L

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MailSendScheduleBottomSheet(
    initialTimeMillis: Long?,
    onDismiss: () -> Unit,
    onConfirm: (Long) -> Unit,
    onClearScheduled: () -> Unit,
) {
    // A non-null initial time means a schedule already exists. This moves the confirm button from
    // the header to the bottom action row beside the clear action.
    val clearEnabled = initialTimeMillis != null
    // Rounds the current time up to the next whole minute: 10:15:20 becomes 10:16:00, while
    // exactly 10:15:00.000 stays as it is. Remembered without keys, so the value is fixed for as
    // long as the sheet stays composed and does not advance while it is open.
    val minimumTime = remember {
        Calendar.getInstance().apply {
            if (get(Calendar.SECOND) > 0 || get(Calendar.MILLISECOND) > 0) {
                add(Calendar.MINUTE, 1)
            }
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
    }
    // Starts from the given time, or from the minimum when none is given. Any earlier time is
    // raised to the minimum, so a schedule already in the past opens on the next whole minute.
    val initialCalendar = remember(initialTimeMillis) {
        Calendar.getInstance().apply {
            timeInMillis = initialTimeMillis ?: minimumTime.timeInMillis
            if (timeInMillis < minimumTime.timeInMillis) {
                timeInMillis = minimumTime.timeInMillis
            }
        }
    }
    // Date, hour and minute are stored separately. Keying them on initialTimeMillis resets all
    // three when the caller passes a different initial time, and rememberSaveable keeps them
    // across configuration changes.
    var selectedDateMillis by rememberSaveable(initialTimeMillis) {
        mutableStateOf(startOfDay(initialCalendar).timeInMillis)
    }
    var selectedHour by rememberSaveable(initialTimeMillis) {
        mutableIntStateOf(initialCalendar.get(Calendar.HOUR_OF_DAY))
    }
    var selectedMinute by rememberSaveable(initialTimeMillis) {
        mutableIntStateOf(initialCalendar.get(Calendar.MINUTE))
    }
    // Not keyed, so the visible stage survives a change of initialTimeMillis. The sheet opens on
    // the date grid.
    var pickerStage by rememberSaveable {
        mutableStateOf(SchedulePickerStage.DATE)
    }
    // Rebuilt on every recomposition, only to feed the header's date label.
    val selectedCalendar = Calendar.getInstance().apply {
        timeInMillis = selectedDateMillis
    }
    // Skipping the partially expanded state makes the sheet open fully at once.
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
    )
    // Rebuilds the instant from the selected day plus hour and minute, with zero seconds, then
    // raises it to the minimum time. Example: with a minimum of 10:16 today and the wheels still
    // showing 10:05 today, the result is 10:16. Shared by the header button and the bottom action
    // row.
    val confirmSelection = {
        val result = Calendar.getInstance().apply {
            timeInMillis = selectedDateMillis
            set(Calendar.HOUR_OF_DAY, selectedHour)
            set(Calendar.MINUTE, selectedMinute)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        onConfirm(result.timeInMillis.coerceAtLeast(minimumTime.timeInMillis))
    }

    // dragHandle is null and the insets are zero, so the sheet draws no handle and adds no system
    // bar padding. Dismiss requests go straight to onDismiss.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
        containerColor = colorResource(R.color.c_f8f9fa),
        dragHandle = null,
        contentWindowInsets = { WindowInsets(0, 0, 0, 0) },
    ) {
        // Takes half the available height. The picker below gets whatever the header and dividers
        // leave, through weight(1f).
        Column(
            modifier = Modifier
                .fillMaxHeight(0.5f)
                .fillMaxWidth(),
        ) {
            // The header shows the current date and time and switches stages. It shows its own
            // confirm button only when there is no bottom action row.
            SchedulePickerHeader(
                selectedDate = selectedCalendar,
                selectedHour = selectedHour,
                selectedMinute = selectedMinute,
                stage = pickerStage,
                onStageChanged = { pickerStage = it },
                showConfirm = !clearEnabled,
                onConfirm = confirmSelection,
            )
            HorizontalDivider(color = colorResource(R.color.c_edeff2))
            // Only one picker is composed at a time, so switching stages discards the inactive
            // picker's scroll state.
            if (pickerStage == SchedulePickerStage.DATE) {
                ScheduleDatePicker(
                    selectedDateMillis = selectedDateMillis,
                    minimumDateMillis = startOfDay(minimumTime).timeInMillis,
                    onDateSelected = { dateMillis ->
                        selectedDateMillis = dateMillis
                        if (dateMillis == startOfDay(minimumTime).timeInMillis) {
                            // Choosing the minimum day while the hour and minute lie before the
                            // minimum raises them to it. Example: with a minimum of 14:30, a
                            // selection of 09:45 becomes 14:30, while 15:10 stays.
                            if (
                                selectedHour < minimumTime.get(Calendar.HOUR_OF_DAY) ||
                                (
                                    selectedHour == minimumTime.get(Calendar.HOUR_OF_DAY) &&
                                        selectedMinute < minimumTime.get(Calendar.MINUTE)
                                    )
                            ) {
                                selectedHour = minimumTime.get(Calendar.HOUR_OF_DAY)
                                selectedMinute = minimumTime.get(Calendar.MINUTE)
                            }
                        }
                    },
                    modifier = Modifier.weight(1f),
                )
            } else {
                // The hour handler covers moving to the minimum hour on the minimum day while the
                // minute is below the minimum minute. With a minimum of 14:30, picking hour 14
                // with minute 10 gives 14:30. Minutes need no such check, because in that case the
                // minute wheel only offers values from the minimum minute.
                ScheduleTimePicker(
                    selectedDateMillis = selectedDateMillis,
                    selectedHour = selectedHour,
                    selectedMinute = selectedMinute,
                    minimumTimeMillis = minimumTime.timeInMillis,
                    onHourSelected = { hour ->
                        selectedHour = hour
                        if (
                            selectedDateMillis == startOfDay(minimumTime).timeInMillis &&
                            hour == minimumTime.get(Calendar.HOUR_OF_DAY) &&
                            selectedMinute < minimumTime.get(Calendar.MINUTE)
                        ) {
                            selectedMinute = minimumTime.get(Calendar.MINUTE)
                        }
                    },
                    onMinuteSelected = { selectedMinute = it },
                    modifier = Modifier.weight(1f),
                )
            }
            // The bottom row with clear and confirm appears only when a schedule already exists.
            if (clearEnabled) {
                HorizontalDivider(color = colorResource(R.color.c_edeff2))
                SchedulePickerActions(
                    onClearScheduled = onClearScheduled,
                    onConfirm = confirmSelection,
                )
            }
        }
    }
}

/**
 * Draws two chips, the date and HH:mm, inside a rounded container, and highlights the chip
 * matching the current stage. Tapping a chip only asks the caller to change the stage.
 */
@Composable
private fun SchedulePickerHeader(
    selectedDate: Calendar,
    selectedHour: Int,
    selectedMinute: Int,
    stage: SchedulePickerStage,
    onStageChanged: (SchedulePickerStage) -> Unit,
    showConfirm: Boolean,
    onConfirm: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 32.dp, top = 12.dp, end = 24.dp, bottom = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            modifier = Modifier
                .weight(1f)
                .height(64.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(colorResource(R.color.c_f2f5f9)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ScheduleHeaderValue(
                value = formatDateChip(selectedDate),
                selected = stage == SchedulePickerStage.DATE,
                modifier = Modifier
                    .weight(1f)
                    .clickable { onStageChanged(SchedulePickerStage.DATE) },
            )
            // Zero-padded to two digits, so hour 9 and minute 5 show as 09:05.
            ScheduleHeaderValue(
                value = String.format("%02d:%02d", selectedHour, selectedMinute),
                selected = stage == SchedulePickerStage.TIME,
                modifier = Modifier
                    .weight(1f)
                    .clickable { onStageChanged(SchedulePickerStage.TIME) },
            )
        }
        // The header confirm appears only when the sheet has no bottom action row, so exactly one
        // confirm control is visible.
        if (showConfirm) {
            Box(
                modifier = Modifier
                    .widthIn(min = 72.dp)
                    .clickable(onClick = onConfirm)
                    .padding(start = 18.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = LanguageManager.text("common.ok"),
                    color = colorResource(R.color.c_2563eb),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
    }
}

/**
 * Two equal-width text buttons split by a short vertical divider: clear in red on the left,
 * confirm on the right. Both just call the supplied callbacks.
 */
@Composable
private fun SchedulePickerActions(
    onClearScheduled: () -> Unit,
    onConfirm: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 32.dp, vertical = 16.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = LanguageManager.text("mail.compose.schedule.clear"),
            modifier = Modifier
                .clickable(onClick = onClearScheduled)
                .weight(1f),
            color = colorResource(R.color.c_ef4444),
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
        )
        VerticalDivider(
            modifier = Modifier.height(32.dp),
            color = colorResource(R.color.c_edeff2),
        )
        Text(
            text = LanguageManager.text("common.ok"),
            modifier = Modifier
                .clickable(onClick = onConfirm)
                .weight(1f),
            color = colorResource(R.color.c_2563eb),
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * One header chip filling the row height. The selected chip gets the accent background and white
 * text.
 */
@Composable
private fun ScheduleHeaderValue(
    value: String,
    selected: Boolean,
    modifier: Modifier,
) {
    Box(
        modifier = modifier
            .fillMaxHeight()
            .clip(RoundedCornerShape(14.dp))
            .background(
                if (selected) {
                    colorResource(R.color.c_2563eb)
                } else {
                    Color.Transparent
                },
            ),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = value,
            color = if (selected) Color.White else colorResource(R.color.c_1f2937),
            fontSize = 28.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * Lays out a fixed window of days, from the Sunday of this week through 30 days after today, in
 * week rows. Days outside the minimum and maximum dates are disabled.
 */
@Composable
private fun ScheduleDatePicker(
    selectedDateMillis: Long,
    minimumDateMillis: Long,
    onDateSelected: (Long) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Computed once while composed, so "today" and the whole window stay fixed even if the sheet
    // stays open across midnight.
    val todayCalendar = remember {
        startOfDay(Calendar.getInstance())
    }
    val minimumDateCalendar = remember(minimumDateMillis) {
        Calendar.getInstance().apply { timeInMillis = minimumDateMillis }
    }
    // The last selectable day, 30 days after today at midnight.
    val maximumDateCalendar = remember(todayCalendar) {
        Calendar.getInstance().apply {
            timeInMillis = todayCalendar.timeInMillis
            add(Calendar.DAY_OF_YEAR, 30)
        }
    }
    // The grid starts on the Sunday of the current week.
    val monthStartCalendar = remember(todayCalendar) {
        // Steps back by the weekday's distance from Sunday. Calendar.SUNDAY is 1, so a Wednesday
        // (4) moves back 3 days.
        Calendar.getInstance().apply {
            timeInMillis = todayCalendar.timeInMillis
            add(Calendar.DAY_OF_MONTH, -(get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY))
        }
    }
    // Inclusive day count from the grid's first Sunday to the last selectable day. If today is
    // Wednesday: 33 days apart plus 1 gives 34. The difference is rounded to the nearest whole
    // day, so days shorter or longer than DAY_MILLIS still count as one.
    val totalDays =
        (((maximumDateCalendar.timeInMillis - monthStartCalendar.timeInMillis + DAY_MILLIS / 2) /
            DAY_MILLIS) + 1L)
            .toInt()
    // Rounds the day count up to whole weeks so every row has seven cells: 34 days becomes 35,
    // giving five rows. Cells past the maximum day are shown disabled.
    val days = remember(monthStartCalendar, totalDays) {
        val trimmedTotal = ((totalDays + 6) / 7) * 7
        (0 until trimmedTotal).map { offset ->
            Calendar.getInstance().apply {
                timeInMillis = monthStartCalendar.timeInMillis
                add(Calendar.DAY_OF_MONTH, offset)
            }
        }
    }

    // Scrolls vertically, since the week rows at 64 dp each may not fit in the space the sheet
    // leaves.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 28.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
        ) {
            // Headers run Sunday to Saturday, lining up with the grid's Sunday start.
            weekdayLabels().forEach { label ->
                Text(
                    text = label,
                    modifier = Modifier.weight(1f),
                    color = colorResource(R.color.c_6b7280),
                    fontSize = 16.sp,
                    textAlign = TextAlign.Center,
                )
            }
        }
        Spacer(modifier = Modifier.height(14.dp))
        days.chunked(7).forEach { week ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(64.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Cells compare start-of-day millis, the same form in which the parent stores
                // selectedDateMillis.
                week.forEach { dayCalendar ->
                    val dateMillis = startOfDay(dayCalendar).timeInMillis
                    // A day is enabled only between the minimum date and the maximum date,
                    // inclusive. Earlier days of this week are greyed and not clickable. If the
                    // minimum rolls past midnight, as 23:59:30 rounding to 00:00 of the next day,
                    // today itself is disabled.
                    val enabled = dateMillis <= maximumDateCalendar.timeInMillis &&
                        minimumDateCalendar.timeInMillis <= dateMillis
                    val selected = dateMillis == selectedDateMillis
                    val isToday = dateMillis == todayCalendar.timeInMillis
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .clip(RoundedCornerShape(20.dp))
                            .background(
                                if (selected) {
                                    colorResource(R.color.c_2563eb)
                                } else {
                                    Color.Transparent
                                },
                            )
                            .clickable(enabled = enabled) {
                                onDateSelected(dateMillis)
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        // Today's cell shows a localized label in place of its day number.
                        Text(
                            text = if (isToday) {
                                LanguageManager.text("mail.compose.schedule.today")
                            } else {
                                dayCalendar.get(Calendar.DAY_OF_MONTH).toString()
                            },
                            color = when {
                                selected -> Color.White
                                !enabled -> colorResource(R.color.c_9ca3af)
                                else -> colorResource(R.color.c_1f2937)
                            },
                            fontSize = 18.sp,
                            fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Shows hour and minute wheels whose ranges start at the minimum hour and minute only when the
 * selected date is the minimum date. Any other day offers 0..23 and 0..59.
 */
@Composable
private fun ScheduleTimePicker(
    selectedDateMillis: Long,
    selectedHour: Int,
    selectedMinute: Int,
    minimumTimeMillis: Long,
    onHourSelected: (Int) -> Unit,
    onMinuteSelected: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val minimumTimeCalendar = remember(minimumTimeMillis) {
        Calendar.getInstance().apply { timeInMillis = minimumTimeMillis }
    }
    val isMinimumDate = selectedDateMillis ==
        startOfDay(minimumTimeCalendar).timeInMillis
    val minuteAreaStartHour = if (
        isMinimumDate
    ) {
        minimumTimeCalendar.get(Calendar.HOUR_OF_DAY)
    } else {
        0
    }
    // The minute range is trimmed only for the minimum hour of the minimum day. Example: a minimum
    // of 14:30 gives 30..59 at hour 14 and 0..59 at hour 15.
    val minuteStart = if (isMinimumDate && selectedHour == minuteAreaStartHour) {
        minimumTimeCalendar.get(Calendar.MINUTE)
    } else {
        0
    }
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 100.dp, vertical = 36.dp),
        horizontalArrangement = Arrangement.spacedBy(72.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Keyed by the first value so the wheel state is rebuilt when the range changes.
        key(minuteAreaStartHour) {
            ScheduleTimeWheel(
                values = (minuteAreaStartHour..23).toList(),
                selected = selectedHour,
                onSelected = onHourSelected,
                modifier = Modifier.weight(1f),
            )
        }
        key(minuteStart) {
            ScheduleTimeWheel(
                values = (minuteStart..59).toList(),
                selected = selectedMinute,
                onSelected = onMinuteSelected,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

/**
 * Draws a scrolling column of numbers padded with blank rows. The value two rows below the first
 * visible item counts as the selection, and both scrolling and tapping report new values through
 * onSelected.
 */
@Composable
private fun ScheduleTimeWheel(
    values: List<Int>,
    selected: Int,
    onSelected: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Two empty slots on each side let the first and last values reach the middle row.
    val wheelValues = remember(values) {
        listOf<Int?>(null, null) + values + listOf<Int?>(null, null)
    }
    // A selected value missing from the list, such as an hour below the range start, falls back to
    // index 0, the first blank slot. The wheel then opens with its first value in the middle.
    val selectedIndex = wheelValues.indexOf(selected).coerceAtLeast(0)
    // Starts scrolled so the selected value sits in the middle row. For values 0..23 with 5
    // selected, 5 is at index 7, so the first visible index is 5.
    val listState = rememberLazyListState(
        initialFirstVisibleItemIndex = (selectedIndex - 2).coerceAtLeast(0),
    )
    // When scrolling stops, reports the value two rows below the first visible item, the same
    // offset used when scrolling to a selection. Null padding slots are dropped, and a value equal
    // to the current selection is skipped, so the scroll started by the effect below does not call
    // onSelected again for the value it is moving to.
    val currentSelected by rememberUpdatedState(selected)
    // Keyed on wheelValues so that a new list restarts the collector, which then reads the new
    // list.
    LaunchedEffect(listState, wheelValues) {
        snapshotFlow { listState.isScrollInProgress }
            .distinctUntilChanged()
            .filter { !it }
            .map { wheelValues.getOrNull(listState.firstVisibleItemIndex + 2) }
            .filterNotNull()
            .filter { it != currentSelected }
            .collect { onSelected(it) }
    }
    // Whenever the selection or the list changes, animates so the selected value lands two rows
    // below the top. That is the same row the collector above reads.
    LaunchedEffect(selected, wheelValues) {
        val targetIndex = wheelValues.indexOf(selected).coerceAtLeast(0)
        // coerceIn keeps the target inside the list. A value missing from the list scrolls to
        // index 0.
        listState.animateScrollToItem((targetIndex - 2).coerceIn(0, wheelValues.lastIndex))
    }
    LazyColumn(
        modifier = modifier.height(260.dp),
        state = listState,
        contentPadding = PaddingValues(vertical = 80.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Tapping a number reports it directly, and blank slots ignore taps. The parent passes the
        // value back as selected, which starts the scroll effect above.
        items(wheelValues) { value ->
            Text(
                text = value?.toString().orEmpty(),
                modifier = Modifier.clickable {
                    value?.let(onSelected)
                },
                fontSize = 18.sp,
                fontWeight = if (value == selected) FontWeight.Medium else FontWeight.Normal,
            )
        }
    }
}

/**
 * Builds one-character weekday headers, Sunday first, from the default locale's short names.
 * shortWeekdays is indexed by the Calendar day constants 1 to 7, so SUNDAY..SATURDAY reads them in
 * order.
 */
private fun weekdayLabels(): List<String> {
    val locale = Locale.getDefault()
    val symbols = DateFormatSymbols.getInstance(locale).shortWeekdays
    return (Calendar.SUNDAY..Calendar.SATURDAY).map { dayOfWeek ->
        val weekdayName = symbols[dayOfWeek]
        // For Chinese the last character of each short name is kept. Other languages keep the
        // first character, upper-cased, so Sunday shows as S in English.
        if (locale.language == "zh") {
            weekdayName.takeLast(1)
        } else {
            weekdayName.take(1).uppercase(locale)
        }
    }
}

/**
 * Formats the date chip in the default locale: the short month name followed by the day number in
 * English, or a month-day pattern with Chinese unit characters for Chinese.
 */
private fun formatDateChip(calendar: Calendar): String {
    val locale = Locale.getDefault()
    val pattern = if (locale.language == "zh") {
        "M月d日"
    } else {
        "MMM d"
    }
    return SimpleDateFormat(pattern, locale).format(Date(calendar.timeInMillis))
}

/**
 * Returns a new Calendar at midnight of the source's day in the default time zone, leaving the
 * source unchanged. Every day comparison in this file goes through it, so date keys match exactly.
 */
private fun startOfDay(source: Calendar): Calendar {
    return Calendar.getInstance().apply {
        timeInMillis = source.timeInMillis
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }
}
