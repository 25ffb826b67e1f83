/*
 * Renders a country/region picker that shows a loading, error or empty status, or a search field
 * above either a flat filtered list or a list grouped by first letter with a tappable alphabet
 * index on the right. CountryPage builds display items, filtered items, section groups and each
 * section's lazy-list start position, each remembered and keyed on its inputs. It also holds three
 * pieces of index state: the highlighted letter, the popup letter and whether the index is being
 * touched. Three effects keep these consistent with scrolling, with changes in the available
 * letters, and with a delayed popup dismissal. CountryAlphabetOverlay maps pointer positions to
 * letters through letterAt and reports them back, and CountryPage then scrolls the list to that
 * section's start.
 */
package com.zalvafen.androidexample.presentation.page

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zalvafen.androidexample.R
import com.zalvafen.androidexample.common.LanguageManager
import com.zalvafen.androidexample.data.business.reference.WMailCountry
import com.zalvafen.androidexample.presentation.adaptive.rememberAdaptiveLayoutState
import com.zalvafen.androidexample.presentation.page.common.AssetImage
import com.zalvafen.androidexample.presentation.page.common.FoldSafeCenteredContent
import com.zalvafen.androidexample.presentation.page.common.PageTitleBar

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Read by the popup-dismiss effect; because that effect is keyed on the touch flag, touching the
 * index again within this window cancels the pending clear.
 */
private const val INDEX_POPUP_DISMISS_DELAY_MILLIS = 250L
private val COUNTRY_PAGE_MAX_WIDTH = 720.dp
/**
 * Height per letter used to size the index; for example, 26 letters give a preferred height of 26
 * × 16 = 416dp.
 */
private val INDEX_ITEM_SLOT_HEIGHT = 16.dp
/**
 * Lower bound on index height so a short index stays tappable; for example, 2 letters give 32dp,
 * which is raised to 48dp.
 */
private val INDEX_MIN_TOUCH_HEIGHT = 48.dp
/**
 * Side length of the popup, also used to centre it on a letter slot and to clamp it inside the
 * overlay.
 */
private val INDEX_POPUP_SIZE = 54.dp

/**
 * 业务含义：展示登录或注册页需要用户选择的国家/地区完整列表。
 * 使用场景：用户点击登录页或注册页国家选择入口后打开。
 * 功能说明：页面只负责列表展示、加载态、空态和错误态；右侧快速索引支持点按和拖动跳转。
 */
@Composable
fun CountryPage(
    countries: List<WMailCountry>, isLoading: Boolean, errorMessageKey: String?, onBack: () -> Unit,
    onRetry: () -> Unit, onCountrySelected: (WMailCountry) -> Unit
) {
    val adaptiveState = rememberAdaptiveLayoutState()
    // Used as a key for displayItems, so names and sections are rebuilt when the language changes.
    val currentLanguageCode = LanguageManager.currentLanguageCode()
    // rememberSaveable keeps the query across recreation; the index state below uses plain
    // remember and starts over.
    val searchQuery = rememberSaveable { mutableStateOf("") }

    val listState = rememberLazyListState()
    val coroutineScope = rememberCoroutineScope()
    val displayItems = remember(countries, currentLanguageCode) {
        buildCountryDisplayItems(countries, currentLanguageCode)
    }
    val filteredItems = remember(displayItems, searchQuery.value) {
        filterCountryDisplayItems(displayItems, searchQuery.value)
    }
    // Letters offered by the index, in the order the grouped list and the overlay both use.
    val availableSectionList = remember(displayItems) { availableCountrySections(displayItems) }
    // Groups display items by section, then orders the groups by availableSectionList; getValue
    // throws unless every listed section has at least one item in displayItems.
    val sectionGroups = remember(displayItems, availableSectionList) {
        val sectionMap = linkedMapOf<Char, MutableList<CountryDisplayItem>>()
        displayItems.forEach { item ->
            sectionMap.getOrPut(item.section) { mutableListOf() }.add(item)
        }
        availableSectionList.map { section -> section to sectionMap.getValue(section) }
    }
    // Each group takes one header item plus its rows, so the next start is the current start +
    // size + 1. For example, groups A(3), B(2) and C(5) start at A=0, B=4 and C=7.
    val sectionPositions = remember(sectionGroups) {
        val positions = linkedMapOf<Char, Int>()
        var currentPosition = 0
        sectionGroups.forEach { sectionGroup ->
            positions[sectionGroup.first] = currentPosition
            currentPosition += sectionGroup.second.size + 1
        }
        positions
    }
    // A whitespace-only query counts as not searching, so the grouped list and the index stay
    // visible.
    val isSearchMode = searchQuery.value.isNotBlank()
    /**
     * 业务含义：记录国家列表右侧快速索引当前命中的首字母。
     * 使用场景：索引高亮跟随列表滚动或用户点按的字母。
     * 功能说明：该状态只服务右侧索引交互，不影响搜索结果展示。
     */
    val selectedLetter = remember { mutableStateOf<Char?>(null) }

    /**
     * 业务含义：记录国家列表右侧快速索引当前需要展示的浮层字母。
     * 使用场景：用户接触右侧索引时展示浮层，离开索引后延迟关闭。
     * 功能说明：浮层展示状态独立于选中字母。
     */
    val indexPopupLetter = remember { mutableStateOf<Char?>(null) }

    /**
     * 业务含义：记录右侧快速索引是否正在被手指接触。
     * 使用场景：用户离开索引后延迟关闭浮层。
     * 功能说明：接触中保持浮层展示，接触结束后不立即清空。
     */
    val indexTouchActive = remember { mutableStateOf(false) }

    /**
     * 业务含义：在国家列表滚动时同步右侧快速索引当前字母。
     * 使用场景：列表手势滚动后让索引高亮跟随当前可见分组。
     * 功能说明：通过首个可见条目定位当前字母，搜索状态和索引接触中不更新。
     */
    LaunchedEffect(listState, sectionGroups, sectionPositions, isSearchMode) {
        // In search mode the list holds only rows, so section positions would not match. The
        // effect is keyed on isSearchMode, so it restarts when searching ends.
        if (isSearchMode) return@LaunchedEffect
        // snapshotFlow re-emits only when the first visible index actually changes.
        snapshotFlow { listState.firstVisibleItemIndex }.collect { firstVisibleItemIndex ->
            if (indexTouchActive.value) return@collect
            // Picks the last group starting at or before the first visible item; with A=0, B=4 and
            // C=7, index 5 gives B. Updates are skipped while the index is touched, so scrolls
            // triggered by a drag do not overwrite the letter the finger is on.
            val visibleGroup = sectionGroups.lastOrNull { sectionGroup ->
                (sectionPositions[sectionGroup.first] ?: Int.MAX_VALUE) <= firstVisibleItemIndex
            }
            if (visibleGroup != null) selectedLetter.value = visibleGroup.first
        }
    }

    /**
     * 业务含义：可用索引字母变化后校正当前选中字母。
     * 功能说明：当前选中字母不在可用字母中时回落到第一个字母。
     */
    LaunchedEffect(availableSectionList) {
        // Also runs on first composition, so the initial highlight is the first letter, or null
        // when there are no letters.
        if (selectedLetter.value !in availableSectionList) selectedLetter.value = availableSectionList.firstOrNull()
    }

    /**
     * 业务含义：手指离开索引后延迟关闭字母浮层。
     * 功能说明：indexTouchActive 为 true 表示手指仍在右侧快速索引上，浮层保持展示；离开后延迟清空，延迟期间再次接触则不清空。
     */
    LaunchedEffect(indexTouchActive.value, indexPopupLetter.value) {
        // Keyed on both states, so any change cancels a pending delay; the effect does nothing
        // while touching or when no popup is shown.
        if (indexTouchActive.value || indexPopupLetter.value == null) return@LaunchedEffect
        delay(INDEX_POPUP_DISMISS_DELAY_MILLIS)
        // Checks again after the delay in case a touch began while waiting.
        if (!indexTouchActive.value) indexPopupLetter.value = null
    }

    FoldSafeCenteredContent(adaptiveState) {
        Column(
            modifier = Modifier
                .widthIn(max = COUNTRY_PAGE_MAX_WIDTH)
                .fillMaxWidth()
                .fillMaxHeight()
                .background(Color.White)
        ) {
            PageTitleBar(
                title = LanguageManager.text("login.select_country"),
                onBack = onBack,
                titleFontWeight = FontWeight.SemiBold
            )

            // Loading takes priority over an error, and an error over an empty input list; the
            // last two offer retry.
            if (isLoading) CountryPageStatus(isLoading = true)
            else if (errorMessageKey != null) CountryPageStatus(message = LanguageManager.text(errorMessageKey), onRetry = onRetry)
            else if (countries.isEmpty()) CountryPageStatus(message = LanguageManager.text("country.empty"), onRetry = onRetry)
            else {
                // Identical values are ignored. A real change clears the highlight and popup and
                // jumps to the top, because the item set switches between search and grouped
                // layouts; once grouped again, the scroll effect sets the highlight from position
                // 0.
                CountrySearchField(query = searchQuery.value, onQueryChange = { nextQuery ->
                    if (nextQuery == searchQuery.value) return@CountrySearchField
                    searchQuery.value = nextQuery
                    selectedLetter.value = null
                    indexPopupLetter.value = null
                    coroutineScope.launch { listState.scrollToItem(0) }
                })
                // No matches for the query shows the empty text without a retry button, since
                // onRetry is omitted here.
                if (filteredItems.isEmpty()) CountryPageStatus(message = LanguageManager.text("country.empty"))
                else {
                    // weight gives the list the rest of the column height; imePadding keeps it
                    // above the soft keyboard.
                    Box(modifier = Modifier
                        .weight(1f)
                        .imePadding()) {
                        LazyColumn(modifier = Modifier.fillMaxSize(), state = listState) {
                            if (isSearchMode) {
                                // The "search:" and "country:" key prefixes keep the two layouts'
                                // keys apart. LazyColumn rejects duplicate keys, so isoCountryCode
                                // must be unique among the items shown.
                                items(
                                    count = filteredItems.size, key = { index ->
                                        "search:${filteredItems[index].country.isoCountryCode}"
                                    }) { index ->
                                    val searchItem = filteredItems[index]
                                    CountryRowItem(
                                        item = searchItem,
                                        reserveIndexSpace = false,
                                        onClick = { onCountrySelected(searchItem.country) }
                                    )
                                }
                            } else {
                                // Emission order must match sectionPositions: one header item,
                                // then that group's rows, for each group.
                                sectionGroups.forEach { sectionGroup ->
                                    val sectionLetter = sectionGroup.first; val groupItems = sectionGroup.second
                                    item(key = "section:$sectionLetter") { CountrySectionHeader(section = sectionLetter) }
                                    items(
                                        count = groupItems.size, key = { index ->
                                            "country:${groupItems[index].country.isoCountryCode}"
                                        }) { index ->
                                        val groupItem = groupItems[index]
                                        CountryRowItem(
                                            item = groupItem,
                                            reserveIndexSpace = true,
                                            onClick = { onCountrySelected(groupItem.country) }
                                        )
                                    }
                                }
                            }
                        }
                        // The overlay is drawn over the list in the same Box. Showing it only when
                        // letters exist also keeps the overlay from dividing by a zero letter
                        // count.
                        if (!isSearchMode && availableSectionList.isNotEmpty()) {
                            CountryAlphabetOverlay(
                                letters = availableSectionList,
                                selectedLetter = selectedLetter.value,
                                popupLetter = indexPopupLetter.value,
                                onLetterSelected = { letter, isTouching ->
                                    selectedLetter.value = letter
                                    indexPopupLetter.value = letter
                                    indexTouchActive.value = isTouching
                                    if (isTouching) {
                                        // scrollToItem jumps without animation; a letter with no
                                        // recorded position is ignored.
                                        sectionPositions[letter]?.let { position ->
                                            coroutineScope.launch { listState.scrollToItem(position) }
                                        }
                                    }
                                },
                                modifier = Modifier.fillMaxSize()
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * 业务含义：展示国家模糊搜索输入框。
 * 使用场景：用户在完整国家/地区页搜索国家/地区。
 * 功能说明：输入框按多语言文案显示占位词，键盘动作设置为搜索。
 */
@Composable
private fun CountrySearchField(query: String, onQueryChange: (String) -> Unit) {
    // May be null when no controller is available, hence the safe call in onSearch.
    val keyboardController = LocalSoftwareKeyboardController.current

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 12.dp, end = 14.dp, bottom = 14.dp)
            .height(36.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(colorResource(R.color.c_eaedef))
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        AssetImage(imageName = "input_search.png", contentDescription = null, modifier = Modifier.size(20.dp))
        Spacer(modifier = Modifier.size(8.dp))
        // Takes the width left between the two icons. The decoration box draws the placeholder
        // under the inner field only while the query is empty.
        BasicTextField(value = query, onValueChange = onQueryChange, modifier = Modifier
            .weight(1.0f)
            .height(24.dp), textStyle = TextStyle(
            color = colorResource(R.color.c_1f2937), fontSize = 16.sp, lineHeight = 24.sp
        ), keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search), keyboardActions = KeyboardActions(
            onSearch = { keyboardController?.hide() }
        ), singleLine = true, decorationBox = { innerTextField ->
            Box(contentAlignment = Alignment.CenterStart) {
                if (query.isEmpty()) Text(
                    text = LanguageManager.text("login.search_country"), color = colorResource(R.color.c_9ca3af),
                    fontSize = 16.sp, lineHeight = 24.sp
                )
                innerTextField()
            }
        })
        // Clickable only with a non-empty query. It sends "" through the same onQueryChange, so
        // clearing also resets the index state and the scroll position.
        AssetImage(
            imageName = "input_clear.png", contentDescription = null, modifier = Modifier
                .size(20.dp)
                .clickable(enabled = query.isNotEmpty()) { onQueryChange("") })
    }
}

/**
 * 业务含义：展示国家完整列表的首字母分组标题。
 * 使用场景：完整国家/地区页无搜索词时按首字母展示国家分组。
 * 功能说明：分组标题只承接局部首字母视觉提示，不承载接口数据。
 */
@Composable
private fun CountrySectionHeader(section: Char) {
    Text(
        text = section.toString(), modifier = Modifier
            .fillMaxWidth()
            .height(28.dp)
            .padding(horizontal = 20.dp)
            .wrapContentHeight(Alignment.Bottom), color = colorResource(R.color.c_9ca3af),
        fontSize = 13.sp, fontWeight = FontWeight.Medium, lineHeight = 20.sp, textAlign = TextAlign.Start
    )
}

/**
 * 业务含义：展示完整国家列表中的单个国家/地区项。
 * 使用场景：用户在分组列表或模糊搜索列表中选择国家/地区。
 * 功能说明：单行展示国家名称；显示右侧索引时在末尾预留索引宽度。
 */
@Composable
private fun CountryRowItem(item: CountryDisplayItem, reserveIndexSpace: Boolean, onClick: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth()
    ) {
        Text(
            text = item.displayName,
            modifier = Modifier
                .fillMaxWidth()
                .height(60.dp)
                .clickable(onClick = onClick)
                .padding(start = 16.dp, end = if (reserveIndexSpace) 48.dp else 16.dp)
                .wrapContentHeight(Alignment.CenterVertically),
            color = colorResource(R.color.c_1f2937),
            fontSize = 16.sp,
            textAlign = TextAlign.Start,
            lineHeight = 20.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        HorizontalDivider(
            modifier = Modifier.padding(horizontal = 16.dp),
            thickness = 1.dp,
            color = colorResource(R.color.c_171d4b9d)
        )
    }
}

/**
 * 业务含义：为完整国家列表提供右侧快速索引字母。
 * 使用场景：国家列表按首字母分组且没有处于模糊搜索状态时。
 * 功能说明：索引栏高度取最小触摸高度与字母总高度的较大值，超过可用高度时平均压缩；点按或拖动命中时回调选中字母并显示字母浮层。
 */
@Composable
private fun CountryAlphabetOverlay(
    letters: List<Char>,
    selectedLetter: Char?,
    popupLetter: Char?,
    onLetterSelected: (Char, Boolean) -> Unit,
    modifier: Modifier = Modifier
) {
    // The gesture coroutine is restarted only when letters change, so it reads the latest callback
    // through this state instead of capturing a stale one.
    val letterState = rememberUpdatedState(onLetterSelected)
    BoxWithConstraints(modifier = modifier) {
        val alignTop = Alignment.TopEnd
        // Worked example: with maxHeight 600dp and 26 letters, indexHeight is 416dp, indexTop is
        // 92dp and slotHeight is 16dp. With maxHeight 300dp, indexHeight is 300dp, indexTop is 0
        // and slotHeight is about 11.5dp.
        val preferredIndexHeight = maxOf(INDEX_MIN_TOUCH_HEIGHT, INDEX_ITEM_SLOT_HEIGHT * letters.size)
        val indexHeight = minOf(maxHeight, preferredIndexHeight)
        val indexTop = ((maxHeight - indexHeight) / 2).coerceAtLeast(0.dp)
        val slotHeight = indexHeight / letters.size
        // Font steps down as slots shrink; the 11.5dp slot above falls in the 8sp tier.
        val fontSize = when {
            slotHeight >= 12.dp -> 10.sp
            slotHeight >= 9.dp -> 8.sp
            else -> 6.sp
        }
        val verticalArrangement = Arrangement.Center
        Column(
            modifier = Modifier
                .align(alignTop)
                .offset(y = indexTop)
                .width(32.dp)
                .height(indexHeight)
                .pointerInput(letters) {
                    // 按下和拖动时持续回调命中字母，抬手时以最后命中的字母结束接触
                    awaitEachGesture {
                        // Each gesture reports the letter under the first touch, then every move
                        // until release, and finally the last letter with false.
                        val down = awaitFirstDown()
                        // Both y and size.height are in pixels of this index column, so letterAt
                        // works in pixel units.
                        var lastLetter = letterAt(down.position.y, size.height, letters)
                        letterState.value(lastLetter, true)
                        while (true) {
                            val event = awaitPointerEvent()
                            // Follows only the pointer that started the gesture and ends the
                            // gesture if that pointer is no longer reported.
                            val change = event.changes.firstOrNull { it.id == down.id } ?: break
                            if (!change.pressed) break
                            lastLetter = letterAt(change.position.y, size.height, letters)
                            letterState.value(lastLetter, true)
                            // Consuming the move marks it as handled for other pointer handlers.
                            change.consume()
                        }
                        letterState.value(lastLetter, false)
                    }
                },
            verticalArrangement = verticalArrangement
        ) {
            for (letter in letters) {
                // Highlight follows selectedLetter, which comes either from scrolling or from the
                // index itself.
                val textColor = if (letter == selectedLetter) {
                    colorResource(R.color.c_2563eb)
                } else {
                    colorResource(R.color.c_6b7280)
                }
                Text(
                    text = letter.toString(),
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .wrapContentHeight(Alignment.CenterVertically),
                    color = textColor,
                    fontSize = fontSize,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center,
                    lineHeight = fontSize
                )
            }
        }
        // The popup is shown only when its letter is still among the available letters.
        popupLetter?.let { letter ->
            val letterIndex = letters.indexOf(letter)
            if (letterIndex >= 0) {
                val popupMaxTop = (maxHeight - INDEX_POPUP_SIZE).coerceAtLeast(0.dp)
                // Centres the popup on the letter's slot, then clamps it inside the overlay. With
                // indexTop 92, slot 16 and index 0, the top is 92 + 0 + (16 − 54) / 2 = 73dp. The
                // −39dp x offset places it just left of the 32dp index.
                val popupTop = (indexTop + (slotHeight * letterIndex) + ((slotHeight - INDEX_POPUP_SIZE) / 2))
                    .coerceIn(0.dp, popupMaxTop)
                IndexPopup(letter = letter, modifier = Modifier
                    .align(alignTop)
                    .offset(x = -39.dp, y = popupTop))
            }
        }
    }
}

/**
 * 业务含义：展示快速索引当前命中的首字母浮层。
 * 使用场景：用户通过点按或拖动右侧字母栏快速滚动国家列表。
 * 功能说明：浮层只做局部视觉提示，使用半透明黑色圆角背景。
 */
@Composable
private fun IndexPopup(letter: Char, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .size(INDEX_POPUP_SIZE)
            .clip(RoundedCornerShape(16.dp))
            .background(colorResource(R.color.c_66000000)),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = letter.toString(),
            color = colorResource(R.color.c_ffffff),
            fontSize = 32.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 34.sp
        )
    }
}

/**
 * 业务含义：把右侧索引触摸位置映射为具体字母。
 * 使用场景：点按或拖动快速索引时定位目标分组。
 * 功能说明：根据容器高度和字母数量计算命中项，超过上下边界时钳制到首尾字母，避免快速滑动落空。
 */
private fun letterAt(y: Float, height: Int, letters: List<Char>): Char {
    // coerceAtLeast(1) avoids division by zero. For example, with height 400px and 4 letters,
    // y=250 maps to (250/400)×4 = 2.5, so index 2. A y of 400 or more clamps to index 3, and
    // negative y clamps to index 0.
    val clampedY = y.coerceIn(0f, height.coerceAtLeast(1).toFloat())
    val index = ((clampedY / height.coerceAtLeast(1)) * letters.size).toInt().coerceIn(letters.indices)
    return letters[index]
}

/**
 * 业务含义：展示国家列表页加载、错误和空态。
 * 使用场景：加载中、加载出错或国家列表为空时显示。
 * 功能说明：状态区保持页面结构稳定；可重试状态提供重新拉取入口。
 */
@Composable
private fun CountryPageStatus(isLoading: Boolean = false, message: String? = null, onRetry: (() -> Unit)? = null) {
    // Equal weighted spacers above and below centre the indicator or message vertically.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(modifier = Modifier.weight(1f))
        if (isLoading) CircularProgressIndicator(
            modifier = Modifier.size(28.dp), color = colorResource(R.color.c_2563eb), strokeWidth = 3.dp
        )
        else {
            // A null message renders as empty text.
            Text(
                text = message.orEmpty(), modifier = Modifier.wrapContentHeight(), color = colorResource(R.color.c_6b7280),
                fontSize = 14.sp, textAlign = TextAlign.Center
            )
            // The retry button appears only when the caller passes onRetry.
            if (onRetry != null) TextButton(onClick = onRetry) { Text(text = LanguageManager.text("common.retry")) }
        }
        Spacer(modifier = Modifier.weight(1f))
    }
}
